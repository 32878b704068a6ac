/*
 * Builds a titleless dialog from dialog_shipping_end_call, sized to the screen width on a
 * see-through window.
 */
package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.obmeza.android.R;

/**
 * Closing message after the buyer sent a phone number through DialogBuyer. The host closes it
 * through R.id.ctButton1_bt.
 */
public class DialogShippingEndCall extends Dialog {

    public DialogShippingEndCall(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shipping_end_call);
        // Raw pixels, so a 1080 px wide screen gives a 1030 px dialog.
        getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
        // Removes the default window background, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
