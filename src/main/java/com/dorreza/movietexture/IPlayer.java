package com.dorreza.movietexture;

/**
 * A player that renders one clip into the native texture it is bound to. Facade keeps one per
 * texture id and reports its callbacks to Unity.
 */
public interface IPlayer
{
	/**
	 * RenderToTexturePlayer reports every load outcome, failures included, through this listener
	 * rather than by throwing.
	 */
	public interface ILoadCompletedListener
	{
		void OnLoadCompleted( int nativeTextureID_, Facade.ResultType resultCode_, String resultDescription_ );
	}

	public interface IPlayCompletedListener
	{
		void OnCompleted( int nativeTextureID_, Facade.CompletedType completedType_ );
	}

	void BindTexture( int nativeTextureID_ );
	void UnBindeTexture();
	void RenderObject();

	/**
	 * The path is relative to StreamingAssets. The result arrives through listener_.
	 */
	void LoadAsync( String relativeFilePathFromStreamingAssets_, ILoadCompletedListener listener_ );
	void Unload();

	void Play();
	void Stop();
	void Pause();
	void Resume();
	void SeekTo( int timeMS_ );

	void SetVolume( float normalizeVolume_ );
	void Set3DSoundVolumeMag( float volumeMagByDistance_, float normalizedAudioPan_ );
	void SetEnable3DSound( boolean enable_ );
	void SetLooping( boolean loop_ );
	boolean IsLooping();

	boolean IsPlaying();
	boolean IsPaused();
	int GetDuration();
	int GetCurrentPosition();

	void SetSubtitleText( String subtitleText_ );
}
