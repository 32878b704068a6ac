/*
 * Records in the private "payments" preferences file whether the feature dialog has been shown.
 * The flag starts false and setFeatureDialogShown can only set it true; nothing here clears it.
 */
package com.obmeza.android.persistance;

import android.content.Context;
import android.content.SharedPreferences;

public class PaymentPreferences {

    private final SharedPreferences sharedPreferences;

    private final static String DIALOG_SHOW = "feature-dialog-shown";

    public PaymentPreferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences("payments", Context.MODE_PRIVATE);
    }

    public boolean isFeatureDialogShown() {
        return sharedPreferences.getBoolean(DIALOG_SHOW, false);
    }

    public void setFeatureDialogShown() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DIALOG_SHOW, true);
        editor.apply();
    }
}
