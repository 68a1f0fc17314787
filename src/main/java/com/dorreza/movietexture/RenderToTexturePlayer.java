/*
 * One player per texture: BindTexture makes a Surface on the game's GL texture, LoadAsync opens an
 * asset with a fresh MediaPlayer drawing into it, and the caller's RenderObject copies new frames
 * into the texture. Load results go to the per-call listener, clip endings to the listener given
 * at construction. _isPrepared, set only when preparing finishes and cleared by Stop and Unload,
 * gates playback, queries and volume; volume and looping set earlier are stored and applied once
 * prepared.
 */
package com.dorreza.movietexture;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;

/**
 * Plays a clip from the app's assets (Unity's StreamingAssets) with MediaPlayer into a
 * SurfaceTexture made on the game's GL texture.
 */
public class RenderToTexturePlayer implements IPlayer
{
	/**
	 * Fixed for the player's life and shared by every clip it loads.
	 */
	private final IPlayCompletedListener _playCompletedListener;

	/**
	 * Stays 0 until BindTexture, so a load before binding reports texture 0.
	 */
	private int _nativeTextureID = 0;
	private SurfaceTexture _surfaceTexture = null;
	private Surface _surface = null;

	private MediaPlayer _mediaPlayer = null;
	private boolean _isPrepared = false;
	private boolean _isPaused = false;
	/**
	 * Kept apart from the MediaPlayer so each new load applies it.
	 */
	private boolean _isLooping = false;

	private float _volume = 1.0f;
	private boolean _enable3DSound = false;
	private float _volumeMagByDistance = 1.0f;
	private float _audioPan = 0.0f;

	private String _subtitleText = "";

	public RenderToTexturePlayer( IPlayCompletedListener playCompletedListener_ )
	{
		_playCompletedListener = playCompletedListener_;
	}

	@Override
	public void BindTexture( int nativeTextureID_ )
	{
		// Releases the old Surface and SurfaceTexture first; a rebind while a clip is loaded
		// points the player at the new surface.
		UnBindeTexture();
		_nativeTextureID = nativeTextureID_;
		_surfaceTexture = new SurfaceTexture( nativeTextureID_ );
		_surface = new Surface( _surfaceTexture );
		if( _mediaPlayer != null )
		{
			_mediaPlayer.setSurface( _surface );
		}
	}

	@Override
	public void UnBindeTexture()
	{
		if( _surface != null )
		{
			_surface.release();
			_surface = null;
		}
		if( _surfaceTexture != null )
		{
			_surfaceTexture.release();
			_surfaceTexture = null;
		}
	}

	@Override
	public void RenderObject()
	{
		if( _surfaceTexture != null )
		{
			// SurfaceTexture requires this on the thread whose GL context owns the texture.
			_surfaceTexture.updateTexImage();
		}
	}

