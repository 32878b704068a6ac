package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.obmeza.android.R;

/**
 * Asks the user to rate the app with stars. The host wires the stars and the buttons: 4 or 5
 * stars and "Avaliar" open the store page, 1 to 3 stars open the help page, "Agora não" only
 * closes (see ProductListingActivity.checkRatingDialog).
 */
public class DialogRating extends Dialog {

    public DialogRating(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rating);
        // 50 px narrower than the screen, in raw pixels, like the other pink dialogs.
        getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
    }
}
