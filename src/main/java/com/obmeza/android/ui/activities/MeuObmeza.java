/*
 * Screen that, once created, asks the wallet server for the current Parse user's purchases, once
 * as seller and once as buyer, and logs each raw response body plus the amount of the first entry
 * in its data array. The seller URL is also passed to HTTPHelper.AsyncGET before either request.
 * Nothing from the responses is shown on screen.
 */
package com.obmeza.android.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.utils.HTTPHelper;

import org.apache.http.Header;
import org.json.JSONObject;

public class MeuObmeza extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meu_obmeza);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A logged-in Parse user is required here; with none, getObjectId is called on null and
        // throws before any request starts.
        HTTPHelper.AsyncGET(getString(R.string.wallet_debug_server) + "/payments/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/purchases/seller", "");

        AsyncHttpClient client = new AsyncHttpClient();
        // Requests run asynchronously, so both callbacks fire after onCreate returns and in no
        // fixed order relative to each other.
        client.get(getString(R.string.wallet_debug_server) + "/payments/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/purchases/seller", new RetainedResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The error is printed before the superclass handler also receives the failure.
                error.printStackTrace();
                super.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Any parsing failure, such as a non-JSON body, a missing data key or an empty
                // data array, is caught and printed so the superclass callback still runs.
                try {
                    Log.d("LOG", "" + new String(responseBody));
                    String result = new String(responseBody);
                    JSONObject jo = new JSONObject(result);
                    Log.d("LOGD", ""+jo.getJSONArray("data").getJSONObject(0).get("amount"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, headers, responseBody);
            }
        });

        // Same handling as the seller request, against the buyer purchases path.
        client.get(getString(R.string.wallet_debug_server) + "/payments/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/purchases/buyer", new RetainedResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                super.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String result = new String(responseBody);
                    Log.d("LOGD", ""+result);
                    JSONObject jo = new JSONObject(result);
                    Log.d("LOGD", ""+jo.getJSONArray("data").getJSONObject(0).get("amount"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, headers, responseBody);
            }
        });


    }
}
