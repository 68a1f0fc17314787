/*
 * Counts time in steps of m_rate milliseconds on its own thread and calls the trigger once the
 * count passes the limit; reset restarts the count.
 */
package com.teltanex.plugin.webutils.downloader;

public class TimeoutWatchDog extends Thread {
	public static interface TimeoutProcess{
		public void onTimeout();
	}
	
	private int m_length = 0; 
	private int m_elapsed = 0;
	private TimeoutProcess m_trigger = null;
	protected int m_rate = 100;
	public TimeoutWatchDog(int timeout,TimeoutProcess onProcess) {
		m_length = timeout;
		m_elapsed = 0;
		m_trigger = onProcess;		
	}
	
	public synchronized void reset(){
		m_elapsed = 0;		
	}
	
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(m_rate);
			} catch (InterruptedException e) {				
				return;
			}
			synchronized (this) {
				m_elapsed = m_elapsed + m_rate;
				// Strictly greater, so with a 1000 ms limit and 100 ms steps the trigger first
				// fires on the eleventh tick, then again on every tick until reset or interrupted.
				if ( m_elapsed > m_length) {
					m_trigger.onTimeout();
				}
			}
		}
	}
}
