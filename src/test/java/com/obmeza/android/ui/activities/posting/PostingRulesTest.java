/*
 * Checks, under Robolectric, the separate rules behind the product form. It covers how the price
 * field masks typed digits and switches online payment by the configured range, and how many
 * gallery photos the slot strip takes. It also covers the default fee preview, how the config
 * handler routes responses by request URL, how bitmaps are scaled and rotated, and how the image
 * adapter closes the gap a removed photo leaves. The screen tests start from readyForm, which
 * reuses PostingTest's static helpers. The bitmap and adapter tests build their objects directly.
 */
package com.obmeza.android.ui.activities.posting;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obmeza.android.R;
import com.obmeza.android.models.AmbatanaImage;
import com.obmeza.android.ui.adapters.NewProductImageAdapter;
import com.obmeza.android.utils.BitmapUtils;
import com.obmeza.android.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules posting rests on: price mask and range, photo limit, fee preview, config dispatch, bitmaps, removed photos. */
@RunWith(RobolectricTestRunner.class)
public class PostingRulesTest {

    /**
     * Runs before each test so that Robolectric refuses any bindService call for this service
     * action, and code that binds to it gets false back instead of a connection.
     */
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /**
     * Returns a new-product form for a freshly signed-up user once the online-payment group is
     * visible, which the tests take as the payments config having arrived; PostingTest.waitFor
     * fails the test after its timeout if it never shows.
     */
    private ProductNewActivity readyForm() throws Exception {
        PostingTest.signUp();
        final ProductNewActivity form = Robolectric.buildActivity(ProductNewActivity.class).setup().get();
        PostingTest.waitFor("the online-payment option", new Callable<Boolean>() {
            public Boolean call() {
                return form.mOnlinePaymentViewGroup.getVisibility() == View.VISIBLE;
            }
        });
        return form;
    }

    @Test
    public void priceIsMaskedAsWholeRealsAndOnlinePaymentFollowsTheRange() throws Exception {
        ProductNewActivity form = readyForm();
        // Typing 1 then 2 through the masked field gives whole reais with a fixed ,00 suffix, and
        // the caret is left at 2, just before the comma, so the next digit lands in the integer
        // part.
        PostingTest.typePrice(form, "12");
        assertEquals("12,00", form.etProductPrice.getText().toString());
        // the caret stays before the comma, and a digit after the suffix or a deleted zero is undone
        assertEquals(2, form.etProductPrice.getSelectionEnd());
        // Appending after the suffix, or removing its last zero (range 4 to 5), is undone by the
        // mask, so the text stays 12,00.
        form.etProductPrice.getText().append("5");
        assertEquals("12,00", form.etProductPrice.getText().toString());
        form.etProductPrice.getText().delete(4, 5);
        assertEquals("12,00", form.etProductPrice.getText().toString());
        // Deleting both integer digits empties the field instead of leaving ,00 behind.
        form.etProductPrice.getText().delete(0, 2);
        assertEquals("", form.etProductPrice.getText().toString());

        // Prices on each side of both edges of the 20 to 500 range from the config: 19 and 501 are
        // out, 20 and 500 are in, so both ends count as inside.
        int[] prices = {19, 20, 500, 501};
        boolean[] enabled = {false, true, true, false};
        for (int i = 0; i < prices.length; i++) {
            PostingTest.typePrice(form, String.valueOf(prices[i]));
            // a price in range asks for the fee, which keeps the checkbox locked until it is answered
            final ProductNewActivity f = form;
            PostingTest.waitFor("the fee request", new Callable<Boolean>() {
                public Boolean call() {
                    // The progress view stays visible while the fee request runs; asserting only
                    // after it hides avoids reading the checkbox while it is still locked.
                    return f.mProgress.getVisibility() != View.VISIBLE;
                }
            });
            String typed = "price " + prices[i] + " typed as " + form.etProductPrice.getText();
            // In range the disabled overlay is gone and the checkbox has been ticked on its own;
            // out of range both are reversed.
            assertEquals(typed, enabled[i], form.mOnlinePaymentDisabledView.getVisibility() == View.GONE);
            assertEquals(typed, enabled[i], form.mOnlinePaymentCheckBox.isChecked());
        }
    }

