package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.obmeza.android.R;

/**
 * Choices for an expired ad: keep it (R.id.buttonSuccess), remove it (R.id.fail) or mark it sold
 * (R.id.sold). The host writes the choice onto the retirement object (see
 * NotificationTabActivity.showDialogPinkExpire).
 */
public class DialogExpire extends Dialog {

    public DialogExpire(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_expire);
        getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
    }
}