	@Override
	public void LoadAsync( String relativeFilePathFromStreamingAssets_, final ILoadCompletedListener listener_ )
	{
		// Releases any previous player, so a second load replaces the first and resets the
		// prepared and paused flags.
		Unload();
		try
		{
			// The path is relative to the assets folder; a missing asset, or one stored
			// compressed, makes openFd throw FileNotFoundException, reported as
			// FAILED_FILE_NOT_EXIST.
			AssetFileDescriptor descriptor = UnityPlayer.currentActivity.getAssets().openFd( relativeFilePathFromStreamingAssets_ );
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
			// MediaPlayer keeps its own reference, so the descriptor can be closed once
			// setDataSource returns.
			descriptor.close();
			if( _surface != null )
			{
				_mediaPlayer.setSurface( _surface );
			}
			_mediaPlayer.setLooping( _isLooping );
			_mediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared( MediaPlayer mediaPlayer_ )
				{
					_isPrepared = true;
					// Volume set before preparing was only stored; this applies it.
					_ApplyVolume();
					listener_.OnLoadCompleted( _nativeTextureID, Facade.ResultType.SUCCESS, "" );
				}
			} );
			_mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError( MediaPlayer mediaPlayer_, int what_, int extra_ )
				{
					if( _isPrepared )
					{
						// An error while playing ends the clip through the completion listener.
						return false;
					}
					// Returning true marks the error handled, so a failed load gets this one load
					// result and no completion callback.
					listener_.OnLoadCompleted( _nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT,
							String.format( "media error what:%d extra:%d", what_, extra_ ) );
					return true;
				}
			} );
			_mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion( MediaPlayer mediaPlayer_ )
				{
					// A finished clip is not paused, so Resume will not restart it.
					_isPaused = false;
					_playCompletedListener.OnCompleted( _nativeTextureID, Facade.CompletedType.PLAYBACK_COMPLETION );
				}
			} );
			// Returns at once; the outcome comes through the prepared or error listener on the
			// thread that created the MediaPlayer.
			_mediaPlayer.prepareAsync();
		}
		catch( FileNotFoundException exception_ )
		{
			listener_.OnLoadCompleted( _nativeTextureID, Facade.ResultType.FAILED_FILE_NOT_EXIST, exception_.toString() );
		}
		catch( Exception exception_ )
		{
			DLog.Exception( exception_ );
			listener_.OnLoadCompleted( _nativeTextureID, Facade.ResultType.FAILED_EXCEPTION, exception_.toString() );
		}
	}

	@Override
	public void Unload()
	{
		if( _mediaPlayer != null )
		{
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		_isPrepared = false;
		_isPaused = false;
	}

	@Override
	public void Play()
	{
		if( _isPrepared )
		{
			// Does nothing before preparing ends or after Stop, which clears _isPrepared; a
			// stopped clip needs a new LoadAsync to play again.
			_mediaPlayer.start();
			_isPaused = false;
		}
	}

	@Override
	public void Stop()
	{
		if( _isPrepared )
		{
			_mediaPlayer.stop();
			_isPrepared = false;
			_isPaused = false;
		}
	}

	@Override
	public void Pause()
	{
		// Only a playing clip can be paused, so Pause before Play leaves IsPaused false.
		if( IsPlaying() )
		{
			_mediaPlayer.pause();
			_isPaused = true;
		}
	}

	@Override
	public void Resume()
	{
		// Restarts only a clip this player paused, not one that was never started or has finished.
		if( _isPrepared && _isPaused )
		{
			_mediaPlayer.start();
			_isPaused = false;
		}
	}

	@Override
	public void SeekTo( int timeMS_ )
	{
		if( _isPrepared )
		{
			_mediaPlayer.seekTo( timeMS_ );
		}
	}

	@Override
	public void SetVolume( float normalizeVolume_ )
	{
		_volume = normalizeVolume_;
		_ApplyVolume();
	}

	@Override
	public void Set3DSoundVolumeMag( float volumeMagByDistance_, float normalizedAudioPan_ )
	{
		_volumeMagByDistance = volumeMagByDistance_;
		_audioPan = normalizedAudioPan_;
		_ApplyVolume();
	}

	@Override
	public void SetEnable3DSound( boolean enable_ )
	{
		_enable3DSound = enable_;
		_ApplyVolume();
	}

	/**
	 * With 3D sound the volume is scaled by the distance factor, and the pan, from -1 (left) to 1
	 * (right), lowers the far side: a pan of 0.5 keeps the right side and halves the left.
	 */
	private void _ApplyVolume()
	{
		// Before preparing only the stored values change; onPrepared calls this again to apply
		// them.
		if( !_isPrepared )
		{
			return;
		}
		float left = _volume;
		float right = _volume;
		if( _enable3DSound )
		{
			float volume = _volume * _volumeMagByDistance;
			// Example: volume 0.8 and distance factor 0.5 give 0.4; pan -0.5 gives left 0.4 and
			// right 0.2. Without 3D sound both sides get the plain volume.
			left = volume * Math.min( 1.0f, 1.0f - _audioPan );
			right = volume * Math.min( 1.0f, 1.0f + _audioPan );
		}
		_mediaPlayer.setVolume( left, right );
	}

	@Override
	public void SetLooping( boolean loop_ )
	{
		_isLooping = loop_;
		if( _mediaPlayer != null )
		{
			_mediaPlayer.setLooping( loop_ );
		}
	}

	@Override
	public boolean IsLooping()
	{
		return _isLooping;
	}

	@Override
	public boolean IsPlaying()
	{
		// Checking _isPrepared first keeps a null player from being asked.
		return _isPrepared && _mediaPlayer.isPlaying();
	}

	@Override
	public boolean IsPaused()
	{
		return _isPaused;
	}

	@Override
	public int GetDuration()
	{
		// 0 while not prepared, including after Stop.
		return _isPrepared ? _mediaPlayer.getDuration() : 0;
	}

	@Override
	public int GetCurrentPosition()
	{
		return _isPrepared ? _mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void SetSubtitleText( String subtitleText_ )
	{
		_subtitleText = subtitleText_;
	}
}
