/*
 * Activity class with no members of its own; all behavior comes from UnityPlayerActivity.
 */
package com.teltanex.rm1;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {}
