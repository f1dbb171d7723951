/* Stand-in for the Helpshift help chat's conversation screen: a plain screen naming itself. */
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Help chat");
        setContentView(text);
    }
}
