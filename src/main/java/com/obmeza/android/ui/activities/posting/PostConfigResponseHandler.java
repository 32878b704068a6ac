/*
 * Drives a chain of configuration requests for the product posting screen and applies each result
 * to the registered ProductNewActivity. Each callback turns the current request URI into a URL
 * string, finds the first mEndpoints entry whose value equals it, and switches on that entry's
 * name, so each endpoint must be added under one of the four expected names before its request
 * runs. Success on the sellers key leads to the paymentWithoutShipping request, which leads to the
 * payments range request, which in edition mode can lead to the fee request. Results go straight
 * into the activity's fields and widgets; with no activity registered, every callback does nothing
 * beyond the base class.
 */
package com.obmeza.android.ui.activities.posting;

import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.obmeza.android.network.RetainedResponseHandler;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class PostConfigResponseHandler extends RetainedResponseHandler {

    /**
     * Screen that receives all results; when it is null, each callback skips its own work.
     */
    private ProductNewActivity mActivity;
    /**
     * Maps a request name to its endpoint URL string. Lookups go from URL to name, so if two names
     * share one URL, the name picked depends on HashMap iteration order.
     */
    private final HashMap<String, String> mEndpoints = new HashMap<>();
    /**
     * True from onStart to onFinish of the fee request only; the other requests never change it.
     */
    private boolean mProfitRequestInProgress;

    /**
     * Passing null detaches the screen so later callbacks stop touching its views; calling again
     * with a new instance reattaches.
     */
    public void registerCallback(@Nullable ProductNewActivity activity) {
        this.mActivity = activity;
    }

    /**
     * A second call with the same name replaces the earlier endpoint.
     */
    public void addEndpoint(String name, String endpoint) {
        this.mEndpoints.put(name, endpoint);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.mActivity != null) {
            try {
                // A URI that cannot become a URL throws here and is only logged below, so the
                // controls are left enabled.
                final String endpoint = this.getRequestURI().toURL().toString();
                for (Map.Entry<String, String> entry : this.mEndpoints.entrySet()) {
                    if (entry.getValue().equals(endpoint)
                            && entry.getKey().equals("https://api.shop-app.example/v1/api/product/fee")) {
                        // Locks the online payment checkbox and the clear, FAQ and submit controls
                        // until onFinish re-enables them for the same request.
                        this.mProfitRequestInProgress = true;
                        this.mActivity.mOnlinePaymentCheckBox.setEnabled(false);
                        this.mActivity.mClearTextButton.setEnabled(false);
                        this.mActivity.mFaqButton.setEnabled(false);
                        this.mActivity.mSubmitButton.setEnabled(false);
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);
        if (this.mActivity != null) {
            try {
                final String endpoint = this.getRequestURI().toURL().toString();
                for (Map.Entry<String, String> entry : this.mEndpoints.entrySet()) {
                    if (entry.getValue().equals(endpoint)) {
                        // Each failure case still moves the chain on or closes the progress
                        // dialog, so the screen does not stay on the dialog.
                        switch (entry.getKey()) {
                            case "https://api.shop-app.example/v1/api/config/sellers/boolean/%s":
                                this.mActivity.dismissProgressDialog();
                                break;
                            // A failed lookup keeps the earlier mPaymentWithoutShipmentConfig
                            // value and still goes on to the price range request, as success does.
                            case "https://api.shop-app.example/v1/api/config/payments/boolean/paymentWithoutShipping":
                                this.mActivity.requestOnlinePaymentPriceRange();
                                break;
                            case "https://api.shop-app.example/v1/api/config/payments":
                                // With no range response, this falls back on the saved product. In
                                // edition, a product that had shipment or payment without shipment
                                // enabled still asks for the seller profit; otherwise the option
                                // is shown and the dialog is closed.
                                final boolean tempEditionValidation
                                        = this.mActivity.mProductInserted != null
                                        && (this.mActivity.mProductInserted.isShipmentEnabled()
                                        || this.mActivity.mProductInserted.isPaymentWithoutShipmentEnabled());
                                if (this.mActivity.isEdition && tempEditionValidation) {
                                    this.mActivity.requestSellerProfit();
                                } else {
                                    this.mActivity.showOnlinePaymentOption();
                                    this.mActivity.dismissProgressDialog();
                                }
                                break;
                            case "https://api.shop-app.example/v1/api/product/fee":
                                // Falls back on the locally computed default profit, but only when
                                // a price was typed and online payment is ticked.
                                if (!this.mActivity.etProductPrice.getText().toString().isEmpty()
                                        && this.mActivity.mOnlinePaymentCheckBox.isChecked()) {
                                    final double profit = this.mActivity.getDefaultSellerProfitValue();
                                    this.mActivity.showSellerProfitValue(profit);
                                }
                                if (this.mActivity.isEdition) {
                                    this.mActivity.dismissProgressDialog();
                                }
                                break;
                        }
                        // Stops at the first matching entry, so one response is handled once.
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        super.onSuccess(statusCode, headers, responseBody);
        if (this.mActivity != null) {
            try {
                final String endpoint = this.getRequestURI().toURL().toString();
                for (Map.Entry<String, String> entry : this.mEndpoints.entrySet()) {
                    if (entry.getValue().equals(endpoint)) {
                        switch (entry.getKey()) {
                            case "https://api.shop-app.example/v1/api/config/sellers/boolean/%s":
                                this.onUserOnlinePaymentConfigSuccess(responseBody);
                                break;
                            case "https://api.shop-app.example/v1/api/config/payments/boolean/paymentWithoutShipping":
                                this.onPaymentWithoutShipmentSuccess(responseBody);
                                break;
                            case "https://api.shop-app.example/v1/api/config/payments":
                                this.onOnlinePaymentPriceRangeSuccess(responseBody);
                                break;
                            case "https://api.shop-app.example/v1/api/product/fee":
                                this.onSellerProfitSuccess(responseBody);
                                break;
                        }
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    private void onUserOnlinePaymentConfigSuccess(@Nullable byte[] response) {
        if (response != null) {
            // Decodes with the platform default charset. parseBoolean gives true only for the text
            // true in any letter case, so an empty or quoted body counts as false and just closes
            // the dialog.
            final String responseStr = new String(response);
            if (Boolean.parseBoolean(responseStr)) {
                this.mActivity.requestPaymentWithoutShipmentStatus();
            } else {
                this.mActivity.dismissProgressDialog();
            }
        }
    }

    private void onPaymentWithoutShipmentSuccess(@Nullable byte[] response) {
        // Load the payment without shipment config
        if (response != null) {
            final String responseStr = new String(response);
            final boolean paymentWithoutShipmentEnabled = Boolean.parseBoolean(responseStr);
            this.mActivity.mPaymentWithoutShipmentConfig = paymentWithoutShipmentEnabled;
        }
        // Runs even when the body is null, so the range request always follows this one.
        this.mActivity.requestOnlinePaymentPriceRange();
    }

    private void onOnlinePaymentPriceRangeSuccess(@Nullable byte[] response) {
        // Load price range global or assigned to the current seller
        if (response != null) {
            final String responseStr = new String(response);
            try {
                final JSONObject obj = new JSONObject(responseStr);
                // Each bound is chosen on its own: the user value wins if present, otherwise the
                // global one is used. If the global key is missing too, getInt throws, the
                // remaining assignments are skipped and the fields keep their previous values.
                this.mActivity.mOnlinePaymentMinPrice = obj.has("userMinPrice")
                        ? obj.getInt("userMinPrice") : obj.getInt("globalMinPrice");
                this.mActivity.mOnlinePaymentMaxPrice = obj.has("userMaxPrice")
                        ? obj.getInt("userMaxPrice") : obj.getInt("globalMaxPrice");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (this.mActivity.isEdition) {
                // intValue truncates, so a price of 149.99 becomes 149. With a range of 100 to 500
                // it passes; with a minimum of 150 it fails, and the checkbox and mOnlinePayment
                // are left as they were.
                final int productPrice =
                        this.mActivity.mProductInserted != null ?
                                Float.valueOf(Float.parseFloat(this.mActivity.mProductInserted.getPrice())).intValue() : 0;
                // Validate price in range assigned to current user
                if (this.mActivity.mProductInserted != null
                        && productPrice >= this.mActivity.mOnlinePaymentMinPrice
                        && productPrice <= this.mActivity.mOnlinePaymentMaxPrice) {
                    final boolean hasOnlinePayment
                            = this.mActivity.mProductInserted.isShipmentEnabled()
                            || this.mActivity.mProductInserted.isPaymentWithoutShipmentEnabled();
                    // If the product previously used online payment method
                    // and the value is currently valid,
                    // mark the option as enabled.
                    if (hasOnlinePayment) {
                        this.mActivity.mOnlinePaymentDisabledView.setVisibility(View.GONE);
                    }
                    this.mActivity.mOnlinePaymentCheckBox.setChecked(hasOnlinePayment);
                    this.mActivity.mOnlinePayment = hasOnlinePayment;
                }
            }
        }
        // mOnlinePayment can still be null here, for example when the range check did not pass,
        // and null counts as no online payment.
        if (this.mActivity.isEdition
                && this.mActivity.mOnlinePayment != null
                && this.mActivity.mOnlinePayment) {
            this.mActivity.requestSellerProfit();
        } else {
            this.mActivity.showOnlinePaymentOption();
            this.mActivity.dismissProgressDialog();
        }
    }

    /**
     * Reached only from onSuccess after mActivity was checked to be non-null, so it reads the
     * activity without its own check.
     */
    private void onSellerProfitSuccess(@Nullable byte[] response) {
        if (response != null) {
            final String responseStr = new String(response);
            try {
                final JSONObject obj = new JSONObject(responseStr);
                final double profit = obj.getDouble("sellerProfit");
                Log.d("LOGD", "Seller profit=" + profit);
                // The server profit is shown only while online payment is ticked; unlike the
                // fallback paths below, an empty price field does not block it.
                if (this.mActivity.mOnlinePaymentCheckBox.isChecked()) {
                    this.mActivity.showSellerProfitValue(profit);
                }
                // In edition this is the last step of the chain, so the option is shown and the
                // dialog closed; for a new product neither happens here.
                if (this.mActivity.isEdition) {
                    this.mActivity.showOnlinePaymentOption();
                    this.mActivity.dismissProgressDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body without a numeric sellerProfit gets the same default-profit fallback as a
                // failed request. In edition the dialog closes, but showOnlinePaymentOption is not
                // called on this path.
                if (!this.mActivity.etProductPrice.getText().toString().isEmpty()
                        && this.mActivity.mOnlinePaymentCheckBox.isChecked()) {
                    final double profit = this.mActivity.getDefaultSellerProfitValue();
                    this.mActivity.showSellerProfitValue(profit);
                }
                if (this.mActivity.isEdition) {
                    this.mActivity.dismissProgressDialog();
                }
            }
        } else {
            // A null body is treated the same way as a malformed one.
            if (!this.mActivity.etProductPrice.getText().toString().isEmpty()
                    && this.mActivity.mOnlinePaymentCheckBox.isChecked()) {
                final double profit = this.mActivity.getDefaultSellerProfitValue();
                this.mActivity.showSellerProfitValue(profit);
            }
            if (this.mActivity.isEdition) {
                this.mActivity.dismissProgressDialog();
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (this.mActivity != null) {
            try {
                final String endpoint = this.getRequestURI().toURL().toString();
                for (Map.Entry<String, String> entry : this.mEndpoints.entrySet()) {
                    if (entry.getValue().equals(endpoint)
                            && entry.getKey().equals("https://api.shop-app.example/v1/api/product/fee")) {
                        // Undoes the lock set in onStart and also hides mProgress, which onStart
                        // did not touch.
                        this.mProfitRequestInProgress = false;
                        this.mActivity.mOnlinePaymentCheckBox.setEnabled(true);
                        this.mActivity.mClearTextButton.setEnabled(true);
                        this.mActivity.mFaqButton.setEnabled(true);
                        this.mActivity.mSubmitButton.setEnabled(true);
                        this.mActivity.mProgress.setVisibility(View.GONE);
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the activity check whether a fee request is still between its onStart and onFinish.
     */
    public boolean isProfitRequestInProgress() {
        return this.mProfitRequestInProgress;
    }
}
