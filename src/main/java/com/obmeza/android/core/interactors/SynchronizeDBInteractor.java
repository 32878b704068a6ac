/*
 * Requests a product synchronization endpoint on a background AsyncTask. The task opens the URL
 * stream and closes it at once, so only the request is sent: the response body is never read and
 * any exception is swallowed. Both synchronizeProduct overloads build the same URL from the
 * product id, and each is guarded by the isLoading flag, which is checked and set on the calling
 * thread.
 */
package com.obmeza.android.core.interactors;

import android.os.AsyncTask;

import com.obmeza.android.datasource.api.LetGoApi;
import com.obmeza.android.datasource.api.SynchronizeDBService;

import java.net.URL;

public class SynchronizeDBInteractor {

    private SynchronizeDBService synchronizeDBService = LetGoApi.buildSynchronizeDBService();
    private boolean isLoading = false;

    public void synchronizeProduct(final String productId) {
        if (!isLoading) {
            isLoading = true;
            // execute("") passes a placeholder parameter that doInBackground ignores, because
            // productId is captured from the enclosing method.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        // A null productId is concatenated as the text "null", so the request
                        // still goes out.
                        URL url = new URL("http://api.marketplace.example/v1/api/sincronizedb.json?product_id=" + productId);
                        url.openStream().close();

                    } catch (Exception e) {
                    }
                    return null;
                }
            }.execute("");

            isLoading = false;
        }
    }

    public void synchronizeProduct(final String productId, final OnSynchronizeProductListener synchronizeProductListener) {
        if (!isLoading) {
            isLoading = true;
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        URL url = new URL("http://api.marketplace.example/v1/api/sincronizedb.json?product_id=" + productId);
                        url.openStream().close();
                    } catch (Exception e) {
                    }
                    return null;
                }
            }.execute("");

            isLoading = false;
        }
    }

    /**
     * Listener to observe when the sync is finished
     */
    public interface OnSynchronizeProductListener {
        void onSynchronizeProductFinished();
    }
}
