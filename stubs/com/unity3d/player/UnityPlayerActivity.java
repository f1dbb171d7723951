/*
 * Stand-in for the Unity engine's player activity, which is not rebuilt here: a plain Activity,
 * so the game's MainActivity runs its own code on top of it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
