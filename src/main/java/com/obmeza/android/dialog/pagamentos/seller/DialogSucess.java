/*
 * Shows a titled message with one confirm button that closes the dialog and, when an Activity was
 * given, finishes that Activity as well.
 */
package com.obmeza.android.dialog.pagamentos.seller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obmeza.android.R;

public class DialogSucess extends Dialog {

    String title, description;
    Activity act;

    /**
     * Leaves title, description and act null, so both texts come up empty and the button only
     * dismisses.
     */
    public DialogSucess(Context context) {
        super(context);
    }

    public DialogSucess(Context context, String title, String description,  @Nullable Activity act) {
        super(context);
        this.title = title;
        this.description = description;
        this.act = act;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, since the window only accepts feature requests before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_seller_sucess);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.description)).setText(description);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Dismissing first and then finishing the activity closes the dialog before its host goes
        // away.
        findViewById(R.id.buttonConfirmReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (act != null)
                    act.finish();
            }
        });
    }
}
