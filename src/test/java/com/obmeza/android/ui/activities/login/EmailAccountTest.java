/*
 * Drives the e-mail account screens under Robolectric against a live Parse backend, checking both
 * what each screen shows and what Parse holds afterwards. Each test starts from NewDevice.start()
 * and, when it needs an existing account, makes one first with createUser, which EmailRulesTest
 * also reuses. Input is typed straight into the real views and submitted by clicking. Results that
 * arrive later are awaited through MainLooperWait.until with a condition, and its boolean is
 * asserted. Checks then read the activity's finish state and result code, the current ParseUser,
 * and queries on the user class.
 */
package com.obmeza.android.ui.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.R;
import com.obmeza.android.ui.activities.HomeTest;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.UserSettingsActivity;
import com.obmeza.android.utils.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs against the running servers (parse-server on 127.0.0.1:1337): sign up, log in,
 * forgotten password and log out by e-mail, through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

    /**
     * Used both by createUser and for typing into the forms, so the right log-in try matches the
     * stored account.
     */
    private static final String PASSWORD = "segredo123";

    /**
     * Runs before every test, so each screen opens on the state NewDevice.start() sets up; the
     * log-in test relies on the current user being anonymous before its right try.
     */
    @Before
    public void setUp() {
        NewDevice.start();
    }

    static String uniqueEmail(String prefix) {
        return prefix + System.nanoTime() + "@example.com";
    }

    /**
     * A registered e-mail user made directly on Parse (as SignUpTask does: the e-mail is also the
     * username); logged out again unless stayLoggedIn.
     */
    static ParseUser createUser(String username, String password, boolean stayLoggedIn) throws Exception {
        final ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setEmail(username);
        user.setPassword(password);
        user.put("username_public", "Conta de Teste");
        // signUp() blocks until the server has stored the account and makes it the current user.
        user.signUp();
        // Logging out and then calling Utils.enableAndSaveAutomaticUser puts the device back on an
        // anonymous current user before the screen under test is opened.
        if (!stayLoggedIn) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
        return user;
    }

    /**
     * Sets the text directly on the EditText, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpByEmailCreatesTheParseUserAndLogsIn() throws Exception {
        final String email = uniqueEmail("cadastro");
        final SignInManualActivity activity = Robolectric.buildActivity(SignInManualActivity.class).setup().get();

        // The avatar: the camera option of the picture dialog, answered by the camera app.
        activity.findViewById(R.id.viewSwitcher).performClick();
        // Item 0 of the picture dialog is the camera option, as the ACTION_IMAGE_CAPTURE check on
        // the started intent confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Intent cameraRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraRequest.getAction());
        // A camera thumbnail comes back as a Bitmap under the "data" extra; a 120x90 bitmap gives
        // the screen an avatar, whose upload the last assertion checks on the server.
        final Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(cameraRequest, Activity.RESULT_OK, picture);

        type(activity, R.id.signin_full_name_form, "Maria Teste");
        type(activity, R.id.signin_email_form, email);
        type(activity, R.id.signin_password_form, PASSWORD);
        activity.findViewById(R.id.btnCreateAccount).performClick();

        // The sign-up request completes later, so the test waits for the screen to finish instead
        // of checking at once.
        assertTrue("the sign-up screen did not finish", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        final ParseUser current = ParseUser.getCurrentUser();
        assertEquals(email, current.getEmail());
        // Not linked to anonymous means the current user is the registered account, not the
        // automatic user.
        assertFalse(ParseAnonymousUtils.isLinked(current));

        // Queried on the server by username, which holds the e-mail; exactly one row shows no
        // duplicate account was made.
        final List<ParseUser> found = ParseUser.getQuery().whereEqualTo("username", email).find();
        assertEquals(1, found.size());
        assertEquals(current.getObjectId(), found.get(0).getObjectId());
        assertEquals("Maria Teste", found.get(0).getString("username_public"));
        assertNotNull("the avatar was not stored", found.get(0).getParseFile("avatar"));
    }

    @Test
    public void logInByEmailRejectsAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        final String email = uniqueEmail("login");
        createUser(email, PASSWORD, false);
        final LoginManualActivity activity = Robolectric.buildActivity(LoginManualActivity.class).setup().get();

        type(activity, R.id.signin_email_form, email);
        // A wrong password first: the screen must show the error toast, stay open and leave the
        // device on the anonymous user.
        type(activity, R.id.signin_password_form, "errada99");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        assertTrue("no error was shown", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        }));
        assertEquals("Usuário ou senha incorretos", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));

        // Same screen and e-mail, now the right password, so a failed try must not block a retry.
        type(activity, R.id.signin_password_form, PASSWORD);
        activity.findViewById(R.id.btnCreateAccount).performClick();
        assertTrue("the login screen did not finish", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }

    @Test
    public void forgottenPasswordAsksParseToSendTheResetMail() throws Exception {
        final String email = uniqueEmail("senha");
        // The account is made first so the e-mail is registered when the reset is requested.
        createUser(email, PASSWORD, false);
        final ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();

        type(activity, R.id.forget_password_email, email);
        activity.findViewById(R.id.btn_forget_password_send).performClick();
        assertTrue("no answer was shown", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        }));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("E-mail enviado", shadowOf(dialog).getTitle().toString());

        // The mail stand-in of the server records the mail it was asked to send.
        final File mails = new File("target/mails.jsonl");
        assertTrue("no mail to " + email + " in " + mails, MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the whole file on each poll and looks for the JSON pair "to":"<email>";
                // the unique address keeps mails from other tests or runs from matching.
                return mails.exists() && new String(Files.readAllBytes(mails.toPath()), StandardCharsets.UTF_8)
                        .contains("\"to\":\"" + email + "\"");
            }
        }));

        // The positive button of the result dialog must finish the screen with RESULT_OK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("OK did not end the screen", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void logOutFromTheSettingsLeavesTheAutomaticAnonymousUser() throws Exception {
        // stayLoggedIn true keeps the new account as current user, so the settings screen opens
        // for a registered user.
        final ParseUser user = createUser(uniqueEmail("sair"), PASSWORD, true);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // The home below the settings shows the user in its drawer.
        final ActivityController<ProductListingActivity> home = Robolectric.buildActivity(ProductListingActivity.class).setup();
        assertEquals("Conta de Teste", drawerHeader(home.get()));
        final UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        assertFalse("the settings closed for a registered user", activity.isFinishing());

        activity.findViewById(R.id.settings_logout).performClick();
        // The log-out asks for confirmation in a dialog; its positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the settings did not close after the log-out", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));

        final ParseUser current = ParseUser.getCurrentUser();
        assertNotNull(current);
        assertTrue(ParseAnonymousUtils.isLinked(current));
        // A different objectId shows the anonymous user is a new one, not the old account.
        assertNotEquals(user.getObjectId(), current.getObjectId());
        final Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductListingActivity.class.getName(), back.getComponent().getClassName());
        // That home is reused: its drawer asks to log in again.
        home.newIntent(back);
        assertEquals("Entre ou cadastre-se", drawerHeader(home.get()));
    }

    /**
     * Reads the username text of drawer row 0, found through HomeTest.drawerRow.
     */
    private static String drawerHeader(ProductListingActivity home) {
        return ((TextView) HomeTest.drawerRow(home, 0).findViewById(R.id.user_username)).getText().toString();
    }
}
