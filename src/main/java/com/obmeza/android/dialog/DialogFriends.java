package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obmeza.android.R;

/**
 * Friends in common with another user. The host fills R.id.description and gives
 * R.id.listUsers its adapter (see UserDetailsActivity); the close button only dismisses.
 */
public class DialogFriends extends Dialog {

    public DialogFriends(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_friends);
        getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;

        findViewById(R.id.buttonSuccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