    @Test
    public void theGalleryFillsTheFivePhotoSlotsAndNoMoreAreOffered() throws Exception {
        ProductNewActivity form = readyForm();
        PostingTest.tapSlot(form, 0);
        PostingTest.chooseInDialog(1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData picked = null;
        // Builds MAX_NUM_IMAGES + 1 PNG files, each in its own solid colour, into one ClipData:
        // the first item creates it and the rest are added.
        for (int i = 0; i <= Constants.MAX_NUM_IMAGES; i++) {  // one more than the picker lets through
            ClipData.Item item = new ClipData.Item(PostingTest.pngInCache(form, "g" + i, 0xff000000 + i * 0x111111));
            if (picked == null) {
                picked = new ClipData("fotos", new String[]{"image/png"}, item);
            } else {
                picked.addItem(item);
            }
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, result);
        // Waits until exactly MAX_NUM_IMAGES slots hold a photo, so the extra picked item must
        // have been dropped.
        PostingTest.waitForPhotos(form, Constants.MAX_NUM_IMAGES);
        RecyclerView strip = (RecyclerView) form.findViewById(R.id.rc_image_stripe);
        // The strip has exactly MAX_NUM_IMAGES items, all set, so no free slot is offered once the
        // limit is reached.
        assertEquals(Constants.MAX_NUM_IMAGES, strip.getAdapter().getItemCount());
        for (int i = 0; i < Constants.MAX_NUM_IMAGES; i++) {
            assertEquals(NewProductImageAdapter.TYPE_SET, strip.getAdapter().getItemViewType(i));
        }
    }

    @Test
    public void theFeePreviewUsesTheServersProfitOrFifteenPercentWithoutIt() throws Exception {
        ProductNewActivity form = readyForm();
        PostingTest.typePrice(form, "200");
        // Without a server profit the default is the price less 15 %: 200 × 0.85 = 170.
        assertEquals(170.0, form.getDefaultSellerProfitValue(), 0.001);
        form.showSellerProfitValue(form.getDefaultSellerProfitValue());
        String text = form.mFeeMessageText.getText().toString();
        assertTrue(text, text.startsWith("Você receberá R$") && text.contains("170,00"));
    }

    @Test
    public void configResponsesAreDispatchedByTheirUrl() throws Exception {
        ProductNewActivity form = readyForm();
        PostConfigResponseHandler handler = new PostConfigResponseHandler();
        handler.registerCallback(form);
        String payments = "https://api.shop-app.example/v1/api/config/payments";
        // The payments endpoint is registered with its full query string, so a response is matched
        // on the exact request URL; the fee endpoint is registered under its own URL.
        handler.addEndpoint(payments, payments + "?userId=abc");
        String fee = "https://api.shop-app.example/v1/api/product/fee";
        handler.addEndpoint(fee, fee);

        // a URL that was never registered is ignored
        handler.setRequestURI(new URI("https://api.shop-app.example/v1/api/config/payments?userId=other"));
        handler.onSuccess(200, null, "{\"globalMinPrice\":1,\"globalMaxPrice\":2}".getBytes(StandardCharsets.UTF_8));
        // The form's minimum is still the 20 from the config readyForm waited for, so the response
        // for the other userId was dropped.
        assertEquals(20, form.mOnlinePaymentMinPrice);

        // the price range, with the seller's own maximum over the global one
        handler.setRequestURI(new URI(payments + "?userId=abc"));
        handler.onSuccess(200, null, "{\"globalMinPrice\":30,\"globalMaxPrice\":900,\"userMaxPrice\":1200}".getBytes(StandardCharsets.UTF_8));
        assertEquals(30, form.mOnlinePaymentMinPrice);
        // userMaxPrice 1200 replaces globalMaxPrice 900, and the range text is rebuilt from 30 and
        // 1200.
        assertEquals(1200, form.mOnlinePaymentMaxPrice);
        assertEquals("Pagamento online disponível para produtos de R$ 30 a R$ 1200.", form.mPriceRangeText.getText().toString());

        // the fee locks the form while it runs and its profit is shown
        PostingTest.typePrice(form, "100");
        assertTrue(form.mOnlinePaymentCheckBox.isChecked());
        handler.setRequestURI(new URI(fee));
        // onStart on the fee URL marks the profit request as running and disables submit;
        // onSuccess shows sellerProfit 42.5 as 42,50, and onFinish clears the flag and enables
        // submit again.
        handler.onStart();
        assertTrue(handler.isProfitRequestInProgress());
        assertFalse(form.mSubmitButton.isEnabled());
        handler.onSuccess(200, null, "{\"sellerProfit\":42.5}".getBytes(StandardCharsets.UTF_8));
        handler.onFinish();
        assertFalse(handler.isProfitRequestInProgress());
        assertTrue(form.mSubmitButton.isEnabled());
        assertTrue(form.mFeeMessageText.getText().toString().contains("42,50"));
    }

    @Test
    public void bitmapsAreScaledToTheirLongestSideAndTurnedUprightFromExif() throws Exception {
        Bitmap wide = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        // The longest side is brought to 1280 and the other side is scaled by the same factor:
        // 2000 × 1000 becomes 1280 × 640 (factor 0.64).
        Bitmap scaled = BitmapUtils.createScaledBitmap(wide, 1280);
        assertEquals(1280, scaled.getWidth());
        assertEquals(640, scaled.getHeight());
        Bitmap small = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A bitmap whose longest side, 300, is already within 1280 comes back as the same
        // instance, and null gives null.
        assertSame(small, BitmapUtils.createScaledBitmap(small, 1280));
        assertNull(BitmapUtils.createScaledBitmap(null, 1280));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exif" + System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // Writes a 3000 × 1500 JPEG, then tags it with a 90-degree EXIF orientation through
        // saveAttributes.
        Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Scaling first gives 1280 × 640, then the 90-degree turn swaps the sides to 640 × 1280.
        Bitmap upright = BitmapUtils.createScaledAndRotatedBitmap(photo.getAbsolutePath(), 1280);
        assertEquals(640, upright.getWidth());
        assertEquals(1280, upright.getHeight());
        // createRotatedBitmap reads the orientation from the file at the path and applies it to
        // the bitmap it is given, so 40 × 20 turns into 20 × 40.
        Bitmap turned = BitmapUtils.createRotatedBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), photo.getAbsolutePath());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }

    @Test
    public void aRemovedPhotoLeavesTheOthersInOrderAndAFreeSlotAtTheEnd() {
        List<AmbatanaImage> slots = new ArrayList<AmbatanaImage>();
        for (int i = 0; i < Constants.MAX_NUM_IMAGES; i++) {
            // The first three slots hold photos with a file URL; slots from index 3 on are empty
            // images built from their index alone.
            slots.add(i < 3 ? new AmbatanaImage(i, "http://127.0.0.1:1337/parse/files/obmeza/f" + i + ".jpg", true,
                    "http://127.0.0.1:1337/parse/files/obmeza/f" + i + ".jpg") : new AmbatanaImage(i));
        }
        NewProductImageAdapter adapter = new NewProductImageAdapter(slots);
        AmbatanaImage first = slots.get(0);
        AmbatanaImage second = slots.get(1);
        AmbatanaImage third = slots.get(2);

        adapter.removeItem(second);

        // The adapter keeps its slot count after the removal, moves the third photo up next to the
        // first, and appends a slot with no path at the end.
        assertEquals(Constants.MAX_NUM_IMAGES, adapter.getItemCount());
        assertEquals(Arrays.asList(first, third), adapter.getImagesToUpload());
        assertEquals(2, adapter.getNumberOfAddedImages());
        assertNull(adapter.getItem(Constants.MAX_NUM_IMAGES - 1).getPath());
        // With two photos left, position 2 is the first free slot and so takes the ready type.
        assertEquals(NewProductImageAdapter.TYPE_READY, adapter.getItemViewType(2));
    }
}
