package com.obmeza.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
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
import com.obmeza.android.tasks.ParseProductNewUploadDelegate;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * Uploads a new product on the worker thread, the way ProductEditionService uploads an edited one:
 * a foreground notification shows the progress, and progress and result go back through the
 * Messenger of the "messenger" extra, with the message codes of ProductEditionService.
 */
public class ProductCreationService extends IntentService {

    private static final String NOTIFICATION_CHANNEL_ID = "product_upload";

    private final ParseLetgoUser user = new ParseLetgoUser();

    private Messenger messenger;

    private NotificationManager notifyManager;
    private NotificationCompat.Builder builder;

    /**
     * Written on the worker thread and read in onEvent on the main thread.
     */
    private volatile int maxProgress;

    /**
     * Set once the upload ended, so late progress events do not replace the final notification.
     */
    private volatile boolean uploadEnded;

    public ProductCreationService() {
        super("ProductCreationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The upload delegate reports each image through UpdateProgress events.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Bundle data = workIntent.getExtras();
        messenger = data == null ? null : (Messenger) data.get("messenger");
        ProductToInsert productToInsert = workIntent.getParcelableExtra(ProductEditionService.PRODUCT_TO_INSERT_EXTRA);
        if (productToInsert == null) {
            Timber.w("No product to create");
            sendMessageToActivity(Message.obtain(null, ProductEditionService.CREATION_ENDED, 0, 0));
            return;
        }

        maxProgress = productToInsert.getImagesUris() == null ? 0 : productToInsert.getImagesUris().size();
        uploadEnded = false;
        // One step more than the images, for saving the product itself.
        showNotification(maxProgress + 1);

        AbstractProductUploadDelegate<ParseLetgoUser> uploadDelegate =
                new ParseProductNewUploadDelegate(getApplicationContext(), productToInsert, user);
        ProductInserted result = uploadDelegate.saveProduct();
        uploadEnded = true;

        // Sent on success and on failure; only success carries the product as JSON.
        Message msg = Message.obtain(null, ProductEditionService.CREATION_ENDED, 0, 0);
        if (result != null) {
            Timber.i("Successful creation of product");
            Bundle resultData = new Bundle();
            resultData.putString(ProductEditionService.PRODUCT_INSERTED, result.toJSON());
            msg.setData(resultData);
        } else {
            Timber.i("Product creation failed");
        }

        // The final notification stays after the service stops.
        stopForeground(false);
        builder.setContentText(getString(result != null ? R.string.product_created_notification
                : R.string.product_creation_failed_notification))
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);
        notifyManager.notify(ProductEditionService.NOTIFICATION_ID, builder.build());

        sendMessageToActivity(msg);
    }

    private void showNotification(int maxProgress) {
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifyManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.product_upload_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(getString(R.string.new_product_loading_dialog_message))
                .setSmallIcon(R.drawable.ic_push)
                .setOngoing(true)
                .setProgress(maxProgress, 0, false);

        Notification notification = builder.build();
        // In the foreground the upload goes on while the app is in the background.
        startForeground(ProductEditionService.NOTIFICATION_ID, notification);
    }

    @Subscribe
    public void onEvent(UpdateProgress evt) {
        if (builder != null && !uploadEnded) {
            builder.setProgress(maxProgress + 1, evt.progress, false);
            notifyManager.notify(ProductEditionService.NOTIFICATION_ID, builder.build());
        }
        // arg1 carries the number of the image being uploaded.
        sendMessageToActivity(Message.obtain(null, ProductEditionService.UPDATE_PROGRESS, evt.progress, 0));
    }

    private void sendMessageToActivity(Message msg) {
        if (messenger == null) {
            return;
        }
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Timber.e(e, "Error sending message to activity");
        }
    }
}
