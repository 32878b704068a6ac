package com.obmeza.android.dialog;

import android.content.Context;

import com.obmeza.android.R;

/**
 * Confirms that an expired ad was taken down after the user chose to remove it in DialogExpire.
 * The host only shows it, so its button closes it here.
 */
public class DialogExpireRemove extends DialogExpireKeep {

    public DialogExpireRemove(Context context) {
        super(context, R.layout.dialog_expire_remove);
    }
}
