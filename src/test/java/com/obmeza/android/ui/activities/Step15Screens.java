package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obmeza.android.R;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Screen check of step 15 (run as StartApp is, with the servers up): the drawer of a user linked
 * to Facebook with its invite row, the help centre opened from it and the sell form's help page,
 * saved as PNGs in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Step15Screens {

    @Test
    public void saveScreens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ShadowChoreographer.setPaused(true);
        String username = "facebook" + System.nanoTime();
        ParseUser user = HelpInviteBubbleTest.signUp(username);
        user.put("username_public", "Joana Lima");
        user.save();
        FacebookLink.linkOnServer(user.getObjectId(), String.valueOf(System.nanoTime()));
        ParseUser.logOut();
        ParseUser.logIn(username, "senha-" + username);

        ProductListingActivity home = Robolectric.buildActivity(ProductListingActivity.class).setup().get();
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        save(home, "step15-drawer-invite");
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.fragment_drawer);
        drawer.findViewHolderForAdapterPosition(8).itemView.performClick();
        save(Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get(),
                "step15-help-centre");

        ProductNewActivity form = Robolectric.buildActivity(ProductNewActivity.class).setup().get();
        form.findViewById(R.id.faq).performClick();
        // ButterKnife turns clicks back on (for every screen) in a post on the view: a frame lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent article = shadowOf(form).getNextStartedActivity();
        save(Robolectric.buildActivity(WebViewActivity.class, article).setup().get(), "step15-help-article");
    }

    private static void save(Activity activity, String name) throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics display = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
