/*
 * Shows a sale to its seller: the buyer's avatar, name and address, and the product's image, name,
 * price and description. Depending on the purchase status, the seller can either download a
 * shipping-label PDF or open and copy the shipment tracking code. onCreate reads the Purchase and
 * Products extras, logs a screen event and fills the views. Click handlers read the purchase again
 * from the intent, log an analytics event through the shared mEventProperties map, then act. The
 * download runs in a static DownloadTask that reports progress through the notification manager
 * and builder held in fields. The loading dialog is shown and hidden across onStart, onStop and
 * the task callbacks, and onPause cuts the task's link to the activity when the screen finishes.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.PurchaseStatus;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.ui.effect.RoundedCornerTransformation;
import com.obmeza.android.ui.handlers.PicassoImageCallback;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.EnumMap;

public class SellerPrintLabel extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Intent extra key for the Products object. The Purchase itself arrives under the literal key
     * "purchase".
     */
    public static final String EXTRA_PRODUCT = "purchase-product";

    @InjectView(R.id.image_user_profile)
    ImageView mBuyerImage;

    @InjectView(R.id.text_user_name)
    TextView mBuyerNameText;

    @InjectView(R.id.image_product)
    ImageView mProductImage;

    @InjectView(R.id.button_print_label)
    Button downloadButton;

    /**
     * One map is reused by every analytics call, and each builder clears it before filling it.
     */
    private final EnumMap<TrackingEventParamKey, String> mEventProperties
            = new EnumMap<>(TrackingEventParamKey.class);

    /**
     * Both are set only by downloadLabel and read by the DownloadTask callbacks to update and
     * cancel the progress notification. They stay null until the first download.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Replaced by each download. onStart and onPause consult it to restore the dialog or cancel
     * the work.
     */
    private DownloadTask mDownloadTask;
    private DialogLoading mLoadingDialog;

    /**
     * Id of the in-progress notification. The finished-download notification uses id 0, so
     * cancelling this one leaves that one in place.
     */
    private static final int NOTIFICATION_ID = 1612;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before inject, because inject looks up the annotated views in it.
        setContentView(R.layout.activity_seller_printlabel);
        ButterKnife.inject(this);

        final Toolbar bar = (Toolbar) ButterKnife.findById(this, R.id.toolbar_actionbar);
        bar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(bar);

        final ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ab.setTitle(R.string.title_action_bar_print_label);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);

        // Neither extra is null-checked, and both are dereferenced below, so the caller must
        // supply both.
        final Purchase purchase = (Purchase) getIntent().getSerializableExtra("purchase");
        final Products product = (Products) getIntent().getSerializableExtra(SellerPrintLabel.EXTRA_PRODUCT);

        sendScreenEvent(purchase, product);

        showBuyerInfo(purchase);
        showProductInfo(product);

        final TextView trackingCode = ButterKnife.findById(this, R.id.text_print_label_tracking);
        final TextView clipboard = ButterKnife.findById(this, R.id.text_print_label_clipboard);

        // While awaiting shipment, only the download button shows, with this activity as its
        // listener so that onClick handles it. For any other status the button is hidden, and the
        // tracking views show only when a tracking code exists, so onClickEvent is reached only
        // with a non-null tracking.
        if (purchase.purchaseStatus == PurchaseStatus.WAITING_SHIPPING)
        {
            trackingCode.setVisibility(View.GONE);
            clipboard.setVisibility(View.GONE);

            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(this);
        } else
        {
            downloadButton.setVisibility(View.GONE);

            if (purchase.tracking == null)
            {
                trackingCode.setVisibility(View.GONE);
                clipboard.setVisibility(View.GONE);
            } else
            {
                trackingCode.setText(purchase.tracking.getTracking());
            }
        }
    }

    @Override
    protected void onStart()
    {
        // onStop dismisses the dialog, so this shows it again when the user returns while the
        // download is still going.
        super.onStart();

        //check if the download task is running, so we need to show the loading screen
        if (mDownloadTask != null && mDownloadTask.isRunning())
            showLoadingDialog();
    }

    /**
     * Logs the screen-view event. Unlike the other three builders, the delivery keys come from
     * purchase.delivery, and HAND_DELIVERY is its negation. A delivery of true logs "false" for
     * hand delivery and "true" for the other key.
     */
    private void sendScreenEvent(final Purchase purchase, final Products product)
    {
        mEventProperties.clear();

        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(product.getCategory().getId()));
        mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
        mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
        mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));

        // The seller-specific fee is used when set, otherwise the global fee. Example: sellerFee
        // null and globalFee 12 gives FEE "12".
        final int fee = (purchase.sellerFee != null) ? purchase.sellerFee : purchase.globalFee;

        mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(!purchase.delivery));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(purchase.delivery));

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_TRACKING_SCREEN, mEventProperties);
    }

    /**
     * Loads the buyer avatar cropped to a circle and sets the name. The address line is filled
     * only when the purchase has an address; otherwise that view keeps its layout text.
     */
    private void showBuyerInfo(final Purchase purchase)
    {
        //load image
        final String imageUrl = String.format("http://api.storefront.example/v1/api/user/%s/avatar",
                purchase.buyer.getUserId());

        Picasso.with(this).load(imageUrl).transform(new CircleTransform()).into(mBuyerImage);
        mBuyerNameText.setText(purchase.buyer.getName());

        //show also buyer address info
        if (purchase.address != null)
        {
            final String address;
            // A complement that is null, empty or only whitespace is left out. The line then reads
            // "street number - cep" instead of "street number, complement - cep".
            if (purchase.address.complement != null &&
                    !purchase.address.complement.trim().isEmpty())
            {
                address = String.format("%s %s, %s - %s",
                        purchase.address.address,
                        purchase.address.number,
                        purchase.address.complement,
                        purchase.address.cep);
            } else
            {
                address = String.format("%s %s - %s",
                        purchase.address.address,
                        purchase.address.number,
                        purchase.address.cep);
            }

            TextView buyerAddress = ButterKnife.findById(this, R.id.text_buyer_address);
            buyerAddress.setText(address);
        }
    }

    private void showProductInfo(final Products product)
    {
        //load image
        final Float screenDensity = getResources().getDisplayMetrics().density;
        // Converts a corner radius of 6 density-independent units to pixels: density 2.0 gives 12
        // and density 1.5 gives 9.
        final int roundedSize = Math.round(6 * screenDensity);
        // Only the first image is shown, passed to the proxy helper with 300, so the image list
        // must hold at least one entry.
        final String productImage = StringsUtil.
                proxyImageURL((String) product.getImages().get(0), 300);

        // fit and centerCrop size the image to the view before the rounded corners are applied.
        // The callback is given the progress view's id.
        Picasso.with(this).load(productImage).fit().centerCrop()
                .transform(new RoundedCornerTransformation(roundedSize, 0))
                .into(mProductImage, new PicassoImageCallback(this, R.id.progress));

        TextView productName = ButterKnife.findById(this, R.id.text_product_name);
        productName.setText(product.getName());

        TextView productPrice = ButterKnife.findById(this, R.id.text_product_price);
        // The price text is the raw getPrice value after a fixed currency prefix, with no number
        // formatting.
        productPrice.setText(String.format("R$ %s", product.getPrice()));

        TextView productDescription = ButterKnife.findById(this, R.id.text_product_description);
        productDescription.setText(product.getDescription().trim());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;

        // The toolbar up arrow arrives as android.R.id.home and behaves like the back button. All
        // other items go to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Bound through the view injector to both tracking views. The purchase is read again from the
     * intent extras rather than kept from onCreate. Both branches need a non-null tracking, which
     * holds because these views are visible only then.
     */
    @OnClick({R.id.text_print_label_tracking, R.id.text_print_label_clipboard})
    public void onClickEvent(final View view)
    {
        final Bundle bundle = getIntent().getExtras();
        final Purchase purchase = (Purchase) bundle.getSerializable("purchase");

        switch (view.getId())
        {
            case R.id.text_print_label_tracking:
                // The event is logged before the web screen starts.
                sendTrackingEvent(purchase);
                showWebViewScreen(purchase);
                break;

            case R.id.text_print_label_clipboard:
                sendClipboardCopyEvent(purchase);

                // Copies the tracking code as plain text under the clip label "label", then
                // confirms with a short toast.
                final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", purchase.tracking.getTracking());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "Código de rastreio copiado com sucesso!",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Builds the tracking-code event. The category comes from purchase.product.getCategoryId, not
     * from the Products extra as in sendScreenEvent, and the delivery keys are fixed to false for
     * hand delivery and true for the other.
     */
    private void sendTrackingEvent(final Purchase purchase)
    {
        mEventProperties.clear();

        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
        mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
        mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
        mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));

        final int fee = (purchase.sellerFee != null ? purchase.sellerFee.intValue() : purchase.globalFee);

        mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(false));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(true));

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_TRACKING_CODE, mEventProperties);
    }

    /**
     * Opens the tracking page for this code in WebViewActivity, titled with a string resource. The
     * null and "print-label" arguments are passed through as given.
     */
    private void showWebViewScreen(final Purchase purchase)
    {
        final String url = String.format("http://product.storefront.example/payments/tracking/%s",
                purchase.tracking.getTracking());
        final Intent web = WebViewActivity.getStartedIntent(this,
                getString(R.string.print_label_web_view), url, null, "print-label");
        startActivity(web);
    }

    /**
     * Sends the same properties as sendTrackingEvent, logged under the copy event instead.
     */
    private void sendClipboardCopyEvent(final Purchase purchase)
    {
        mEventProperties.clear();

        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
        mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
        mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
        mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));

        final int fee = (purchase.sellerFee != null ? purchase.sellerFee.intValue() : purchase.globalFee);

        mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(false));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(true));

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_TRACKING_CODE_COPY, mEventProperties);
    }

    /**
     * Only the print-label button is registered to this listener, in onCreate. Other ids fall
     * through with no action.
     */
    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.button_print_label:
                final Bundle bundle = getIntent().getExtras();
                final Purchase purchase = (Purchase) bundle.getSerializable("purchase");

                downloadLabel(purchase);
                break;
        }
    }

    /**
     * Logs the print-label event, posts the in-progress notification, then starts a new
     * DownloadTask. The notification manager and builder are stored in fields before the task
     * starts because onProgressUpdate and onPostExecute reuse them.
     */
    private void downloadLabel(final Purchase purchase)
    {
        mEventProperties.clear();

        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
        mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
        mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
        mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));

        final int fee = (purchase.sellerFee != null ? purchase.sellerFee.intValue() : purchase.globalFee);

        mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(false));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(true));

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_PRINT_LABEL, mEventProperties);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = new NotificationCompat.Builder(this);

        mNotificationBuilder.setContentTitle("Etiqueta de envio no Storefront")
                .setContentText("Baixando a etiqueta, aguarde...");

        mNotificationBuilder.setSmallIcon(R.drawable.ic_obmeza_launcher);

        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

        mDownloadTask = new DownloadTask(this);
        // The first parameter is the download URL. The second is the purchase id, which
        // doInBackground also uses as the PDF file name.
        mDownloadTask.execute(String.format("http://labels-dev.storefront.example/v3/labels?type=etiqueta&purchaseId=%s",
                purchase.purchaseId), purchase.purchaseId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Acts only when the activity is truly finishing, not on rotation or backgrounding. The
        // product image request is cancelled and the task loses its activity reference, so later
        // callbacks skip UI work. A task that has left PENDING is also cancelled with
        // interruption, and AsyncTask then skips onPostExecute.
        if (isFinishing())
        {
            Picasso.with(this).cancelRequest(mProductImage);

            if (mDownloadTask != null)
            {
                mDownloadTask.removeContext();
                if (mDownloadTask.isStarted())
                    mDownloadTask.cancel(true);
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; the only link is mActivity, which
     * removeContext clears. The work runs in doInBackground on a background thread, and results
     * come back through onProgressUpdate and onPostExecute on the main thread.
     */
    private static final class DownloadTask extends AsyncTask<String, Integer, String>
    {
        private SellerPrintLabel mActivity;

        private DownloadTask(final SellerPrintLabel activity)
        {
            this.mActivity = activity;
        }

        private boolean isStarted()
        {
            // True once execute has been called, whether the task is still running or has
            // finished.
            return getStatus() != AsyncTask.Status.PENDING;
        }

        /**
         * Maps a name to a .pdf file directly under external storage. It returns null when the
         * name is null, when the canonical paths cannot be resolved, or when the result falls
         * outside that directory. With base /sdcard, name 42 gives /sdcard/42.pdf, which starts
         * with /sdcard/ and is returned; name ../42 resolves to /42.pdf and gives null.
         */
        private static File labelFile(final String name)
        {
            if (name == null)
                return null;

            final File base = Environment.getExternalStorageDirectory();
            final File file = new File(base, name + ".pdf");

            try
            {
                final String basePath = base.getCanonicalPath();
                final String filePath = file.getCanonicalPath();
                // The separator is appended so that a sibling such as /sdcard2 does not pass as
                // inside /sdcard.
                final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return filePath.startsWith(prefix) ? file : null;
            } catch (final IOException e)
            {
                return null;
            }
        }

        private boolean isRunning()
        {
            return getStatus() == AsyncTask.Status.RUNNING;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread right after execute, while mActivity is still set.
            mActivity.showLoadingDialog();
        }

        @Override
        protected void onPostExecute(final String generatedFilename)
        {
            // mActivity is null after removeContext, and then nothing is shown. A null filename,
            // from a failed download, yields no file, so only the progress notification is
            // cancelled and the dialog dismissed.
            if(mActivity != null)
            {
                mActivity.mNotificationManager.cancel(NOTIFICATION_ID);

                final File file = labelFile(generatedFilename);
                if (file != null)
                {
                    final Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    // The view intent points at the saved PDF as application/pdf. Tapping the
                    // notification fires it, and auto-cancel removes the notification.
                    final PendingIntent pIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);

                    final Notification noti = new NotificationCompat.Builder(mActivity)
                            .setContentTitle("Etiqueta Baixada!")
                            .setContentText("clique para abrir")
                            .setSmallIcon(R.drawable.ic_obmeza_launcher)
                            .setContentIntent(pIntent).build();

                    noti.flags |= Notification.FLAG_AUTO_CANCEL;
                    final NotificationManager notificationManager = (NotificationManager)
                            mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(0, noti);
                }

                mActivity.dismissLoadingDialog();
            }
        }

        @Override
        protected void onProgressUpdate(final Integer... progress)
        {
            if(mActivity != null)
            {
                // Updates the same notification with a bar from 0 to 100. At 100 the notification
                // is removed at once, before onPostExecute posts the finished one.
                mActivity.mNotificationBuilder.setProgress(100, progress[0], false);
                mActivity.mNotificationManager.notify(NOTIFICATION_ID, mActivity.mNotificationBuilder.build());

                if (progress[0] == 100)
                {
                    mActivity.mNotificationManager.cancel(NOTIFICATION_ID);
                }
            }

            super.onProgressUpdate(progress);
        }

        @Override
        protected String doInBackground(final String... params)
        {
            int count;
            InputStream input = null;
            OutputStream output = null;

            try
            {
                final URL url = new URL(params[0]);
                final File file = labelFile(params[1]);
                if (file == null)
                    throw new IOException("Invalid label file name: " + params[1]);
                output = new BufferedOutputStream(new FileOutputStream(file));

                final URLConnection conn = url.openConnection();
                input = conn.getInputStream();

                // The content length is -1 when the server gives no length, and then no progress
                // is published.
                final int fileLength = conn.getContentLength();
                final byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1)
                {
                    // total is a long, so total * 100 does not overflow on large files. Example:
                    // 512 of 2048 bytes gives 25.
                    total += count;
                    output.write(data, 0, count);
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                }

            } catch (final Exception e)
            {
                // Any failure, including a bad file name or URL, logs the trace and returns null,
                // which onPostExecute treats as no file.
                e.printStackTrace();
                return null;
            } finally
            {
                //close the input/output stream
                try
                {
                    // Closing happens on both success and failure. The output is buffered, so
                    // closing it also flushes the last bytes to the file.
                    if (input != null)
                        input.close();

                    if (output != null)
                        output.close();

                } catch (final Exception ignored)
                {
                    // do nothing
                }
            }

            // On success the purchase id is returned, and onPostExecute rebuilds the same file
            // path from it.
            return params[1];
        }

        /**
         * Removes the reference to the activity.
         */
        public void removeContext()
        {
            mActivity = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Pairs with onStart, which shows the dialog again if the task is still running.
        dismissLoadingDialog();
    }

    private void showLoadingDialog()
    {
        if (mLoadingDialog != null)
            mLoadingDialog.show();
    }

    private void dismissLoadingDialog()
    {
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
    }
}
