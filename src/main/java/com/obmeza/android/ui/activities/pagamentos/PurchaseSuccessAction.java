/*
 * Waits for an HTTP request to end and records whether it answered with a success status. Then, if
 * the calling activity still exists, it queues a purchase-complete tracking event and replaces
 * that activity with the order-success screen. onSuccess sets the flag and onFinish reads it,
 * since onFinish runs after either outcome.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.content.Intent;

import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.Event;
import com.obmeza.android.tracking.EventTrackingService;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;

import java.lang.ref.WeakReference;

import org.apache.http.Header;

public class PurchaseSuccessAction extends RetainedResponseHandler {

    /**
     * Held weakly so a pending request does not keep a closed activity alive; once it has been
     * collected, onFinish does nothing.
     */
    private final WeakReference<Activity> mActivityReference;
    private final Products mProduct;
    private final Purchase mPurchase;
    /**
     * Stays false unless onSuccess sees a success status, so a failed request is reported as chat
     * "false".
     */
    private boolean mConversationFound;

    public PurchaseSuccessAction(Activity activity, Purchase purchase, Products product) {
        mActivityReference = new WeakReference<>(activity);
        mPurchase = purchase;
        mProduct = product;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        super.onSuccess(statusCode, headers, responseBody);
        mConversationFound = HttpRequestManager.isSuccessStatus(statusCode);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        final Activity activity = mActivityReference.get();
        // Tracking and navigation are both skipped when the activity is gone.
        if (activity != null) {
            // the chat property tells whether the conversation was found (http success status)
            final Event event = new Event(TrackingEvent.PAYMENTS_BUY_COMPLETE.getEventName());
            event.putProperty(TrackingEventParamKey.USER_ID.toString(), ParseUser.getCurrentUser().getObjectId());
            event.putProperty(TrackingEventParamKey.USER_TO_ID.toString(), mProduct.getUserId());
            event.putProperty(TrackingEventParamKey.PRODUCT_ID.toString(), mProduct.getObjectId());
            event.putProperty(TrackingEventParamKey.PRODUCT_NAME.toString(), mProduct.getName());
            event.putProperty(TrackingEventParamKey.CATEGORY_ID.toString(), String.valueOf(mProduct.getCategory().getId()));
            event.putProperty(TrackingEventParamKey.CATEGORY_NAME.toString(), mProduct.getCategory().getName());
            event.putProperty(TrackingEventParamKey.PRICE.toString(), mProduct.price);
            event.putProperty(TrackingEventParamKey.INSTALLMENTS.toString(), String.valueOf(mPurchase.installments));
            event.putProperty(TrackingEventParamKey.CHAT.toString(), String.valueOf(mConversationFound));
            event.putProperty(TrackingEventParamKey.CORREIOS_DELIVERY.toString(), String.valueOf(mPurchase.delivery));
            // Hand delivery is the inverse of the delivery flag: delivery true gives hand delivery
            // "false".
            event.putProperty(TrackingEventParamKey.HAND_DELIVERY.toString(), String.valueOf(!mPurchase.delivery));
            event.putProperty("payment-method", "cc");

            // The event is handed to the scheduler's queue rather than sent here.
            EventTrackingService.EventScheduler.getInstance(activity).addEvent(event);

            // The last argument is null, and the current screen is finished so back navigation
            // skips it.
            final Intent intent = OrderSuccess.getStartIntent(activity, mPurchase, mProduct, null);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
