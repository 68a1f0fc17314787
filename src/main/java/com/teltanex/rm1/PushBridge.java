/*
 * Wraps the igexin PushManager for Unity: it starts push, binds comma-separated tags and binds an
 * alias, using the activity found through UnityPlayer.currentActivity. getInstance hands out one
 * shared instance and clears the ISQUIT flag, which isQuit sets again. initPush stores the Unity
 * game object and function names in static fields. Tags and aliases are checked against one
 * pattern before being sent.
 */
package com.teltanex.rm1;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushBridge {
	private static PushBridge pushBridge = new PushBridge();
	
	public static String gameObjectName = "";
	public static String funcName = "";
	
	public static boolean ISQUIT = true;
	private Activity activity = null;
	

	/**
	 * Looked up once and then cached; if Unity has no current activity yet, null is returned and
	 * the lookup is retried on the next call.
	 */
	private Activity getActivity(){
		if(activity == null){
			activity = UnityPlayer.currentActivity;
		}
		return activity;
	}
	
	public static PushBridge getInstance(){
		if( pushBridge == null){
			pushBridge = new PushBridge();
		}
		ISQUIT = false;
		return pushBridge;
	}
	
	public void isQuit(){
		ISQUIT = true;
	}

	public void setDebug( boolean flag ){
		
	}	
	// 初始化 个推 push 
	public void initPush(String goName,String fName){
		gameObjectName = goName;
		funcName = fName;
		PushManager.getInstance().initialize(this.getActivity());
	}
	// 绑定标签调用
	// 例如  "m_tag1,m_tag2,m_tag3"  需要开发者保证每个标签名字不一样。
	public void setTags(String goName,String fName, String unity_tags){

		
		// One invalid item ends the call before anything is sent, so "a,b c" sets no tags at all.
		if( !TextUtils.isEmpty( unity_tags) ){
		    String[] sArray = unity_tags.split(",");
		    Set<Tag> tagSet = new LinkedHashSet<Tag>();
		    for(String sTagItme : sArray){
		        if(!isValidTagAndAlias(sTagItme)){
		            return;
		        }
		        Tag tag = new Tag();
		        tag.setName(sTagItme);
		        tagSet.add(tag);
		    }
		    Tag[] tags = new Tag[tagSet.size()];
		    tagSet.toArray(tags);
		    PushManager.getInstance().setTag(getActivity(), tags);
		}
		
	}
	
	
	// 绑定别名
	public void setAlias(String goName,String fName,String unity_alias){

		if(!TextUtils.isEmpty(unity_alias)) {
	        if(isValidTagAndAlias( unity_alias ) ){
	        		String res = ""; 
		            if(PushManager.getInstance().bindAlias(getActivity(), unity_alias)){
		            	res = "set Alias success!";
		            	Log.d("PushBridge", res );
		            }else{
		            	res = "set Alias failed!";
		            	Log.d("PushBridge", res );
		            }
		     }
		    
		}
	        
		        
	}
	
	
	
	private boolean isValidTagAndAlias(String alias) {
		// Allows only CJK ideographs U+4E00 to U+9FA5, digits, ASCII letters, underscore and
		// hyphen; {0,} also accepts an empty string, so the empty middle item of "a,,b" passes.
		Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
		Matcher m = p.matcher(alias);
		return m.matches();
	}
	
}
