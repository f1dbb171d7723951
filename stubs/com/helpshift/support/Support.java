/*
 * Stand-in for the Helpshift help chat (its service can't be had here): showConversation opens the
 * chat's conversation screen, a plain activity.
 */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

public class Support {

    public static void showConversation(Activity activity) {
        activity.startActivity(new Intent(activity, ConversationActivity.class));
    }
}
