/*
 * Connects this activity to push notifications through PushFragment and tags the device with the
 * current Parse user's object id as "userId". The send callback logs each returned key on success
 * and prints the stack trace on error. onNewIntent passes every new intent on to PushFragment so a
 * push that reopens the activity is handled. The PushEventListener callbacks do nothing.
 */
package com.obmeza.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.parse.ParseUser;
import com.pushwoosh.PushManager;
import com.pushwoosh.SendPushTagsCallBack;
import com.pushwoosh.fragment.PushEventListener;
import com.pushwoosh.fragment.PushFragment;

import java.util.HashMap;
import java.util.Map;

public class PushFragmentActivity extends FragmentActivity implements PushEventListener {
    

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushFragment.init(this);
        Map<String, Object> userData= new HashMap<>();
        // Needs a logged-in Parse user, since getCurrentUser is dereferenced without a check.
        userData.put("userId", ParseUser.getCurrentUser().getObjectId());
        PushManager.sendTags(getApplicationContext(), userData, new SendPushTagsCallBack() {
            @Override
            public void taskStarted() {

            }

            @Override
            public void onSentTagsSuccess(Map<String, String> success) {
                for (String k: success.keySet()) {
                    Log.d("Logd", k);
                }
            }

            @Override
            public void onSentTagsError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwarded after super so PushFragment can read the push data carried by the new intent.
        PushFragment.onNewIntent(this, intent);
    }
    
    @Override
    public void doOnRegistered(String regId) {

        // a registered ID can be obtained in this method
    }

    @Override
    public void doOnRegisteredError(String errorId) {

        // this method will be invoked in case of unknown error
    }

    @Override
    public void doOnUnregistered(String message) {

    }

    @Override
    public void doOnUnregisteredError(String errorId) {

        // this method will be invoked in case of unknown error 
    }
    
    @Override
    public void doOnMessageReceive(String message) {

        // this method will be invoked upon push receiving 
    }    
}
