package com.obmeza.android.ui.activities.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookActivity;
import com.facebook.internal.WebDialog;
import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.R;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook login through the real Facebook SDK, which cannot reach Facebook here: the SDK's own
 * login screen fails, its result goes back to the app's screen, which shows its error and keeps the
 * anonymous user.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Before
    public void setUp() {
        // INTERNET is granted at install on a device (the manifest asks for it); Robolectric grants
        // nothing itself, and the SDK's web login checks it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        NewDevice.start();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void facebookLoginWithoutFacebookShowsTheErrorAndStaysAnonymous() throws Exception {
        final String anonymousId = ParseUser.getCurrentUser().getObjectId();
        final GetStartedActivity screen = Robolectric.buildActivity(GetStartedActivity.class).setup().get();

        screen.findViewById(R.id.btn_get_started_facebook).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue("the SDK started no screen", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivityForResult() != null;
            }
        }));
        final ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());

        // The SDK's screen, started for a result by the app's screen. Without the Facebook app it
        // falls back to its web login dialog.
        final ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, request.intent);
        shadowOf(controller.get()).setCallingActivity(screen.getComponentName());
        final FacebookActivity facebook = controller.setup().get();
        assertTrue("the SDK's screen did nothing", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return facebook.isFinishing() || ShadowDialog.getLatestDialog() instanceof WebDialog;
            }
        }));
        WebDialog webDialog = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof WebDialog && dialog.isShowing()) {
                webDialog = (WebDialog) dialog;
            }
        }
        assertNotNull("no Facebook web login dialog", webDialog);
        final WebView webView = findWebView(webDialog.getWindow().getDecorView());
        final String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/dialog/oauth"));

        // Facebook's host is unknown here, so the page cannot load; the WebView reports that to
        // the SDK's client as it would on a device.
        final String host = Uri.parse(url).getHost();
        try {
            InetAddress.getByName(host);
            fail(host + " should not resolve here");
        } catch (UnknownHostException expected) {
            shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                    "net::ERR_NAME_NOT_RESOLVED", url);
        }
        assertTrue("the Facebook screen did not end", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return facebook.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());

        // Its result goes back to the app's screen.
        shadowOf(screen).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertTrue("no error was shown", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        }));
        assertEquals(screen.getString(R.string.login_facebook_error), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertFalse(screen.isFinishing());
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals(anonymousId, ParseUser.getCurrentUser().getObjectId());
    }
}
