package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obmeza.android.R;

/**
 * Confirms that an expired ad stays active after the user chose to keep it in DialogExpire. The
 * host only shows it, so its button closes it here.
 */
public class DialogExpireKeep extends Dialog {
    private final int layout;

    public DialogExpireKeep(Context context) {
        this(context, R.layout.dialog_expire_keep);
    }

    protected DialogExpireKeep(Context context, int layout) {
        super(context);
        this.layout = layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        findViewById(R.id.buttonSuccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
