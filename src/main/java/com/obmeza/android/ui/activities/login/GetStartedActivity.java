package com.obmeza.android.ui.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.obmeza.android.R;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;

/**
 * Login or sign-up chooser, opened for a result (request code 537) with the "login_type" extra
 * naming what the user wanted to do. It leads to the e-mail login, the e-mail sign-up or the
 * Facebook login; whichever succeeds, this screen ends with RESULT_OK and the intent of
 * ResultIntentBuilder (see DrawableBasePublic). Going back ends it with RESULT_CANCELED.
 */
public class GetStartedActivity extends DrawableBasePublic implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back_pink);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        findViewById(R.id.btn_get_started_facebook).setOnClickListener(this);
        findViewById(R.id.btn_get_started_login).setOnClickListener(this);
        findViewById(R.id.btn_get_started_signup).setOnClickListener(this);

        if (savedInstanceState == null) {
            trackerHelper.trackEvent(this, TrackingEvent.LOGIN_SCREEN, TrackingEventParamKey.LOGIN_TYPE,
                    getLoginType(), null);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_get_started_facebook) {
            onFacebookLoginRequested();
        } else if (id == R.id.btn_get_started_login) {
            createLoginIntent(new Intent(this, LoginManualActivity.class));
        } else if (id == R.id.btn_get_started_signup) {
            createLoginIntent(new Intent(this, SignInManualActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
