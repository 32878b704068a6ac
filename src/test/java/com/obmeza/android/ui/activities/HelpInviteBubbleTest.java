/*
 * These Robolectric tests drive real activities against the servers for three features: the help
 * centre in WebViewActivity, the drawer's Facebook invite row, and the sell bubble. The help
 * centre is opened both from the drawer and from the sell form's help button. The Parse current
 * user is shared state: setUp resets it to the automatic anonymous user, and signUp replaces it
 * with a new account. Each test builds activities from the intents that earlier screens started,
 * which it reads from Robolectric shadows. Pages that the WebView would load are also fetched over
 * plain HTTP so their content can be checked.
 */
package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.obmeza.android.R;
import com.obmeza.android.services.SellFloatingBubbleService;
import com.obmeza.android.ui.activities.login.GetStartedActivity;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.widgets.SellButtonLayout;
import com.obmeza.android.utils.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help centre in WebViewActivity (from the drawer and from a screen's
 * help button), inviting Facebook friends from the drawer, and the sell bubble.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpInviteBubbleTest {

    /**
     * Base address of the help centre. The tests append article paths and a "?userId=" query that
     * carries the current user's object id.
     */
    private static final String HELP = "https://support.zendesk.example/hc/pt-br/";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Binds to this action fail in the test, so the ads identifier service never connects.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The reset runs only when a signed-up user was left over from an earlier test. Logging
        // out first lets the automatic anonymous user become the current user.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void helpFromTheDrawerAndTheSellFormShowsTheServedPagesKeepsOffNewRequestsAndTakesAFile() throws Exception {
        // Appending nanoTime makes the username new on every run, so the sign-up does not collide
        // with an account that already exists on the server.
        final String me = signUp("ajuda" + System.nanoTime()).getObjectId();
        ProductListingActivity home = Robolectric.buildActivity(ProductListingActivity.class).setup().get();
        // Row 8 of the drawer is the help row; for an anonymous or plain user the drawer has nine
        // rows, 0 to 8.
        drawerRow(home, 8).performClick();
        // The WebViewActivity is built from the intent that the drawer click started, so it
        // receives the same extras as on a device.
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView web = (WebView) help.findViewById(R.id.webview);
        assertEquals(HELP + "?userId=" + me, shadowOf(web).getLastLoadedUrl());
        assertEquals("Central de ajuda", help.getSupportActionBar().getTitle());
        // The URL the WebView loaded is fetched again here. The page must have the heading, an
        // article link that keeps the user id, and a file input.
        String start = get(shadowOf(web).getLastLoadedUrl());
        assertTrue(start, start.contains("<h1>Central de ajuda</h1>")
                && start.contains("/hc/pt-br/articles/115006678148?userId=" + me)
                && start.contains("<input type=\"file\""));

        // The page's links load in place, except the new-request link of this user.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HELP + "articles/115006678148?userId=" + me));
        // A true result means the client handles the URL itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HELP + "requests/new?userId=" + me));

        // The page's file input: the picker's choice goes back to the page.
        final Uri[][] chosen = new Uri[1][];
        // A true result means the chrome client keeps the callback and will answer it later. The
        // one-slot array lets the anonymous callback pass its value out to the test.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, new ImageChooserParams()));
        // The activity must have started the picker for a result; the intent comes from
        // ImageChooserParams.createIntent.
        ShadowActivity.IntentForResult pick = shadowOf(help).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Delivering RESULT_OK with the photo's Uri runs the activity's result handling, which
        // must pass exactly that one Uri to the page's callback.
        shadowOf(help).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        // The sell form's help button opens its article.
        ProductNewActivity form = Robolectric.buildActivity(ProductNewActivity.class).setup().get();
        form.findViewById(R.id.faq).performClick();
        // ButterKnife turns clicks back on (for every screen) in a post on the view: a frame lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebViewActivity article = Robolectric.buildActivity(WebViewActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl();
        // The sell form links to one specific article, and the user id is still appended to it.
        assertEquals(HELP + "articles/115006447807-Anunciando-e-habilitando-para-vender-online?userId=" + me, url);
        assertTrue(get(url).contains("<h1>Anunciando e habilitando para vender online</h1>"));
    }

    @Test
    public void inviteOpensFacebooksDialogForAFacebookUserAndIsNotOfferedToOthers() throws Exception {
        ProductListingActivity anonymous = Robolectric.buildActivity(ProductListingActivity.class).setup().get();
        // A user who is not linked to Facebook sees nine drawer rows, whether anonymous or
        // registered, so there is no invite row.
        assertEquals(9, drawerList(anonymous).getAdapter().getItemCount());
        ParseUser plain = signUp("semfacebook" + System.nanoTime());
        ProductListingActivity registered = Robolectric.buildActivity(ProductListingActivity.class).setup().get();
        assertEquals(9, drawerList(registered).getAdapter().getItemCount());

        // Someone who signed up with Facebook on another phone logs in here.
        String username = "facebook" + System.nanoTime();
        ParseUser user = signUp(username);
        // The link is made on the server, so only the fresh logIn below brings it into the current
        // user, which the next assert checks. The user object from signUp stays unlinked.
        FacebookLink.linkOnServer(user.getObjectId(), String.valueOf(System.nanoTime()));
        ParseUser.logOut();
        ParseUser.logIn(username, "senha-" + username);
        assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
        assertFalse(ParseFacebookUtils.isLinked(plain));

        ProductListingActivity home = Robolectric.buildActivity(ProductListingActivity.class).setup().get();
        // Row 9, the tenth row, appears only for the Facebook-linked user.
        View invite = drawerRow(home, 9);
        assertEquals("Convidar amigos do Facebook", ((TextView) invite.findViewById(R.id.user_menu_text)).getText().toString());
        invite.performClick();
        // The SDK's dialog screen (it cannot reach Facebook here, so it answers with its error).
        ShadowActivity.IntentForResult dialog = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(dialog);
        // Only the target screen is checked, because the dialog cannot complete here.
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
    }

    @Test
    public void theSellBubbleStaysOffAsTheCodeSetsItAndWhileShownHidesTheSellLabel() throws Exception {
        ActivityController<ProductListingActivity> controller = Robolectric.buildActivity(ProductListingActivity.class).setup();
        ProductListingActivity home = controller.get();
        // The pause/resume cycle and the drawer open/close run the listing's lifecycle and drawer
        // callbacks; with the flag off, none of them may start the bubble service.
        controller.pause().resume();
        home.onActivityDrawerWillOpen();
        home.onDrawerClosed();
        assertFalse(ProductListingActivity.ENABLE_BUBBLE);
        assertFalse(SellFloatingBubbleService.isInstanceCreated());
        // Every service intent started so far is drained, and the loop fails if any of them
        // targets the bubble service.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertFalse(SellFloatingBubbleService.class.getName().equals(started.getComponent().getClassName()));
        }

        // What the bubble does once started: the sell button's label gives way to it and returns.
        SellButtonLayout sell = new SellButtonLayout(home);
        sell.setTapHandler(home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(sell);
        // Idling lets the attach and any work posted by the view run before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(sell.isAttachedToWindow());
        View label = sell.findViewById(R.id.sell_tv_layout);
        assertEquals(View.VISIBLE, label.getVisibility());
        // Only onCreate runs here. The idle that follows lets the label be hidden before it is
        // checked.
        ServiceController<SellFloatingBubbleService> bubble = Robolectric.buildService(SellFloatingBubbleService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SellFloatingBubbleService.isInstanceCreated());
        assertEquals(View.GONE, label.getVisibility());
        // Destroying the service must bring the label back once the main looper has run.
        bubble.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SellFloatingBubbleService.isInstanceCreated());
        assertEquals(View.VISIBLE, label.getVisibility());
        // The current user is the automatic anonymous user, so a tap on sell asks them to log in
        // with the "posting" login type.
        sell.performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("posting", login.getStringExtra("login_type"));
    }

    // ---------------------------------------------------------------------------------------

    /** What the WebView hands over for an input type="file" accept="image/*". */
    private static final class ImageChooserParams extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    }

    /** Signs up and logs in a new user with that username (password "senha-" + username). */
    static ParseUser signUp(String username) throws Exception {
        // Logging out first means the new account, not the anonymous user, becomes the current
        // user after signUp. The password rule here must match the logIn call in the invite test.
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword("senha-" + username);
        user.setEmail(username + "@exemplo.com.br");
        user.put("username_public", "Pessoa " + username);
        user.signUp();
        return user;
    }

    /**
     * Idling and then laying out at a tall exact size of 600 by 4000 makes the RecyclerView bind
     * holders for the rows. Without a layout pass, findViewHolderForAdapterPosition has no holders
     * to return.
     */
    private static RecyclerView drawerList(ProductListingActivity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.fragment_drawer);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        return list;
    }

    private static View drawerRow(ProductListingActivity home, int position) {
        // A row that was not laid out fails here, with its position in the message.
        RecyclerView.ViewHolder holder = drawerList(home).findViewHolderForAdapterPosition(position);
        assertNotNull("drawer row " + position, holder);
        return holder.itemView;
    }

    /** The page as the WebView would fetch it. */
    private static String get(String url) throws Exception {
        // The status must be 200; the body is read in 4 KB chunks until read returns -1 and is
        // decoded as UTF-8. The finally block disconnects even when the status assert fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            assertEquals(200, connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
