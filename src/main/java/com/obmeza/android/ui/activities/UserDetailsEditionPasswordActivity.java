/*
 * A screen for changing the current user's password: a menu action checks two text fields and, if
 * they pass, saves the new password to the Parse user in the background. onCreate binds the
 * fields, checkForm reads them, and the save callback reports the outcome and closes the screen
 * only on success.
 */
package com.obmeza.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.obmeza.android.R;

public class UserDetailsEditionPasswordActivity extends DrawableBase {

  EditText etPassword;
  EditText etPasswordConfirm;

  /**
   * The fields are looked up only when enabled is false. The toolbar setup runs in either case.
   */
  @Override protected void onCreate(Bundle savedInstanceState, boolean enabled) {
    if (!enabled) {
      showBackIconAndHideDrawerButton(R.drawable.ic_back_black);
      getUIElements();
    }

    try {
      toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
      toolbar.setNavigationIcon(R.mipmap.ic_back_pink);

      getSupportActionBar().setDisplayShowTitleEnabled(true);
      getSupportActionBar().setTitle("trocar senha");
    } catch (Exception e) {
    }
  }

  @Override protected void setContentView() {
    setContentView(R.layout.activity_user_details_edition_password);
  }

  private void getUIElements() {
    etPassword = (EditText) findViewById(R.id.etPassword);
    etPasswordConfirm = (EditText) findViewById(R.id.etPasswordConfirm);
  }

  /**
   * All three checks always run, so one input can trigger several toasts. With "ab" in both
   * fields, the first two checks pass and the trimmed length is 2, which is under 4, so only the
   * length toast shows.
   */
  private void checkForm() {
    boolean valid = true;

    String password = etPassword.getText().toString();
    String password_repeat = etPasswordConfirm.getText().toString();

    if (password.equals("") || password_repeat.equals("")) {
      valid = false;
      Toast.makeText(this, getString(R.string.user_profile_error_password_empty),
          Toast.LENGTH_LONG).show();
    }

    if (!password.equals(password_repeat)) {
      valid = false;
      Toast.makeText(this, getString(R.string.user_profile_error_password_mismatch),
          Toast.LENGTH_LONG).show();
    }

    // Spaces are trimmed only for this count. The untrimmed text is the password that gets saved.
    if (password.trim().length() < 4) {
      valid = false;
      Toast.makeText(this, getString(R.string.login_error_invalid_password, 4), Toast.LENGTH_LONG)
          .show();
    }

    if (valid) {
      currentUser.setPassword(password);
      // The flag is reset in the same save as the new password.
      currentUser.put("processed", false);
      currentUser.saveInBackground(new SaveCallback() {
        // Runs for success and failure alike: on failure the error shows and the screen stays
        // open.
        @Override public void done(ParseException e) {
          if (e != null) {
            Toast.makeText(UserDetailsEditionPasswordActivity.this, e.getMessage(),
                Toast.LENGTH_LONG).show();
            return;
          }
          Toast.makeText(UserDetailsEditionPasswordActivity.this,
              getString(R.string.user_profile_password_changed), Toast.LENGTH_LONG).show();

          UserDetailsEditionPasswordActivity.this.finish();
        }
      });
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.user_details_edition_password, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    // Validation starts only from the validate item. The super call still runs afterwards,
    // including for that item.
    if (item.getItemId() == R.id.validate) checkForm();

    return super.onOptionsItemSelected(item);
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onPause() {
    super.onPause();
  }
}
