// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies at run time.
// It holds only what this plug-in uses: the activity that Unity's player runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
