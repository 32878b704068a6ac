// Stand-in for Pushwoosh's PushFragment (a push service, not rebuilt): there is no registration; an intent that
// carries a push message (extra PUSH_RECEIVE_EVENT, the message's JSON) is handed to the activity's
// PushEventListener.
package com.pushwoosh.fragment;

import android.app.Activity;
import android.content.Intent;

public final class PushFragment {
    public static final String PUSH_RECEIVE_EVENT = "PUSH_RECEIVE_EVENT";

    private PushFragment() {
    }

    public static void init(Activity activity) {
        onNewIntent(activity, activity.getIntent());
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        if (intent != null && intent.hasExtra(PUSH_RECEIVE_EVENT) && activity instanceof PushEventListener) {
            String message = intent.getStringExtra(PUSH_RECEIVE_EVENT);
            intent.removeExtra(PUSH_RECEIVE_EVENT);
            ((PushEventListener) activity).doOnMessageReceive(message);
        }
    }
}
