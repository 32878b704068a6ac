// Stand-in for Pushwoosh's PushManager (a push service, not rebuilt): tags are not sent anywhere.
package com.pushwoosh;

import android.content.Context;

import java.util.Map;

public final class PushManager {
    private PushManager() {
    }

    public static void sendTags(Context context, Map<String, Object> tags, SendPushTagsCallBack callBack) {
    }
}
