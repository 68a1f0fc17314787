/*
 * Routes Unity calls for movie textures to one IPlayer per native texture ID, and reports
 * asynchronous results back to Unity as JSON text. BindTexture is the only place a player is
 * created, so it must run for an ID before LoadAsync, Play or any setter. Calls for an unbound ID
 * are ignored, and queries for one return false or 0. Load results and playback completions go
 * through UnitySendMessage to the game object and method stored by SetListener. Each message
 * carries a MethodIDType code and the texture ID, so one Unity method can tell them apart. Stop
 * tears a player down, drops its ID from the map and sends a FORCE_STOP completion.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

@SuppressLint("DefaultLocale") 
public class Facade 
{
	// JsonKey
	private static class JsonKey
	{
		/**
		 * Key names shared by both outgoing messages; the Unity side must read the same strings.
		 */
		public static final String METHOD_ID_TYPE = "MethodIDType";
		public static final String NATIVE_TEXURE_ID = "NativeTextureID";
		
		public static class PlayCompleted
		{
			public static final String COMPLETED_TYPE = "CompletedType";
		}
		
		public static class ResponseLoadAsync
		{
			public static final String RESULT = "Result";
			public static final String RESULT_DESC = "ResultDescription";
		}
	}
	
	// MethodIDType;
    public enum MethodIDType
    {
        /**
         * Numbers written as MethodIDType in outgoing JSON: 0 for a load result and 1 for a
         * playback completion.
         */
        AU_RESPONSE_LOAD_ASYNC(0),
        AU_PLAY_COMPLETED(1),
        
        NONE(999)
        ;
        
        private final int _intValue;

        MethodIDType(int value) 
        {
            this._intValue = value;
        }

        public int GetINTValue() 
        {
            return _intValue;
        }
        
    	public static int EnumToInt( final MethodIDType type_ )
    	{
            return type_._intValue;
    	}
    	
    	/**
    	 * Linear search over all constants: 1 returns AU_PLAY_COMPLETED, 999 returns NONE, and an
    	 * unknown value such as 5 returns null.
    	 */
    	public static MethodIDType IntToEnum( int value_ )
    	{
            MethodIDType[] types = MethodIDType.values();
            for(MethodIDType typeEnum : types)
            {
            	if( typeEnum.GetINTValue() == value_ )
            	{
            		return typeEnum;
            	}
            }

            return null;
    	}
    }

    //ResultType
    public enum ResultType
    {
        /**
         * Its ToInt value becomes the Result field of a load response, so SUCCESS is sent as 0.
         */
        SUCCESS(0),
        FAILED_FILE_NOT_EXIST(1),
        FAILED_UNAVAILABLE_MEDIA_FORMAT(2),
        FAILED_EXCEPTION(3)
        
        ;
        
        private final int _intValue;

        ResultType(int value) 
        {
            this._intValue = value;
        }

        public int ToInt() 
        {
            return _intValue;
        }        
    }

    //CompletedType
    public enum CompletedType
    {
        /**
         * Sent as CompletedType in completion messages; FORCE_STOP (1) is also the type Stop
         * reports.
         */
        PLAYBACK_COMPLETION(0),
        FORCE_STOP(1);
        
        private final int _intValue;

        CompletedType(int value) 
        {
            this._intValue = value;
        }

        public int ToInt() 
        {
            return _intValue;
        }        
    }
	
	/**
	 * 멤버변수 
	 * */
	private Map<Integer, IPlayer> _playerMap = new TreeMap<Integer, IPlayer>();
	/**
	 * Both names start empty and are set only by SetListener; any message sent before that call
	 * uses the empty names.
	 */
	private String _unityListenerGameObjectName = "";
	private String _unityListenerResponseMethodName = "";
	
	/**
	 * Loading starts only for an ID that is already bound; otherwise nothing happens and Unity
	 * gets no response.
	 */
	public void LoadAsync( int nativeTextureID_, String relativeFilePathEFromStreamingAssets_ )
	{
		DLog.Log( String.format("Facade LoadAsync  : %s", relativeFilePathEFromStreamingAssets_));
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			
			if( player != null )
			{
				player.LoadAsync( relativeFilePathEFromStreamingAssets_, new IPlayer.ILoadCompletedListener()
				{
					@Override
					public void OnLoadCompleted(int nativeTextureID_, ResultType resultCode_, String resultDescription_)
					{
						// The ID used here is the one the player reports, which shadows the outer
						// parameter of the same name.
						_HandleOnResponseLoadAsync( nativeTextureID_, resultCode_, resultDescription_ );
					}
				} );
			}
		}
	}
	
	private void _HandleOnResponseLoadAsync( int nateiveTextureID_, ResultType result_, String resultDescription_)
	{
		DLog.Log( String.format("Facade _HandleOnResponseLoadAsync  : %d Result :%d %s", nateiveTextureID_, result_.ToInt(), resultDescription_));
		
		try
		{
			JSONObject jsonObject = new JSONObject();
			// A successful load of texture 7 sends MethodIDType 0, NativeTextureID 7, Result 0 and
			// the player's description.
			jsonObject.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt(MethodIDType.AU_RESPONSE_LOAD_ASYNC));
			jsonObject.put(JsonKey.NATIVE_TEXURE_ID, nateiveTextureID_);
			jsonObject.put(JsonKey.ResponseLoadAsync.RESULT, result_.ToInt());
			jsonObject.put(JsonKey.ResponseLoadAsync.RESULT_DESC, resultDescription_);
			
			UnityPlayer.UnitySendMessage( _unityListenerGameObjectName, _unityListenerResponseMethodName, jsonObject.toString() );
		}
		catch(Exception exception_)
		{
			// JSON or messaging errors are only logged, and Unity then receives nothing for this
			// load.
			DLog.Exception(exception_);
		}
	}
	
	public void BindTexture( int nativeTextureID_ )
	{
		DLog.Log( String.format("Facade BindTexture  : %d", nativeTextureID_));
		
		// Below API level 14 binding does nothing, so no player exists and every later call for
		// this ID is ignored.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			IPlayer player = null;
			// Binding an ID twice reuses its player and only binds the texture again.
			if( _playerMap.containsKey(nativeTextureID_) )
			{
				player = _playerMap.get(nativeTextureID_);
			}
			else
			{
				// Each new player gets its own completion listener, which routes back through
				// _HandleOnPlayComplete.
				player = new RenderToTexturePlayer( new IPlayer.IPlayCompletedListener()
				{
					@Override
					public void OnCompleted(int nativeTextureID_, CompletedType completedType_)
					{
						_HandleOnPlayComplete( nativeTextureID_, completedType_ );
					}
				});
				_playerMap.put(nativeTextureID_, player);
			}
	
			player.BindTexture( nativeTextureID_ );
		}
	}
	
	public void Play( int nativeTextureID_ )
	{
		DLog.Log( String.format("Facade Play  : %d", nativeTextureID_));
		
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.Play();
			}
		}
	}
	
	private void _HandleOnPlayComplete( int nativeTextureID_, CompletedType completedType_ )
	{
		DLog.Log( String.format("Facade _HandleOnPlayComplete  : %d CompletedType :%d ", nativeTextureID_, completedType_.ToInt()));
		
		if( CompletedType.FORCE_STOP == completedType_ )
		{
			// 강제 정지는 Stop()에서 정리한 뒤 완료 메시지를 보낸다
			Stop( nativeTextureID_ );
		}
		else
		{
			// 정상 종료 및 에러에 의한 종료는 리스너 그대로 동작
			_SendCompletedMessage( nativeTextureID_, completedType_ );
		}
	}
	
	private void _SendCompletedMessage( int nativeTextureID_, CompletedType completedType_ )
	{
		DLog.Log( String.format("Facade _SendCompletedMessage  : %d CompletedType :%d ", nativeTextureID_, completedType_.ToInt()));
		
		try
		{
			JSONObject jsonObject = new JSONObject();
			// A normal finish of texture 7 sends MethodIDType 1, NativeTextureID 7 and
			// CompletedType 0.
			jsonObject.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt(MethodIDType.AU_PLAY_COMPLETED));
			jsonObject.put(JsonKey.NATIVE_TEXURE_ID, nativeTextureID_);
			jsonObject.put(JsonKey.PlayCompleted.COMPLETED_TYPE, completedType_.ToInt());
			
			UnityPlayer.UnitySendMessage( _unityListenerGameObjectName, _unityListenerResponseMethodName, jsonObject.toString());
		}
		catch(Exception exception_)
		{
			DLog.Exception(exception_);
		}
	}
	
	public void Stop( int nativeTextureID_)
	{
		DLog.Log( String.format("Facade Stop  : %d", nativeTextureID_));
		
		// An unknown ID sends nothing, so a second Stop, or a FORCE_STOP arriving after Stop, has
		// no effect.
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				// Playback is stopped before the media is unloaded and the texture unbound.
				player.Stop();
				player.Unload(); 
				player.UnBindeTexture();
			}
			
			// The entry is removed even if its value was null; the ID must be bound again before
			// it can be reused.
			_playerMap.remove(nativeTextureID_);
			
			// Sent after the player is torn down and its ID removed.
			_SendCompletedMessage( nativeTextureID_, CompletedType.FORCE_STOP );	
		}
	}
		
	public void Pause( int nativeTextureID_ )
	{
		DLog.Log( String.format("Facade Pause  : %d", nativeTextureID_));
		
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.Pause();
			}
		}
	}
	
	/**
	 * This and the setters below share one pattern: look up the ID, skip a null player and forward
	 * the call; an unbound ID is dropped without notice.
	 */
	public void Resume( int nativeTextureID_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.Resume();
			}
		}
	}
		
	public void SeekTo( int nativeTextureID_, int timeMS_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.SeekTo( timeMS_ );
			}
		}
	}
	
	public void SetVolume( int nativeTextureID_, float normalizeVolume_)
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.SetVolume( normalizeVolume_ );
			}
		}
	}
	
	public void Set3DSoundVolumeMag( int nativeTextureID_, float volumeMagByDistance_, float normalizedAudioPan_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.Set3DSoundVolumeMag( volumeMagByDistance_, normalizedAudioPan_ );
			}
		}
	}
	
	public void SetEnable3DSound( int nativeTextureID_, boolean enable_)
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.SetEnable3DSound(enable_);
			}
		}
	}
	
	public void SetLooping( int nativeTextureID_, boolean loop_)
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.SetLooping( loop_ );
			}
		}
	}
	
	/**
	 * Returns false both for an unbound ID and for a player that is not looping.
	 */
	public boolean IsLooping( int nativeTextureID_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				return player.IsLooping();
			}
		}
		
		return false;
	}
	
	public void UpdateRenderObject( int nativeTextureID_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.RenderObject();
			}
		}
	}
	
	public boolean IsPlaying( int nativeTextureID_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				return player.IsPlaying();				
			}
		}
		
		return false;
	}
	
	public boolean IsPaused( int nativeTextureID_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				return player.IsPaused();
			}
		}
		
		return false;
	}
	
	/**
	 * Returns 0 for an unbound ID, which the caller cannot tell apart from a player that reports
	 * 0.
	 */
	public int GetDuration( int nativeTextureID_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				return player.GetDuration();
			}
		}
		
		return 0;
	}

	/**
	 * Same rule as GetDuration: an unbound ID gives 0.
	 */
	public int GetCurrentPosition( int nativeTextureID_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				return player.GetCurrentPosition();
			}
		}
		
		return 0;
	}
	
	public void SetSubtitle( int nativeTextureID_, String subtitleString_ )
	{
		if( _playerMap.containsKey(nativeTextureID_))
		{	
			IPlayer player = _playerMap.get(nativeTextureID_);
			if( player != null )
			{
				player.SetSubtitleText(subtitleString_);
			}
		}
	}
	
	/**
	 * These settings go only to DLog and change no player.
	 */
	public void SetLog( String logCallbackName_, boolean enableLog_ )
	{
		DLog.Enable(enableLog_);
		DLog.RegisterLogCallback( logCallbackName_ );			
	}	
	
	public void SetListener( String gameObjectName_, String responseMethodName_ )
	{
		_unityListenerGameObjectName = gameObjectName_;
		_unityListenerResponseMethodName = responseMethodName_; 
		
		// Only the game object name goes to DLog; the method name is kept in this class alone.
		DLog.RegisterUnityListenerGameObjectName( gameObjectName_ );
	}
}
