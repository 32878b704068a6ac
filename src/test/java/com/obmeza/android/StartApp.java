/*
 * Drives the app from its launcher activity under Robolectric and saves a PNG of each screen
 * reached. start prepares the device: it blocks binding to the advertising-id service, grants the
 * location permission and sets a last known network location. It then launches the app twice.
 * follow builds each activity and idles the main looper. It saves the screen and then every
 * further page of the first ViewPager found. Next it takes the next started activity from the
 * shadow application, for at most six screens per launch. save numbers files through the shared
 * shot counter, so file names keep the capture order across both launches.
 */
package com.obmeza.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the launcher activity of the manifest as Android would,
 * follows each screen it opens and saves a PNG of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Relative to the working directory of the test run.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Counts captures across both launches; save increments it before formatting, so the first
     * file is numbered 01.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        // This device has no Google Play services: binding to its advertising-id service fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The device is in São Paulo (Android's LocationManager): the "POR PERTO" tab lists around it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-23.5505);
        here.setLongitude(-46.6333);
        // The shadow of this manager keeps the provider state and last location that the app reads
        // back.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Launched twice: the first launch shows the tutorial, a later one the listing.
        for (int launch = 0; launch < 2; launch++) {
            follow(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        }
    }

    private void follow(Intent next) throws Exception {
        // Ends when no further activity was started, or after six screens, so a screen that keeps
        // opening another cannot loop forever.
        for (int screens = 0; next != null && screens < 6; screens++) {
            // The intent's component must name an Activity subclass, or asSubclass throws
            // ClassCastException.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity from creation through to resumed and visible, as a real
            // launch would.
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            idle();
            save(activity, type.getSimpleName());
            // Only the first ViewPager found depth-first is paged. Page 0 was already saved as the
            // screen itself, so the loop starts at index 1 and names its files from page2.
            ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
            for (int page = 1; pager != null && pager.getAdapter() != null && page < pager.getAdapter().getCount(); page++) {
                // false skips the scroll animation, so the idle below only has to settle the new
                // page.
                pager.setCurrentItem(page, false);
                idle();
                save(activity, type.getSimpleName() + "-page" + (page + 1));
            }
            // Pops the oldest intent started since the previous call, or null, which ends the
            // loop.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /**
     * Three seconds of looper time lets delayed posts and short animations run before a capture.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Depth-first search, children in index order: the root itself if it matches, null if no view
     * does.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.isLayoutRequested()) {
            // A screen that finishes while it is created is never laid out by the host: lay it out as shown.
            android.util.DisplayMetrics display = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, display.widthPixels, display.heightPixels);
        }
        // A view that was never laid out has zero size; max(1, …) keeps createBitmap from getting
        // a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, a third capture named X-page2 is written as 03-X-page2.png.
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screen: " + file);
    }
}
