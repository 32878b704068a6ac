/*
 * Checks that the sign-up, log-in and forgotten-password screens turn down bad input on the field
 * itself and start no request. That no request was started is shown by no dialog appearing, an
 * enabled button, an unfinished screen, an anonymous current user and, for sign-up, no matching
 * account on the server. These rejections are settled by idling the main looper once after each
 * click. The last test instead logs in to a real account made with EmailAccountTest.createUser and
 * awaits the retry with MainLooperWait.until.
 */
package com.obmeza.android.ui.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.R;
import com.obmeza.android.persistance.AppPreference;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the e-mail screens: empty or invalid e-mails and short passwords are turned down
 * on the screen, before any request; and the login's second try with a capitalised e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailRulesTest {

    /**
     * Every test starts on the device state NewDevice.start() sets up, which the anonymous-user
     * checks rely on.
     */
    @Before
    public void setUp() {
        NewDevice.start();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Fills all three sign-up fields and submits, then idles the main looper so everything the
     * click posted has run before the test reads the field errors.
     */
    private static void signUpWith(SignInManualActivity activity, String email, String password) {
        field(activity, R.id.signin_full_name_form).setText("Maria Teste");
        field(activity, R.id.signin_email_form).setText(email);
        field(activity, R.id.signin_password_form).setText(password);
        activity.findViewById(R.id.btnCreateAccount).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void signUpTurnsDownEmptyOrInvalidEmailsAndShortPasswordsBeforeAnyRequest() throws Exception {
        final SignInManualActivity activity = Robolectric.buildActivity(SignInManualActivity.class).setup().get();
        // An avatar is set first, as in the full sign-up test, so the form differs from that valid
        // one only in the fields under test.
        activity.findViewById(R.id.viewSwitcher).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Intent cameraRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(cameraRequest, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // Drops the picture dialog from Robolectric's record, so the later getLatestDialog() null
        // check only sees dialogs opened by the submits.
        ShadowDialog.reset();

        // Passes the format check; it is used for the short-password case and for the final server
        // count.
        final String email = EmailAccountTest.uniqueEmail("regra");
        signUpWith(activity, "", "segredo123");
        assertEquals("Campo obrigatório", field(activity, R.id.signin_email_form).getError().toString());
        signUpWith(activity, "maria@", "segredo123");
        assertEquals("E-mail inválido", field(activity, R.id.signin_email_form).getError().toString());
        // With a valid e-mail the earlier error on that field must be gone, so errors are set
        // again on each submit rather than kept.
        signUpWith(activity, email, "abc");
        assertNull(field(activity, R.id.signin_email_form).getError());
        assertEquals("A senha deve ter pelo menos 4 caracteres",
                field(activity, R.id.signin_password_form).getError().toString());

        // No sign-up started: no progress dialog, the button is usable again, nobody signed up.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.btnCreateAccount).isEnabled());
        assertFalse(activity.isFinishing());
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        // Zero accounts with that username on the server confirms no sign-up request went out.
        assertEquals(0, ParseUser.getQuery().whereEqualTo("username", email).count());
    }

    @Test
    public void logInTurnsDownAnEmptyEmailAndAShortPasswordBeforeAnyRequest() {
        final LoginManualActivity activity = Robolectric.buildActivity(LoginManualActivity.class).setup().get();
        // E-mail left empty and a three-letter password, so one click must put an error on both
        // fields.
        field(activity, R.id.signin_password_form).setText("abc");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Campo obrigatório", field(activity, R.id.signin_email_form).getError().toString());
        assertEquals("A senha deve ter pelo menos 4 caracteres",
                field(activity, R.id.signin_password_form).getError().toString());
        // The login shows its loading dialog as soon as it asks Parse: none was shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }

    @Test
    public void forgottenPasswordTurnsDownAnInvalidEmailBeforeAnyRequest() {
        final ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        // No @ sign, so the format check fails before any request.
        field(activity, R.id.forget_password_email).setText("maria.example.com");
        activity.findViewById(R.id.btn_forget_password_send).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("E-mail inválido", field(activity, R.id.forget_password_email).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.btn_forget_password_send).isEnabled());
    }

    @Test
    public void logInRetriesWithTheFirstLetterCapitalised() throws Exception {
        // An account stored with a capital first letter (username and e-mail); the screen sends the
        // e-mail lower-cased, so only the second try finds it.
        final String username = EmailAccountTest.uniqueEmail("Maiuscula");
        // The unique address starts with a capital letter and is stored as both username and
        // e-mail.
        EmailAccountTest.createUser(username, "segredo123", false);
        final LoginManualActivity activity = Robolectric.buildActivity(LoginManualActivity.class).setup().get();

        field(activity, R.id.signin_email_form).setText(username);
        field(activity, R.id.signin_password_form).setText("segredo123");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        assertTrue("the login screen did not finish", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored username keeps its capital, showing the account reached is the one created.
        assertEquals(username, ParseUser.getCurrentUser().getUsername());
        // Only the capitalised retry records the user of the installation.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), new AppPreference(activity).getUserInstallation());
    }
}
