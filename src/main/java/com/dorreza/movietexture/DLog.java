/*
 * All state is static, so one switch and one Unity target serve every caller in the process.
 * Nothing is written until Enable(true), and a null callback or object name is stored as "", so
 * the length checks in _SendToUnity never see null.
 */
package com.dorreza.movietexture;

import com.unity3d.player.UnityPlayer;

/**
 * Plug-in log: writes to android.util.Log while enabled and, once a callback method and a listener
 * game object are registered, sends each line to Unity as well.
 */
public class DLog
{
	private static final String TAG = "MovieTexture";

	private static boolean _enable = false;
	private static String _logCallbackName = "";
	private static String _unityListenerGameObjectName = "";

	public static void Enable( boolean enable_ )
	{
		_enable = enable_;
	}

	public static void RegisterLogCallback( String logCallbackName_ )
	{
		_logCallbackName = logCallbackName_ == null ? "" : logCallbackName_;
	}

	public static void RegisterUnityListenerGameObjectName( String gameObjectName_ )
	{
		_unityListenerGameObjectName = gameObjectName_ == null ? "" : gameObjectName_;
	}

	public static void Log( String message_ )
	{
		if( !_enable )
		{
			return;
		}
		android.util.Log.d( TAG, message_ );
		_SendToUnity( message_ );
	}

	public static void Exception( Exception exception_ )
	{
		if( !_enable )
		{
			return;
		}
		// Exceptions go out at error level with their stack trace; Unity gets only toString.
		android.util.Log.e( TAG, exception_.toString(), exception_ );
		_SendToUnity( exception_.toString() );
	}

	private static void _SendToUnity( String message_ )
	{
		// Both names must be set; registering just one sends nothing.
		if( _logCallbackName.length() > 0 && _unityListenerGameObjectName.length() > 0 )
		{
			UnityPlayer.UnitySendMessage( _unityListenerGameObjectName, _logCallbackName, message_ );
		}
	}
}
