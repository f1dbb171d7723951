/*
 * Unity's entry activity, extended to start CGSdk and EZTools on creation, expose itself through a
 * static field, clear notifications, and forward activity and permission results to CGSdk.
 */
package com.melsalia.puzzlehero;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGSdk;
import com.funplus.eztools.EZTools;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Holds the most recently created instance; it is not cleared here when an activity ends.
	 */
	public static MainActivity Instance ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		CGSdk.onCreate(this, savedInstanceState);
		Instance = this;
		EZTools.Init(this);
		cleanNotification();
    }

    protected void cleanNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, each time the activity is created.
		notificationManager.cancelAll();
	}

	/**
     * 更多信息参考 {@link CGSdk#onActivityResult(Activity, int, int, Intent)}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * 更多信息参考 {@link CGSdk#onRequestPermissionsResult(int, String[], int[])}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Unlike onActivityResult, where the superclass runs first, CGSdk sees permission results
		// before the superclass does.
		CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
