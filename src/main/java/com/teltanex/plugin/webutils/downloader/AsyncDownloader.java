/*
 * Downloads a queue of HTTP files to disk one after another on its own thread, reporting progress
 * and a final result through the public callback fields. Callers queue files with
 * pushDownloadTask, set the callbacks, then start the thread. run drains the queue and hands the
 * failed files and the last error to onResult. As a TimeoutWatchDog.TimeoutProcess it can be given
 * to a watchdog, whose timeout it passes on to onDownloadTimeout.
 */
package com.teltanex.plugin.webutils.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AsyncDownloader extends Thread implements TimeoutWatchDog.TimeoutProcess {
	/**
	 * One file to fetch; size is the expected byte count, used only for progress and never checked
	 * against what the server sends.
	 */
	public class DownloadFileInfo{
		public String url = "";
		public File destFile = null;
		public int size = 0;
	}
	
	public static interface DoDownloadTimeoutProcess{
		public void OnDoTimeout();
	}

	public static interface HttpDownloadFilesResult {
		public void OnResult(List<DownloadFileInfo> files,String error);
	}

	public static interface HttpDownloadProgress {
		public void OnProgress(float progress);
	}

	/**
	 * Sum of the declared sizes of every file ever queued, used as the denominator of progress.
	 */
	private long m_totalSize = 0;
	/**
	 * Bytes written so far across all files; a failed file's bytes are taken back out.
	 */
	private long m_completeSize = 0;
	private final int TIMEOUT = (60 * 60 * 2 * 1000); // connect/read timeout, in ms
	private String m_error = "";
	public HttpDownloadFilesResult onResult = null;
	public HttpDownloadProgress onProgress = null;
	public DoDownloadTimeoutProcess onDownloadTimeout = null;
	private Queue<DownloadFileInfo> m_tasks = null;
	private List<DownloadFileInfo> m_failedTasks = null;

	public AsyncDownloader() {
		m_tasks = new LinkedList<DownloadFileInfo>();
		m_failedTasks = new ArrayList<DownloadFileInfo>();
	}
	
	/**
	 * Queuing also grows the progress total, so adding work while running lowers the reported
	 * fraction.
	 */
	public synchronized void pushDownloadTask(String url,String saveTo,int size){
		DownloadFileInfo info = new DownloadFileInfo();
		info.destFile = new File(saveTo);
		info.url = url;
		info.size = size;
		m_tasks.add(info);
		m_totalSize = m_totalSize + info.size;
	}
	
	public synchronized void pushDownloadTask(DownloadFileInfo info){
		m_tasks.add(info);
		m_totalSize = m_totalSize + info.size;
	}

	public void run() {
		byte[] buf = new byte[1024];
		m_error = "";

		while (!m_tasks.isEmpty() && !this.isInterrupted()) {

			DownloadFileInfo fileInfo = null;
			int stepSize = 0;
			// Locked so polling the queue does not race a concurrent pushDownloadTask.
			synchronized (this) {
				fileInfo = m_tasks.poll();
				// The file is opened for appending, so an old copy must be deleted first; a
				// missing parent directory means no old copy can exist.
				if (!fileInfo.destFile.getParentFile().exists()) {
					fileInfo.destFile.getParentFile().mkdirs();
				} else if (fileInfo.destFile.exists()) {
					fileInfo.destFile.delete();
				}
			}
			Exception ex = null;
			try {
				URL url = new URL(fileInfo.url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(fileInfo.destFile,true);

				// A read of 0 or -1 ends this file; interruption stops it after the current read
				// returns and fails the file.
				while (!this.isInterrupted()) {
					int len = is.read(buf);
					if(len > 0){
						fos.write(buf,0,len);
						m_completeSize += len;
						stepSize += len;
						if (onProgress != null) {
							// E.g. files of 100 and 300 declared bytes, after 200 bytes, give
							// 200/400 = 0.5; a zero total reports 0.
							float progress = m_totalSize == 0 ? 0.0f : (float) m_completeSize / (float) m_totalSize;
							onProgress.OnProgress(progress);
						}						
					}else {
						break;
					}
				}
				fos.flush();
				fos.close();
				is.close();
				conn.disconnect();
				// Turning interruption into an IOException sends it down the same failure path as
				// a network error.
				if (this.isInterrupted()) {
					throw new InterruptedIOException("interrupted before the end of " + fileInfo.url);
				}

			} catch (MalformedURLException e) {
				ex = e;
				e.printStackTrace();
			} catch (IOException e) {
				ex = e;
				e.printStackTrace();
			}
			if (ex != null) {
				m_error = "Download file:" + fileInfo.url + " failed!! exception:"
						+ ex.toString();
				logE(m_error);
				m_failedTasks.add(fileInfo);
				// Removes this file's partial bytes so progress counts only files that finished.
				m_completeSize -= stepSize;
			}
		}
		// Files still queued when the thread is interrupted were never fetched, so they fail too.
		m_failedTasks.addAll(m_tasks);
		// files stays null when nothing failed; m_error keeps only the last failure message, or
		// empty.
		if (onResult != null) {
			List<DownloadFileInfo> files = null;
			if (m_failedTasks.size() != 0) {
				files = new ArrayList<DownloadFileInfo>();
				for (DownloadFileInfo temp : m_failedTasks) {
					files.add(temp);
				}
			}
			onResult.OnResult(files, m_error);
		}

	}

	@Override
	public void onTimeout() {
		if(onDownloadTimeout != null){
			onDownloadTimeout.OnDoTimeout();
		}
	}
	
	public static void logE(String log){
			Log.d("Unity", "Native Error>>> "+log);
	}	
}
