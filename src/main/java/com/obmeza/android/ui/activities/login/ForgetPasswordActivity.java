/*
 * Asks for a password reset e-mail for the typed address and reports the outcome in a dialog. The
 * Send button and the keyboard's send or done action both call attemptPasswordReset. It checks the
 * field and the connection, disables the button and shows the loading dialog, then calls Parse in
 * the background. The reply comes through a weak reference to onPasswordResetRequested, which
 * enables the button again and shows a success or error dialog.
 */
package com.obmeza.android.ui.activities.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.utils.ConnectionDetector;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

/**
 * Asks Parse to send the user an e-mail with a link for a new password. Opened by the e-mail login
 * (request code 536); it ends with RESULT_OK once the e-mail was sent.
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    private EditText etEmail;
    private TextView btnSend;
    private DialogLoading loadingDialog;
    /**
     * The last message dialog shown, kept so that onDestroy can close it.
     */
    private AlertDialog messageDialog;
    private ConnectionDetector connectionDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back_pink);
            actionBar.setTitle("esqueci minha senha");
        }

        connectionDetector = new ConnectionDetector(getApplicationContext());
        loadingDialog = new DialogLoading(this, R.style.MyDialogLoader);

        etEmail = (EditText) findViewById(R.id.forget_password_email);
        btnSend = (TextView) findViewById(R.id.btn_forget_password_send);

        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only these two keyboard actions start the request; returning false leaves any
                // other action to the default handling.
                if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_ACTION_DONE) {
                    attemptPasswordReset();
                    return true;
                }
                return false;
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPasswordReset();
            }
        });
    }

    private void attemptPasswordReset() {
        // The error from an earlier attempt is cleared before checking again.
        etEmail.setError(null);
        // Spaces around the text are dropped and the letters lowercased with Locale.ROOT, so the
        // result doesn't depend on the device's language.
        final String email = etEmail.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            etEmail.requestFocus();
            return;
        }
        // A non-empty text must also match Patterns.EMAIL_ADDRESS before any request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.login_error_invalid_email));
            etEmail.requestFocus();
            return;
        }
        // Offline, no request is made and the user sees the no-internet dialog.
        if (!connectionDetector.isConnectingToInternet()) {
            showMessageDialog(getString(R.string.login_manual_dialog_no_internet_title),
                    getString(R.string.login_manual_dialog_no_internet_message), false);
            return;
        }

        // Disabled so a second tap can't send a second request; onPasswordResetRequested enables
        // it again.
        btnSend.setEnabled(false);
        loadingDialog.show();
        // The pending request holds only a weak reference, so it doesn't keep a closed screen
        // alive; if the activity is gone, the result is dropped.
        final WeakReference<ForgetPasswordActivity> activityReference = new WeakReference<ForgetPasswordActivity>(this);
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                final ForgetPasswordActivity activity = activityReference.get();
                if (activity != null) {
                    activity.onPasswordResetRequested(email, e);
                }
            }
        });
    }

    private void onPasswordResetRequested(String email, ParseException e) {
        // A screen already finishing ignores the reply.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        btnSend.setEnabled(true);
        if (e == null) {
            showMessageDialog("E-mail enviado",
                    "Enviamos para " + email + " um link para você criar uma nova senha.", true);
            return;
        }
        Timber.e(e, "Password reset failed (code %d)", e.getCode());
        final String message;
        // An unknown e-mail gets its own message and a failed connection reuses the offline text.
        // Any other error code gets the general retry message.
        if (e.getCode() == ParseException.EMAIL_NOT_FOUND) {
            message = "Não encontramos nenhuma conta com este e-mail.";
        } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
            message = getString(R.string.login_manual_dialog_no_internet_message);
        } else {
            message = "Não foi possível enviar o e-mail agora. Tente de novo mais tarde.";
        }
        showMessageDialog(getString(R.string.login_manual_dialog_error_title), message, false);
    }

    /**
     * After a success the OK button ends the screen with RESULT_OK.
     */
    private void showMessageDialog(String title, String message, final boolean finishOnOk) {
        if (isFinishing()) {
            return;
        }
        // The success dialog can't be dismissed with Back, so its OK button, which sets RESULT_OK
        // and finishes, is the only way out. Error dialogs can be cancelled and leave the screen
        // open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!finishOnOk)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnOk) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
        // Only error dialogs carry the fail icon.
        if (!finishOnOk) {
            builder.setIcon(R.drawable.fail);
        }
        messageDialog = builder.create();
        messageDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are closed before the activity is destroyed, so their windows aren't
        // leaked.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        super.onDestroy();
    }
}
