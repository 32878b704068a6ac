package com.obmeza.android.dialog;

import android.app.DialogFragment;
import android.support.annotation.NonNull;

/**
 * Callback interface that will be called by certains dialogs.
 *
 */
public interface DialogSubmitCallback {

    /**
     * Called with the dialog whose content the user submitted.
     */
    void onSubmit(@NonNull DialogFragment dialog);
}
