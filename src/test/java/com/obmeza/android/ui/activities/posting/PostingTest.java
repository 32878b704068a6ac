/*
 * Drives whole posting flows end to end under Robolectric against a Parse backend. The flows are:
 * creating a product from the home sell button, posting when the location must come from the
 * IP-location lookup, editing from the product detail, editing a product deleted meanwhile,
 * deleting from the form's menu, and the form's messages for invalid input. Each test signs up a
 * fresh user, builds the screens, and fires clicks, touches and activity results as a user would.
 * It then runs the upload service by hand from the intent the form started and checks the saved
 * Parse object. The static helpers at the end are shared with PostingRulesTest; waitFor alternates
 * main-looper time with real sleeps so that main-thread work and background threads can both
 * progress.
 */
package com.obmeza.android.ui.activities.posting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.Products;
import com.obmeza.android.services.ProductCreationService;
import com.obmeza.android.services.ProductEditionService;
import com.obmeza.android.tracking.Background;
import com.obmeza.android.ui.activities.ProductActivity2;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static com.obmeza.android.ui.activities.pagamentos.SellingTest.serverLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting, editing and deleting a product through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /**
     * Robolectric's application, taken fresh in setUp before each test and used for services,
     * notifications and the package manager.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As in PostingRulesTest, bindService for this action is refused in every test.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    // ---- post from the home screen's sell button, with a camera photo and a gallery photo

    @Test
    public void postAProductFromTheSellButtonWithCameraAndGalleryPhotos() throws Exception {
        // A new seller and a saved GPS location; the later check on gpscoords expects this
        // latitude.
        ParseUser seller = signUp();
        saveLocation(-23.55, -46.63);

        ProductListingActivity home = Robolectric.buildActivity(ProductListingActivity.class).setup().get();
        // The sell button only starts the form; the test then builds that activity itself from the
        // started intent, since Robolectric does not launch it.
        home.findViewById(R.id.action_post).performClick();
        Intent sell = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductNewActivity.class.getName(), sell.getComponent().getClassName());

        final ProductNewActivity form = Robolectric.buildActivity(ProductNewActivity.class, sell).setup().get();
        waitFor("the online-payment option", new Callable<Boolean>() {
            public Boolean call() {
                return form.mOnlinePaymentViewGroup.getVisibility() == View.VISIBLE;
            }
        });
        // The range text comes from the payments config the form loaded, 20 to 500 here.
        assertEquals("Pagamento online disponível para produtos de R$ 20 a R$ 500.", form.mPriceRangeText.getText().toString());

        // camera into the first slot
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp());
        // Slot 0 opens the photo dialog, where item 0 starts the camera; the capture intent has an
        // app to resolve to because of cameraApp above.
        tapSlot(form, 0);
        chooseInDialog(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result Intent is empty, so the picture is written beforehand into the form's
        // tempImageFile.
        writePng(form.tempImageFile, 800, 600, 0xff3366cc);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitForPhotos(form, 1);

        // gallery (Laevatein) into the second slot
        tapSlot(form, 1);
        chooseInDialog(1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery answers with a single URI in the data field, not ClipData.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pngInCache(form, "galeria", 0xff22aa44)));
        waitForPhotos(form, 2);

        String title = "Bicicleta aro 26 " + System.nanoTime();
        ((EditText) form.findViewById(R.id.new_product_title)).setText(title);
        ((EditText) form.findViewById(R.id.new_product_description)).setText("Pouco usada, pneus novos");
        ((Spinner) form.findViewById(R.id.spinner_category)).setSelection(1);
        // 150 is inside the 20 to 500 range, so online payment is ticked and the fee preview then
        // shows the server's profit.
        typePrice(form, "150");
        assertEquals("150,00", form.etProductPrice.getText().toString());
        assertTrue(form.mOnlinePaymentCheckBox.isChecked());
        waitFor("the fee preview", new Callable<Boolean>() {
            public Boolean call() {
                return form.mFeeMessageText.getVisibility() == View.VISIBLE;
            }
        });
        // 150 less the 15 % of the server's fee rule
        assertTrue(form.mFeeMessageText.getText().toString(), form.mFeeMessageText.getText().toString().contains("127,50"));

        // Submit only starts ProductCreationService; the test runs it by hand with that intent and
        // waits for the success screen started from the form.
        form.mSubmitButton.performClick();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(ProductCreationService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(ProductCreationService.class, upload).create().startCommand(0, 1);
        Intent success = waitForStarted(form, PostSuccessActivity.class);

        // The success screen's extras carry the new object id, the title, the first image URL on
        // the Parse file server and the online-payment flag.
        String productId = success.getStringExtra("product-id");
        assertEquals(title, success.getStringExtra("product-name"));
        assertTrue(success.getStringExtra("product-image-url").startsWith("http://127.0.0.1:1337/parse/files/"));
        assertEquals(Boolean.TRUE, success.getExtras().get("online-payment"));

        // Reads the saved product back: status 1, the seller as user_id, one Parse file per photo
        // in image_0 and image_1, and the saved latitude.
        ParseObject product = ParseQuery.getQuery("Products").get(productId);
        assertEquals(title, product.getString("name"));
        assertEquals(150.0, product.getDouble("price"), 0.001);
        assertEquals(1, product.getInt("status"));
        assertEquals(seller.getObjectId(), product.getString("user_id"));
        assertNotNull(product.getParseFile("image_0"));
        assertNotNull(product.getParseFile("image_1"));
        assertEquals(-23.55, product.getParseGeoPoint("gpscoords").getLatitude(), 0.001);
        // in the seller's products
        assertEquals(1, ParseQuery.getQuery("Products").whereEqualTo("user_id", seller.getObjectId()).count());
    }

    // ---- no location yet, the IP-location service gives one

    @Test
    public void withoutALocationTheIpLocationServiceGivesOne() throws Exception {
        ParseUser seller = signUp();
        // Zeroes the shared location with no source, so the form has no position and must ask the
        // IP-location service before uploading.
        CurrentUserLocation.getInstance().updateLocationData(0, 0, null);

        final ProductNewActivity form = Robolectric.buildActivity(ProductNewActivity.class).setup().get();
        fillForm(form, "Cadeira de escritório " + System.nanoTime(), "200");
        form.mSubmitButton.performClick();
        final Intent[] upload = new Intent[1];
        // Polls for the upload intent, which comes after the IP lookup rather than on the click.
        waitFor("the upload after the IP lookup", new Callable<Boolean>() {
            public Boolean call() {
                upload[0] = shadowOf(app).getNextStartedService();
                return upload[0] != null;
            }
        });
        // The lookup's city, country code and zip code were saved on the seller; fetch reloads
        // them from Parse.
        seller.fetch();
        assertEquals("São Paulo", seller.getString("city"));
        assertEquals("BR", seller.getString("country_code"));
        assertEquals("01310-100", seller.getString("zipcode"));

        Robolectric.buildService(ProductCreationService.class, upload[0]).create().startCommand(0, 1);
        Intent success = waitForStarted(form, PostSuccessActivity.class);
        ParseObject product = ParseQuery.getQuery("Products").get(success.getStringExtra("product-id"));
        ParseGeoPoint point = product.getParseGeoPoint("gpscoords");
        // The product carries the lookup's coordinates and city, not the zero position set above.
        assertEquals(-23.5614, point.getLatitude(), 0.001);
        assertEquals(-46.6559, point.getLongitude(), 0.001);
        assertEquals("São Paulo", product.getString("city"));
    }

    @Test
    public void anIpLocationArrivingAfterTheSubmitStillPostsTheProduct() throws Exception {
        signUp();
        CurrentUserLocation.getInstance().updateLocationData(0, 0, null);

        ActivityController<ProductNewActivity> controller = Robolectric.buildActivity(ProductNewActivity.class).setup();
        final ProductNewActivity form = controller.get();
        String title = "Estante de livros " + System.nanoTime();
        fillForm(form, title, "120");
        // the IP lookup is held back while two seconds pass on the screen
        final List<Runnable> lookup = new ArrayList<Runnable>();
        // Replaces the AsyncTask executor with one that only records commands, so the IP lookup
        // cannot run while two seconds of main-looper time pass after the click.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                lookup.add(command);
            }
        });
        form.mSubmitButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The default executor is restored before the held commands run, so later tasks are not
        // captured too.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // If the form finished itself during the wait, it is taken through pause, stop and destroy
        // as the system would, so the lookup lands after the screen is gone.
        if (form.isFinishing()) {
            // the system closes a finished screen
            controller.pause().stop().destroy();
        }
        assertFalse(lookup.isEmpty());
        for (Runnable command : lookup) {
            // Each held command runs on its own real thread; the sleeps in waitFor let them
            // finish.
            new Thread(command).start();
        }

        final Intent[] upload = new Intent[1];
        waitFor("the upload after the IP lookup", new Callable<Boolean>() {
            public Boolean call() {
                upload[0] = shadowOf(app).getNextStartedService();
                return upload[0] != null;
            }
        });
        Robolectric.buildService(ProductCreationService.class, upload[0]).create().startCommand(0, 1);
        Intent success = waitForStarted(form, PostSuccessActivity.class);
        // The product still reaches Parse with the title typed before the wait.
        assertEquals(title, ParseQuery.getQuery("Products").get(success.getStringExtra("product-id")).getString("name"));
    }

    // ---- edit from the product detail

    @Test
    public void editAProductFromItsDetail() throws Exception {
        ParseUser seller = signUp();
        saveLocation(-23.55, -46.63);
        // Three photos are saved up front; the URLs of image_0 and image_2 are kept to check the
        // reorder after the edit.
        ParseObject product = productWithPhotos(seller, "Mesa de jantar", 3);
        String firstBefore = product.getParseFile("image_0").getUrl();
        String thirdBefore = product.getParseFile("image_2").getUrl();

        ActivityController<ProductNewActivity> controller = editFromItsDetail(seller, product, 3);
        final ProductNewActivity form = controller.get();
        // The saved price 300.0 is shown through the mask as 300,00.
        assertEquals("300,00", form.etProductPrice.getText().toString());

        // remove the second photo, then add one from the gallery in the free slot
        tapSlot(form, 1);
        // On a filled slot, item 2 of the dialog removes the photo, leaving two; the free slot
        // then sits at position 2 and takes a gallery photo.
        chooseInDialog(2);
        waitForPhotos(form, 2);
        tapSlot(form, 2);
        chooseInDialog(1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pngInCache(form, "mesa", 0xffaa2222)));
        waitForPhotos(form, 3);

        form.etProductTitle.setText("Mesa de jantar com 6 cadeiras");
        form.spCategory.setSelection(1);
        typePrice(form, "450");
        form.mSubmitButton.performClick();
        // An edit starts ProductEditionService instead of the creation service, and the success
        // screen gets the existing object id.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(ProductEditionService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(ProductEditionService.class, upload).create().startCommand(0, 1);
        Intent success = waitForStarted(form, PostSuccessActivity.class);
        assertEquals(product.getObjectId(), success.getStringExtra("product-id"));

        product.fetch();
        assertEquals("Mesa de jantar com 6 cadeiras", product.getString("name"));
        assertEquals(450.0, product.getDouble("price"), 0.001);
        // Saving an edit leaves verified false.
        assertFalse(product.getBoolean("verified"));
        ParseFile first = product.getParseFile("image_0");
        ParseFile second = product.getParseFile("image_1");
        ParseFile third = product.getParseFile("image_2");
        assertNotNull(first);
        assertNotNull(second);
        assertNotNull(third);
        // Three distinct files in image_0 to image_2 and nothing in image_3: the old second photo
        // was dropped and the new one appended.
        assertNull(product.get("image_3"));
        assertEquals(3, distinct(first.getUrl(), second.getUrl(), third.getUrl()));
        // the first photo stays, the third moved up into the removed one's place
        assertEquals(firstBefore, first.getUrl());
        assertEquals(thirdBefore, second.getUrl());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The edition service's notification reports the product as published, and waitFor polls
        // the server log until the product's sync call is answered with 200.
        Notification done = shadowOf(notifications).getNotification(ProductEditionService.NOTIFICATION_ID);
        assertEquals("Seu produto foi publicado!", shadowOf(done).getContentText());
        waitFor("the sync call", serverLogged("GET http://api.marketplace.example/v1/api/sincronizedb.json?product_id="
                + product.getObjectId() + " -> 200"));
        // The system closes the finished form; open, it would still take the posting data that
        // later forms announce on the bus and answer them with its own dialog.
        controller.pause().stop().destroy();
    }

    @Test
    public void editingAProductDeletedMeanwhileSavesNoOther() throws Exception {
        ParseUser seller = signUp();
        saveLocation(-23.55, -46.63);
        ParseObject product = productWithPhotos(seller, "Mesa de jantar", 2);

        ActivityController<ProductNewActivity> controller = editFromItsDetail(seller, product, 2);
        final ProductNewActivity form = controller.get();

        String title = "Mesa de jantar com 6 cadeiras " + System.nanoTime();
        form.etProductTitle.setText(title);
        form.spCategory.setSelection(1);
        // Lets pending main-thread work settle before submitting.
        idle();
        form.mSubmitButton.performClick();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(ProductEditionService.class.getName(), upload.getComponent().getClassName());
        // the product is removed on the server before the edit reaches it
        ParseMaster.request("DELETE", "/classes/Products/" + product.getObjectId(), null);
        Background.run(ProductEditionService.class, upload);

        // No object has the new title, so the edit created no new product when its target was
        // gone, and the notification shows the failure string.
        assertEquals(0, ParseMaster.find("Products", new JSONObject().put("name", title)).length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification(ProductEditionService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.product_creation_failed_notification), shadowOf(done).getContentText());
        idle();
        // Drains every activity the form started and fails on any success screen.
        for (Intent next = shadowOf(form).getNextStartedActivity(); next != null; next = shadowOf(form).getNextStartedActivity()) {
            assertFalse(next.getComponent() != null && PostSuccessActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        // closed, as in editAProductFromItsDetail
        controller.pause().stop().destroy();
    }

    // ---- delete

    @Test
    public void deleteAProductFromItsMenu() throws Exception {
        ParseUser seller = signUp();
        final ParseObject product = productWithPhotos(seller, "Sofá 3 lugares", 1);
        // Opens the form directly in edit mode with the product id, skipping the detail screen.
        Intent edit = new Intent(app, ProductNewActivity.class)
                .putExtra("product_to_edit_id", product.getObjectId())
                .putExtra(ProductNewActivity.EXTRAS.IS_EDITION, true);
        ActivityController<ProductNewActivity> controller = Robolectric.buildActivity(ProductNewActivity.class, edit).setup();
        ProductNewActivity form = controller.get();

        idle();
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) form.findViewById(R.id.toolbar_actionbar);
        // The delete entry is the toolbar menu item with id 0; performIdentifierAction triggers it
        // as a tap would.
        MenuItem delete = toolbar.getMenu().findItem(0);
        assertEquals("Excluir Produto", delete.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(0, 0);
        assertEquals("Seu produto será excluído!", ShadowToast.getTextOfLatestToast());
        // The delete is saved as status 11, polled by fetching the object again; the form finishes
        // after that.
        waitFor("status 11", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                product.fetch();
                return product.getInt("status") == 11;
            }
        });
        waitFor("the form to close once the delete is saved", new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        // processed stays false and the seller has no status-1 product left.
        assertFalse(product.getBoolean("processed"));
        assertEquals(0, ParseQuery.getQuery("Products").whereEqualTo("user_id", seller.getObjectId())
                .whereEqualTo("status", 1).count());
        // closed, as in editAProductFromItsDetail
        controller.pause().stop().destroy();
    }

    // ---- invalid input

    @Test
    public void invalidInputShowsTheScreensMessages() throws Exception {
        signUp();
        final ProductNewActivity form = Robolectric.buildActivity(ProductNewActivity.class).setup().get();
        waitFor("the online-payment option", new Callable<Boolean>() {
            public Boolean call() {
                return form.mOnlinePaymentViewGroup.getVisibility() == View.VISIBLE;
            }
        });

        // Submitting the empty form shows one dialog listing all four missing fields, and no
        // service is started.
        form.mSubmitButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faltam informações", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Adicione pelo menos uma foto"));
        assertTrue(message, message.contains("Escreva um título"));
        assertTrue(message, message.contains("Informe um preço válido"));
        assertTrue(message, message.contains("Escolha uma categoria"));
        assertNull(shadowOf(app).getNextStartedService());

        // a price below the configured range leaves online payment off and says why
        typePrice(form, "15");
        // Below the range the overlay covers the checkbox, which is disabled; a tap on the overlay
        // shows the range in a toast.
        assertEquals(View.VISIBLE, form.mOnlinePaymentDisabledView.getVisibility());
        assertFalse(form.mOnlinePaymentCheckBox.isEnabled());
        form.mOnlinePaymentDisabledView.performClick();
        assertEquals("Pagamento online disponível para produtos de R$ 20 a R$ 500.", ShadowToast.getTextOfLatestToast());
        // 501 is out of range as well, while 500, the upper edge, clears the overlay and ticks the
        // checkbox.
        typePrice(form, "501");
        assertEquals(View.VISIBLE, form.mOnlinePaymentDisabledView.getVisibility());
        typePrice(form, "500");
        assertEquals(View.GONE, form.mOnlinePaymentDisabledView.getVisibility());
        assertTrue(form.mOnlinePaymentCheckBox.isChecked());
    }

    // ---- helpers

    static ParseUser signUp() throws Exception {
        // System.nanoTime makes the username, password and e-mail unique for each call; signUp
        // also leaves the new user as the current Parse user.
        ParseUser user = new ParseUser();
        String name = "posting" + System.nanoTime();
        user.setUsername(name);
        user.setPassword("senha-" + name);
        user.setEmail(name + "@example.com");
        user.signUp();
        return user;
    }

    /**
     * Sets the shared location from GPS and persists it with the preferences address cache, where
     * the form can read it back.
     */
    private void saveLocation(double latitude, double longitude) {
        CurrentUserLocation location = CurrentUserLocation.getInstance();
        location.updateLocationData(latitude, longitude, "gps");
        new PrefsAddressCache(app, new AddressMapper()).saveLocation(location);
    }

    /**
     * A bare activity for the capture intent, so the shadow package manager has something to
     * resolve ACTION_IMAGE_CAPTURE to.
     */
    private static ResolveInfo cameraApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "com.android.camera.Camera";
        return info;
    }

    /**
     * Fills every required field: one gallery photo in slot 0, the title, a fixed description, the
     * category at index 1 and the price typed through the mask.
     */
    static void fillForm(ProductNewActivity form, String title, String price) throws Exception {
        final ProductNewActivity f = form;
        f.findViewById(R.id.new_product_title);
        tapSlot(f, 0);
        chooseInDialog(1);
        Intent gallery = shadowOf(f).getNextStartedActivityForResult().intent;
        shadowOf(f).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pngInCache(f, "foto", 0xff8844aa)));
        waitForPhotos(f, 1);
        f.etProductTitle.setText(title);
        f.etProductDescription.setText("Em bom estado");
        f.spCategory.setSelection(1);
        typePrice(f, price);
    }

    /** Clears the price with its clear button and types the digits one by one, as on the keyboard. */
    static void typePrice(ProductNewActivity form, String digits) {
        form.mClearTextButton.performClick();
        for (int i = 0; i < digits.length(); i++) {
            // The caret can be -1 with no selection, so it is clamped to 0; each digit replaces
            // the current selection at the caret as a keystroke would, and the mask reformats
            // after every character.
            int at = Math.max(0, form.etProductPrice.getSelectionStart());
            form.etProductPrice.getText().replace(at, Math.max(at, form.etProductPrice.getSelectionEnd()), digits.substring(i, i + 1));
        }
        // Runs the main-thread work the typing posted before returning.
        idle();
    }

    /** Taps the photo slot at position as a finger would. */
    static void tapSlot(ProductNewActivity form, int position) {
        idle();
        RecyclerView strip = (RecyclerView) form.findViewById(R.id.rc_image_stripe);
        // The strip has no window in a unit test, so it is measured and laid out at 1000 × 200
        // here; without a layout, findViewByPosition would find no child.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 200);
        View slot = strip.getLayoutManager().findViewByPosition(position);
        assertNotNull("slot " + position, slot);
        // Touches the slot's centre with a DOWN and an UP event 10 ms apart, so the strip's touch
        // handling sees a tap.
        float x = slot.getLeft() + slot.getWidth() / 2f;
        float y = slot.getTop() + slot.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Clicks item in the newest alert dialog through its list; the tests use 0 for the camera, 1
     * for the gallery and 2 to remove a filled slot's photo.
     */
    static void chooseInDialog(int item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    static Uri pngInCache(Context context, String name, int color) throws IOException {
        // A 640 × 480 PNG of one colour in the cache dir, with a nanoTime suffix keeping names
        // apart, returned as a file URI.
        File file = new File(context.getCacheDir(), name + System.nanoTime() + ".png");
        writePng(file, 640, 480, color);
        return Uri.fromFile(file);
    }

    static void writePng(File file, int width, int height, int color) throws IOException {
        // Creates missing parent dirs; the stream is closed in finally even if compress throws.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** The seller's edit button on the product's detail opens the form; returned with its data and photos in. */
    private ActivityController<ProductNewActivity> editFromItsDetail(ParseUser seller, final ParseObject product, int photos) throws Exception {
        // Opens the detail for the seller's product, taps action_submit and builds the form from
        // the intent started for result.
        ProductActivity2 detail = Robolectric.buildActivity(ProductActivity2.class,
                ProductActivity2.getStartIntent(app, productFor(seller, product), "test")).setup().get();
        detail.findViewById(R.id.action_submit).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ProductNewActivity.class.getName(), edit.getComponent().getClassName());
        ActivityController<ProductNewActivity> controller = Robolectric.buildActivity(ProductNewActivity.class, edit).setup();
        final ProductNewActivity form = controller.get();
        // The form loads the product after setup, so this waits for its title to match the stored
        // name and then for the photos.
        waitFor("the product's data", new Callable<Boolean>() {
            public Boolean call() {
                return product.getString("name").equals(form.etProductTitle.getText().toString());
            }
        });
        waitForPhotos(form, photos);
        return controller;
    }

    /**
     * Polls until the number of slots with view type 2 equals count exactly; more set slots than
     * expected keep it waiting until the timeout.
     */
    static void waitForPhotos(final ProductNewActivity form, final int count) throws Exception {
        waitFor(count + " photos", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView strip = (RecyclerView) form.findViewById(R.id.rc_image_stripe);
                int set = 0;
                for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
                    if (strip.getAdapter().getItemViewType(i) == 2) {
                        set++;
                    }
                }
                return set == count;
            }
        });
    }

    private Intent waitForStarted(final Activity from, final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Drains all started activities on each round and keeps the last one of the wanted
                // class, so earlier unrelated starts are skipped.
                while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** A product of the seller with count photos, as the older posting flow leaves it in Parse. */
    private static ParseObject productWithPhotos(ParseUser seller, String name, int count) throws Exception {
        // Price 300.0, status 1 and processed false are the values the edit and delete tests check
        // against.
        ParseObject product = new ParseObject("Products");
        product.put("name", name);
        product.put("name_dirify", name);
        product.put("description", "Madeira maciça");
        product.put("category_id", 1);
        product.put("price", 300.0);
        product.put("currency", "BRL");
        product.put("status", 1);
        product.put("processed", false);
        product.put("user", seller);
        product.put("user_id", seller.getObjectId());
        product.put("language_code", "pt");
        product.put("gpscoords", new ParseGeoPoint(-23.55, -46.63));
        // Each photo is a 64 × 48 PNG in its own colour, saved as a ParseFile before it goes into
        // image_i; the product is then saved once.
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff000000 | (i * 0x402010 + 0x203040));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            ParseFile file = new ParseFile("foto" + i + ".png", bytes.toByteArray());
            file.save();
            product.put("image_" + i, file);
        }
        product.save();
        return product;
    }

    private static Products productFor(ParseUser seller, ParseObject product) {
        // A list item for the detail screen with the product's id, name, price 300 and first image
        // URL; the seller's id is set as its user id.
        Products item = new Products(product.getObjectId(), product.getString("name"), null, "300", "BRL",
                product.getCreatedAt(), product.getParseFile("image_0").getUrl(), null, 1, "km", 64, 48, "R$ 300");
        item.setUserId(seller.getObjectId());
        return item;
    }

    /**
     * Counts distinct strings: three different URLs give 3, and a repeat lowers the count.
     */
    private static int distinct(String... values) {
        java.util.Set<String> set = new java.util.HashSet<String>(java.util.Arrays.asList(values));
        return set.size();
    }

    /**
     * Runs every task due now on the main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls condition for up to 20 seconds of wall time; each round advances the main looper 100
     * ms, then sleeps 100 ms so background threads can move. Exceptions from the condition
     * propagate, and a timeout throws AssertionError naming what.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
