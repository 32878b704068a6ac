/*
 * Uploads a new product off the UI thread and announces the outcome as a ProductInsertionEnded
 * event carrying the returned ProductInserted.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.ProductInsertionEnded;
import com.obmeza.android.models.ParseLetgoUser;
import com.obmeza.android.models.ProductInserted;
import com.obmeza.android.models.ProductToInsert;

/**
 * Task responsible for creating a ParseObject from a product to insert
 */
public class CreateProductTask extends AsyncTask<Void, Void, ProductInserted> {

    private final AbstractProductUploadDelegate parseProductUploadDelegate;

    public CreateProductTask(@NonNull Context productNewActivity, @NonNull ProductToInsert productToInsert, @NonNull ParseLetgoUser parseLetgoUser) {
        // Created on the thread that builds the task, so the delegate's Handler binds to that
        // thread's Looper.
        parseProductUploadDelegate = new ParseProductNewUploadDelegate(productNewActivity, productToInsert, parseLetgoUser);
    }

    @Override
    protected ProductInserted doInBackground(Void... params) {
        // saveProduct runs on the AsyncTask worker thread, and its return value goes unchanged to
        // onPostExecute.
        return parseProductUploadDelegate.saveProduct();
    }

    @Override
    protected void onPostExecute(ProductInserted success) {
        BusProvider.getInstance().post(new ProductInsertionEnded(success));
    }
}
