package com.obmeza.android.network;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the response handlers the app hands to android-async-http. Version 1.4.4 delivers a
 * reply through a Handler that holds its response handler only weakly, and the app keeps no other
 * reference to the handlers it makes at the call: a garbage collection while the reply waits in
 * the main queue would drop onSuccess, onFailure and onFinish. A handler is held here from the
 * start of its request until its finish has been handled.
 */
public class RetainedResponseHandler extends AsyncHttpResponseHandler {

    private static final List<AsyncHttpResponseHandler> IN_FLIGHT =
            Collections.synchronizedList(new ArrayList<AsyncHttpResponseHandler>());

    @Override
    protected void sendMessage(Message msg) {
        if (msg.what == START_MESSAGE) {
            IN_FLIGHT.add(this);
        } else if (msg.what == FINISH_MESSAGE && Thread.currentThread().isInterrupted()) {
            // A cancelled request's finish is not delivered, so the handler is let go here.
            IN_FLIGHT.remove(this);
        }
        super.sendMessage(msg);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == FINISH_MESSAGE) {
            IN_FLIGHT.remove(this);
        }
    }
}
