package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.obmeza.android.R;

/**
 * Asks the buyer for a phone number so the seller can arrange the shipping. The host reads the
 * number from R.id.signin2_email_form and saves it when R.id.ctButton1_bt is tapped.
 */
public class DialogBuyer extends Dialog {

    public DialogBuyer(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_buyer);
        getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
