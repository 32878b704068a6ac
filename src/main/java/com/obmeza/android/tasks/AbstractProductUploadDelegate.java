/*
 * Base for delegates that upload a ProductToInsert for a user. Subclasses implement saveProduct to
 * do the upload and return the result, and updateProgress to take a percentage.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmeza.android.models.AbstractLetgoUser;
import com.obmeza.android.models.ProductInserted;
import com.obmeza.android.models.ProductToInsert;

/**
 * abstract version of the product upload delegate
 */
public abstract class AbstractProductUploadDelegate<T extends AbstractLetgoUser> {

    protected final ProductToInsert productToInsert;
    protected final T user;
    protected final Context context;
    protected final Handler handler;

    public AbstractProductUploadDelegate(Context context, ProductToInsert productToInsert, T user) {
        this.context = context;
        this.productToInsert = productToInsert;
        this.user = user;
        // Binds to the constructing thread's Looper, so instances must be created on a thread that
        // has one; myLooper returns null elsewhere.
        handler = new Handler(Looper.myLooper());
    }

    public abstract ProductInserted saveProduct();

    abstract void updateProgress(int percentDone);
}
