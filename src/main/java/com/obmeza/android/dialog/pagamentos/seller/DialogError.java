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
import android.widget.TextView;

import com.obmeza.android.R;

/**
 * Error counterpart of DialogSucess for the payment screens: a title, a description and one
 * button. The same instance can be shown again with a new description set in between.
 */
public class DialogError extends Dialog {

    String title, description;
    Activity act;
    private TextView descriptionText;

    /**
     * When act is non-null, confirming also finishes that activity.
     */
    public DialogError(Context context, String title, String description, @Nullable Activity act) {
        super(context);
        this.title = title;
        this.description = description;
        this.act = act;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_seller_error);

        getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) findViewById(R.id.title)).setText(title);
        descriptionText = (TextView) findViewById(R.id.description);
        descriptionText.setText(description);

        findViewById(R.id.buttonConfirmReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (act != null)
                    act.finish();
            }
        });
    }

    public String getDescription() {
        return description;
    }

    /**
     * Before the first show the text is only kept, because onCreate builds the views; afterwards
     * the shown text changes as well.
     */
    public void setDescription(String description) {
        this.description = description;
        if (descriptionText != null) {
            descriptionText.setText(description);
        }
    }
}
