/*
 * Saves an edited product in the background while showing progress in a foreground notification
 * and relaying progress and completion to a client Messenger from the intent extras.
 * onHandleIntent sizes the bar to one step per image plus one, then hands the upload to
 * ParseProductEditUploadDelegate; UpdateProgress events from the bus reach onEvent, which advances
 * the bar and messages the client. The bus registration spans onCreate to onDestroy, and onEvent
 * relies on builder and notifyManager that showNotification sets up first.
 */
package com.obmeza.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.obmeza.android.R;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.UpdateProgress;
import com.obmeza.android.models.ParseLetgoUser;
import com.obmeza.android.models.ProductInserted;
import com.obmeza.android.models.ProductToInsert;
import com.obmeza.android.tasks.AbstractProductUploadDelegate;
import com.obmeza.android.tasks.ParseProductEditUploadDelegate;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class ProductEditionService extends IntentService {

    public static final String PRODUCT_TO_INSERT_EXTRA = "productToInsert";
    public static final String PRODUCT_INSERTED = "productInserted";

    /**
     * Message what codes sent to the client: CREATION_ENDED once per handled intent,
     * UPDATE_PROGRESS per progress event with the step in arg1.
     */
    public static final int CREATION_ENDED = 4;
    public static final int UPDATE_PROGRESS = 3;

    public static final String PROGRESS_INTENT_FILTER = "progress";

    public static final int NOTIFICATION_ID = 1;
    /**
     * Client Messenger from the "messenger" extra, replaced on each intent and used for both
     * progress and final messages.
     */
    Messenger messenger;

    private final ParseLetgoUser user = new ParseLetgoUser();

    private NotificationManager notifyManager;
    private NotificationCompat.Builder builder;

    /**
     * Volatile so onEvent sees the value onHandleIntent wrote even when the bus delivers on
     * another thread.
     */
    private volatile int maxProgress;




    public ProductEditionService(){
        super("ProductCreationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("onCreate");
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {

        Timber.i("onHandleIntent");

        Bundle data = workIntent.getExtras();
        if(data != null) {
            messenger = (Messenger) data.get("messenger");
        }
        ProductToInsert productToInsert = workIntent.getParcelableExtra(PRODUCT_TO_INSERT_EXTRA);
        // Example: a product with 3 image URIs gives maxProgress 3 and a 4-step bar; a missing
        // product or image list gives 0 and one step.
        maxProgress = productToInsert == null ? 0 : (productToInsert.getImagesUris() == null ? 0 : productToInsert.getImagesUris().size());

        // Runs before the upload so builder and notifyManager exist when progress events arrive.
        showNotification(maxProgress + 1);
        
        AbstractProductUploadDelegate<ParseLetgoUser> uploadDelegate = new ParseProductEditUploadDelegate(getApplicationContext(),
                productToInsert, user);

        // perform the upload
        ProductInserted result = uploadDelegate.saveProduct();
        // The code is CREATION_ENDED on success and failure alike; only success attaches the JSON
        // under PRODUCT_INSERTED, so the client tells them apart by that data.
        Message msg = Message.obtain(null, CREATION_ENDED, 0, 0);

        // generate the message
        if(result != null) {
            Timber.i( "Successful insertion of product");
            Bundle resultData = new Bundle();
            String resultJson = result.toJSON();
            resultData.putString(PRODUCT_INSERTED, resultJson);
            msg.setData(resultData);
            builder.setContentText(getString(R.string.product_created_notification));
        } else {
            Timber.i( "product insertion failed");
            builder.setContentText(getString(R.string.product_creation_failed_notification));
        }
        // update notification
        builder.setProgress(0, 0, false);
        notifyManager.notify(NOTIFICATION_ID, builder.build());

        sendMessageToActivity(msg);
    }

    private void showNotification(int maxProgress) {

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(ProductEditionService.this, 0, notificationIntent,0);

        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.new_product_loading_dialog_message))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_push);

        // Goes foreground first, then adds the bar and reposts under the same id, so one
        // notification is updated in place.
        startForeground(NOTIFICATION_ID, builder.build());
        builder.setProgress(maxProgress, 0, false);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Subscribe
    public void onEvent(UpdateProgress evt) {

        Timber.i("onEvent");

        // The max stays maxProgress + 1 to match the bar set up before the upload.
        builder.setProgress(maxProgress + 1, evt.progress, false);
        notifyManager.notify(NOTIFICATION_ID, builder.build());

        Message msg = Message.obtain(null, UPDATE_PROGRESS, evt.progress, 0);
        sendMessageToActivity(msg);
    }

    private void sendMessageToActivity(Message msg) {
        // A RemoteException, such as when the client process is gone, is only logged.
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Timber.e(e,"Error sending message to activity");
        }
    }
}
