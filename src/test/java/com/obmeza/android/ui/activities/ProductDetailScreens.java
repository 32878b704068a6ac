package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;

import com.obmeza.android.R;
import com.obmeza.android.utils.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Screen check of the product detail (run as StartApp is, with the servers up): a visitor's and
 * the owner's detail of a product opened from the home grid, and one without photos, saved as
 * PNGs in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductDetailScreens {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void saveDetailScreens() throws Exception {
        SCREENS.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
        ProductDetailFixture fixture = new ProductDetailFixture();
        String seller = fixture.seller("Ana Souza", 4);
        String product = fixture.product(seller, "Bicicleta aro 29", 1250, true, 0xffcc3344, 0xff33aa66);
        fixture.vote(product, true);
        fixture.vote(product, true);
        fixture.vote(product, false);

        ProductActivity2 visitor = fixture.openFromHome(product);
        save(visitor, "detail-visitor");
        visitor.findViewById(R.id.tablerow_product_location).performClick();
        ((AppBarLayout) visitor.findViewById(R.id.appbar_layout)).setExpanded(false, false);
        NestedScrollView scroll = find(visitor.getWindow().getDecorView(), NestedScrollView.class);
        scroll.scrollTo(0, 10000);
        save(visitor, "detail-visitor-bottom");

        ParseUser.logIn(fixture.sellerUsername, "segredo");
        save(fixture.openFromHome(product), "detail-owner");
        ParseUser.logOut();
        Utils.enableAndSaveAutomaticUser();

        String bare = fixture.product(seller, "Cadeira sem foto", 80, false);
        save(fixture.openFromHome(bare), "detail-no-photo");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(Activity activity, String name) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screen: " + file);
    }
}
