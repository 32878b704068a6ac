/*
 * Callback for a dismissed dialog, carrying a non-null value string.
 */
package com.obmeza.android.dialog;

import android.support.annotation.NonNull;

public interface DialogDismissCallback {

    void onDismiss(@NonNull String valueNumber);
}
