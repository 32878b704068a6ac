/*
 * Runs a net-promoter survey screen. On first creation it asks the backend whether this user
 * should answer, fetches reason options if the launching Intent lacks them, then shows a score
 * fragment, a reason fragment for the score's profile, and finally a thanks or error panel. The
 * activity's own Intent holds the shared state: the reason-option map, the submitted NpsScore and
 * a pending-show flag are written into it so later callbacks and a recreated activity can read
 * them. Server replies come through onHttpResponse by request id, while score and reason
 * submissions are sent without waiting for a reply.
 */
package com.obmeza.android.ui.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.NpsScore;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.fragments.NpsReasonFragment;
import com.obmeza.android.ui.fragments.NpsScoreFragment;

import java.util.EnumMap;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both fragments' callbacks and the JSON response callback, so every step of the survey
 * reports back to this activity.
 */
public class NpsActivity extends AppCompatActivity implements NpsScoreFragment.ScoreCallback,
        NpsReasonFragment.ReasonCallback, HttpRequestManager.HttpJsonResponseCallback {

    public static final String TAG = NpsActivity.class.getSimpleName();
    /**
     * Keys for intent extras and the saved-state bundle; the reason-option map uses the literal
     * key "reason-options" instead of a constant here.
     */
    private static final String EXTRA_ID = "nps-id", EXTRA_DATE = "nps-date",
            EXTRA_PROFILE = "nps-profile", EXTRA_USER_ID = "user-id",
            ARG_NPS_SCORE = NpsScore.class.getSimpleName(), ARG_SHOW_SCORE_VIEW = "show-score-view",
            STATE_SHOW_THANKS_MSG = "show-thanks-message";
    /**
     * Timeout handed to every AsyncHttpClient through setTimeout, in milliseconds, so 8000 means
     * eight seconds.
     */
    private static final int HTTP_TIMEOUT = 8000;
    /**
     * onStart asks this shared manager whether a request started earlier is still in flight, and
     * onPause unregisters callbacks from it.
     */
    private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();
    /**
     * Reused by every tracking method; each one clears it first so properties from an earlier
     * event never reach the next one.
     */
    private final EnumMap<TrackingEventParamKey, String> mEventProperties =
            new EnumMap<>(TrackingEventParamKey.class);
    private DialogLoading mLoadingDialog;
    /**
     * mCompleted is true once the thanks panel is due and survives recreation through the saved
     * bundle. mStateSaved is true from onSaveInstanceState until the next onResumeFragments; while
     * it is set, fragment commits are postponed because committing after state is saved throws.
     */
    private boolean mCompleted, mStateSaved;

    /**
     * Options are packed only when all three arrays are non-null; if any is missing no map is
     * stored and onNpsCheckResponse fetches the options from the server instead.
     */
    public static Intent getStartIntent(Context context, @NonNull String npsId,
                                        @NonNull String npsDate, @NonNull String npsProfile,
                                        String userId, @Nullable String[] detractorOptions,
                                        @Nullable String[] neutroOptions,
                                        @Nullable String[] promoterOptions) {
        Intent startIntent = new Intent(context, NpsActivity.class);
        startIntent.putExtra(EXTRA_ID, npsId);
        startIntent.putExtra(EXTRA_DATE, npsDate);
        startIntent.putExtra(EXTRA_PROFILE, npsProfile);
        startIntent.putExtra(EXTRA_USER_ID, userId);
        if (detractorOptions != null && neutroOptions != null && promoterOptions != null) {
            // A HashMap is Serializable, so the map can travel as an extra and is read back with
            // getSerializableExtra in onScoreSubmit.
            HashMap<String, String[]> hash = new HashMap<>();
            hash.put("detractor", detractorOptions);
            hash.put("passive", neutroOptions);
            hash.put("promoter", promoterOptions);
            startIntent.putExtra("reason-options", hash);
        }
        return startIntent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nps);
        ButterKnife.inject(this);
        // The push click is tracked before any UI setup, so it is recorded even if the layout or
        // the network check later fails.
        sendPushEvent();
        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_action_bar_nps);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        mLoadingDialog.setCancelable(false);
        // Only a fresh start queries the backend, so a recreated activity never sends the check a
        // second time.
        if (savedInstanceState == null) {
            requestNpsConfig();
        } else {
            mCompleted = savedInstanceState.getBoolean(STATE_SHOW_THANKS_MSG);
            // The FragmentManager restores fragments on its own, but the message panel is a plain
            // inflated view, so it has to be rebuilt when neither fragment is present. A finished
            // survey gets the thanks panel, a pending score view is shown, and anything else gets
            // the error panel, unless a request is still running: onStart takes over its reply.
            if (!isShowingScoreView() && !isShowingReasonView()) {
                if (mCompleted) {
                    showMessageView(R.drawable.img_nps_thanks, getString(R.string.thank_you),
                            getString(R.string.nps_thanks_msg));
                } else if (getIntent().getBooleanExtra(ARG_SHOW_SCORE_VIEW, false)) {
                    showScoreView();
                } else if (!mHttpManager.isRequestInProgress("https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/show") &&
                        !mHttpManager.isRequestInProgress("http://api.app-backend.example/v1/api/nps/options")) {
                    showMessageView(R.drawable.img_nps_error, getString(R.string.nps_ops),
                            getString(R.string.nps_msg_close));
                }
            }
        }
        Log.v(TAG, String.format("Pesquisa de satisfação - id: %1$s, data: %2$s, usuário: %3$s",
                getIntent().getStringExtra(EXTRA_ID), getIntent().getStringExtra(EXTRA_DATE),
                getIntent().getStringExtra(EXTRA_USER_ID)));
    }

    // Envia o evento de PUSH CLICADO para a activity de NPS
    private void sendPushEvent() {
        // Any RuntimeException, such as a ClassCastException from an extra of another type, is
        // swallowed so a bad push payload cannot stop the survey from opening.
        try {
            PushNotification push =
                    (PushNotification) getIntent().getSerializableExtra("push-notification");
            if (push != null) {
                TrackerHelper.trackPushClicked(this, push, null);
            }
        } catch (RuntimeException ignore) {}
    }

    public void showProgress() {
        // Guards against a call before onCreate has built the dialog.
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    public void hideProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the loader again when a check or options request is still running, for example
        // after returning from the background, since onStop hid it, and takes over its reply, as
        // a screen recreated after a rotation must. The ids checked are the unformatted templates
        // that were passed as request ids.
        if (mHttpManager.isRequestInProgress("https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/show") ||
                mHttpManager.isRequestInProgress("http://api.app-backend.example/v1/api/nps/options")) {
            mHttpManager.registerCallback("https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/show", this);
            mHttpManager.registerCallback("http://api.app-backend.example/v1/api/nps/options", this);
            showProgress();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragment commits are allowed again here, so a score view that was postponed while state
        // was saved is added now. showScoreView clears the flag, so this runs once.
        mStateSaved = false;
        if (getIntent().getBooleanExtra(ARG_SHOW_SCORE_VIEW, false) && !isShowingScoreView()) {
            showScoreView();
        }
    }

    @Override
    public void onHttpResponse(int statusCode, @Nullable JSONObject responseBody,
                               @NonNull HttpRequest request) {
        // Both cases hide the loader before passing on the success flag and the body. Responses
        // with any other id are ignored.
        switch (request.getRequestId()) {
            // Verifica se o usuário irá receber a pesquisa de NPS
            case "https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/show":
                hideProgress();
                onNpsCheckResponse(HttpRequestManager.isSuccessStatus(statusCode), responseBody);
                break;
            // Obtém as opções de razões para o NPS
            case "http://api.app-backend.example/v1/api/nps/options":
                hideProgress();
                onNpsOptionsResponse(HttpRequestManager.isSuccessStatus(statusCode), responseBody);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the survey instead of going to a parent screen.
            case android.R.id.home:
                finish();
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    // O usuário escolheu a nota para a pesquisa de NPS
    @Override
    public void onScoreSelected(int score) {
        // Tracks every score tap before submission. Nothing is sent to the survey backend here.
        Intent intent = getIntent();
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.NPS_SCORE, String.valueOf(score));
        mEventProperties.put(TrackingEventParamKey.USER_ID, intent.getStringExtra(EXTRA_USER_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_ID, intent.getStringExtra(EXTRA_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_DATE, intent.getStringExtra(EXTRA_DATE));
        mEventProperties.put(TrackingEventParamKey.NPS_PROFILE, intent.getStringExtra(EXTRA_PROFILE));
        TrackerHelper.trackEvent(this, TrackingEvent.NPS_SCORE_SELECTION, mEventProperties);
    }

    // O usuário clicou no botão de escolher a nota da pesquisa de NPS
    @Override
    public void onScoreSubmit(int score) {
        NpsScore npsScore = new NpsScore(score);
        Intent intent = getIntent();
        // The NpsScore is kept in the Intent so sendReasonSubmitEvent can later read its profile.
        intent.putExtra(ARG_NPS_SCORE, npsScore);
        requestUserNpsRateCreation(score);
        sendScoreSubmitEvent(score);
        //noinspection unchecked
        HashMap<String, String[]> hash = (HashMap<String, String[]>)
                intent.getSerializableExtra("reason-options");
        // Options are chosen by the score's profile. Without a map the survey ends here: the score
        // fragment is removed explicitly and the thanks panel is shown.
        if (hash != null && !hash.isEmpty()) {
            String[] options = hash.get(npsScore.getProfile());
            showReasonView(npsScore, options);
        } else {
            Log.d(TAG, "Hash de opções está nulo ou vazio, finalizando a pesquisa...");
            mCompleted = true;
            removeScoreView();
            showMessageView(R.drawable.img_nps_thanks, getString(R.string.thank_you),
                    getString(R.string.nps_thanks_msg));
        }
    }

    // Usuário informou o motivo da nota da pesquisa do NPS (opcional)
    @Override
    public void onReasonSubmit(int id, @NonNull String reason) {
        // Set before the UI changes so a save right afterwards restores the thanks panel rather
        // than the error panel.
        mCompleted = true;
        requestUserNpsReasonCreation(reason);
        sendReasonSubmitEvent(id);
        removeReasonView();
        showMessageView(R.drawable.img_nps_thanks, getString(R.string.thank_you),
                getString(R.string.nps_thanks_msg));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so it goes into the bundle, and the commit guard is raised only
        // after saving.
        outState.putBoolean(STATE_SHOW_THANKS_MSG, mCompleted);
        super.onSaveInstanceState(outState);
        mStateSaved = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Callbacks are dropped only when the activity is really finishing, not on an ordinary
        // pause.
        if (isFinishing()) {
            HttpRequestManager.getInstance().unregisterCallback("https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/show");
            HttpRequestManager.getInstance().unregisterCallback("http://api.app-backend.example/v1/api/nps/options");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loader is not left showing while stopped; onStart shows it again if a request is
        // still pending.
        hideProgress();
    }

    public void onClickEvent(View view) {
        // Reached from the close button that showMessageView wires up, and it ends the survey.
        switch (view.getId()) {
            case R.id.action_close:
                finish();
                break;
        }
    }

    @NonNull
    public static String[] getOptions(JSONArray jsonArray) throws JSONException {
        // Each element is converted with toString, so ["a", 3] becomes {"a", "3"}, and an empty
        // array gives a zero-length result.
        String[] array = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            array[i] = jsonArray.get(i).toString();
        }
        return array;
    }

    // Envia uma request para verificar se o usuário irá receber a pesquisa de NPS
    private void requestNpsConfig() {
        // The URL is filled with the survey id and the user id, e.g. "42" and "7" give
        // .../nps/42/7/show. The raw template goes in as the request id so onHttpResponse, onStart
        // and onPause can match it without knowing the ids. A new client is built for each request
        // to apply the timeout.
        showProgress();
        Intent intent = getIntent();
        String url = String.format("https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/show",
                intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_USER_ID));
        HttpRequest request = new HttpRequest("GET", url, "https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/show");
        request.setTag("nps/show");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(HTTP_TIMEOUT);
        mHttpManager.executeRequest(this, client, request, this);
    }

    // Verifica se o fragment de nota do NPS está adicionado
    private boolean isShowingScoreView() {
        // Looks the fragment up by tag, so it also finds a fragment the FragmentManager restored
        // after recreation.
        NpsScoreFragment scoreFragment = (NpsScoreFragment) getFragmentManager()
                .findFragmentByTag(NpsScoreFragment.TAG);
        return scoreFragment != null;
    }

    // Verifica se o fragment para informar a razão da nota do NPS está adicionado
    private boolean isShowingReasonView() {
        NpsReasonFragment reasonFragment = (NpsReasonFragment) getFragmentManager()
                .findFragmentByTag(NpsReasonFragment.TAG);
        return reasonFragment != null;
    }

    private void showMessageView(@DrawableRes int imgRes, String title, String message) {
        ViewGroup geral = ButterKnife.findById(this, R.id.container);
        // With attachToRoot true the panel is appended to the container, and the container is what
        // comes back, so the lookups below search the whole container.
        View view = getLayoutInflater().inflate(R.layout.viewgroup_nps_message, geral, true);
        ImageView image = ButterKnife.findById(view, R.id.image_nps_msg);
        image.setImageResource(imgRes);
        TextView titulo = ButterKnife.findById(view, R.id.text_nps_msg_title);
        titulo.setText(title);
        TextView texto = ButterKnife.findById(view, R.id.text_nps_msg);
        texto.setText(message);
        // The close button is wired in code because the panel is inflated at runtime.
        ButterKnife.findById(view, R.id.action_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEvent(v);
            }
        });
    }

    private void onNpsCheckResponse(boolean success, @Nullable JSONObject responseBody) {
        // A failed status, a null body or a missing "show" field all close the activity without a
        // message. With {"show": false} the user has already answered, so an event is tracked and
        // the error panel is shown.
        if (success && responseBody != null) {
            try {
                boolean showNps = responseBody.getBoolean("show");
                if (showNps) {
                    if (getIntent().hasExtra("reason-options")) {
                        // The pending flag is set before the commit attempt so onResumeFragments
                        // can show the view if state is already saved.
                        getIntent().putExtra(ARG_SHOW_SCORE_VIEW, true);
                        if (!mStateSaved) {
                            showScoreView();
                        }
                    } else {
                        // Options are needed before scoring, so the score view waits for
                        // onNpsOptionsResponse.
                        requestNpsOptions();
                    }
                } else {
                    sendAlreadyAnsweredEvent();
                    showMessageView(R.drawable.img_nps_error, getString(R.string.nps_ops),
                            getString(R.string.nps_msg_close));
                }
            } catch (JSONException exc) {
                Log.w(TAG, String.format("Corpo da resposta não está no formato esperado: %s -  fechando..",
                        exc.getMessage()));
                finish();
            }
        } else {
            finish();
        }
    }

    // Envia o usuário para inserir a nota do NPS
    private void showScoreView() {
        // The flag is cleared first so onResumeFragments cannot add a second score fragment. The
        // start event is tracked each time the view is added.
        getIntent().putExtra(ARG_SHOW_SCORE_VIEW, false);
        sendStartEvent();
        NpsScoreFragment fragment = NpsScoreFragment.newInstance();
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_nps, fragment, NpsScoreFragment.TAG);
        transaction.commit();
    }

    // Envia evento que a pesquisa foi iniciada
    private void sendStartEvent() {
        Intent intent = getIntent();
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, intent.getStringExtra(EXTRA_USER_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_ID, intent.getStringExtra(EXTRA_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_DATE, intent.getStringExtra(EXTRA_DATE));
        mEventProperties.put(TrackingEventParamKey.NPS_PROFILE, intent.getStringExtra(EXTRA_PROFILE));
        TrackerHelper.trackEvent(this, TrackingEvent.NPS_START, mEventProperties);
    }

    // Envia uma request para obter as opções de razão das pesquisas de NPS
    private void requestNpsOptions() {
        showProgress();
        // The URL has no parameters, so the same string is used as both address and request id.
        String url = "http://api.app-backend.example/v1/api/nps/options";
        HttpRequest request = new HttpRequest("GET", url, url);
        request.setTag("nps/options");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(HTTP_TIMEOUT);
        mHttpManager.executeRequest(this, client, request, this);
    }

    // Envia evento que o usuário para o qual a pesquisa de NPS foi enviada já a respondeu
    private void sendAlreadyAnsweredEvent() {
        Intent intent = getIntent();
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, intent.getStringExtra(EXTRA_USER_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_ID, intent.getStringExtra(EXTRA_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_DATE, intent.getStringExtra(EXTRA_DATE));
        mEventProperties.put(TrackingEventParamKey.NPS_PROFILE, intent.getStringExtra(EXTRA_PROFILE));
        TrackerHelper.trackEvent(this, TrackingEvent.NPS_ALREADY_ANSWERED, mEventProperties);
    }

    private void onNpsOptionsResponse(boolean success, @Nullable JSONObject responseBody) {
        if (success && responseBody != null) {
            try {
                HashMap<String, String[]> hash = new HashMap<>();
                // The server's keys are mapped to the profile names getStartIntent uses, and a
                // missing array throws JSONException, which closes the activity.
                hash.put("promoter", getOptions(responseBody.getJSONArray("promotor")));
                hash.put("detractor", getOptions(responseBody.getJSONArray("detrator")));
                hash.put("passive", getOptions(responseBody.getJSONArray("neutro")));
                // Stored in the Intent so onScoreSubmit and a recreated activity find the options
                // without another request.
                getIntent().putExtra("reason-options", hash);
                getIntent().putExtra(ARG_SHOW_SCORE_VIEW, true);
                if (!mStateSaved) {
                    showScoreView();
                }
            } catch (JSONException exc) {
                Log.w(TAG, String.format("Corpo da resposta não está no formato esperado: %s -  fechando..",
                        exc.getMessage()));
                finish();
            }
        } else {
            finish();
        }
    }

    // Envia request para enviar a nota da pesquisa de NPS
    private void requestUserNpsRateCreation(int rate) {
        Intent intent = getIntent();
        // The score becomes the last path segment, e.g. 9 gives .../rate/9.
        String url = String.format("https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/rate/%3$s",
                intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_USER_ID), rate);
        HttpRequest httpRequest = new HttpRequest("GET", url);
        AsyncHttpClient asyncClient = new AsyncHttpClient();
        asyncClient.setTimeout(HTTP_TIMEOUT);
        // Requisição assíncrona sem callback
        HttpRequestManager.executeRequest(this, asyncClient, httpRequest);
    }

    // Envia evento para o usuário ter escolhido uma nota
    private void sendScoreSubmitEvent(int rate) {
        Intent intent = getIntent();
        // Sets the user's last score, date and profile as Amplitude user properties, then tracks
        // the submit event with the same details.
        Identify identify = new Identify().set("last-nps-score", String.valueOf(rate))
                .set("last-nps-date", intent.getStringExtra(EXTRA_DATE))
                .set("last-nps-profile", intent.getStringExtra(EXTRA_PROFILE));
        Amplitude.getInstance().identify(identify);
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.NPS_SCORE, String.valueOf(rate));
        mEventProperties.put(TrackingEventParamKey.USER_ID, intent.getStringExtra(EXTRA_USER_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_ID, intent.getStringExtra(EXTRA_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_DATE, intent.getStringExtra(EXTRA_DATE));
        mEventProperties.put(TrackingEventParamKey.NPS_PROFILE, intent.getStringExtra(EXTRA_PROFILE));
        TrackerHelper.trackEvent(this, TrackingEvent.NPS_SCORE_SUBMIT, mEventProperties);
    }

    // Exibe o fragment para o usuário informar a razão da sua nota na pesquisa de NPS
    private void showReasonView(NpsScore score, String[] options) {
        NpsReasonFragment reasonFragment = NpsReasonFragment.newInstance(score.getScore(), options);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace swaps the score fragment for the reason fragment in the same container, so no
        // separate removal is needed on this path.
        transaction.replace(R.id.fragment_nps, reasonFragment, NpsReasonFragment.TAG);
        transaction.commit();
    }

    /**
     * Used only when no reason options exist and the thanks panel follows straight away.
     */
    private void removeScoreView() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(manager.findFragmentByTag(NpsScoreFragment.TAG));
        transaction.commit();
    }

    // Envia request para criar a justificativa da nota da pesquisa de NPS
    private void requestUserNpsReasonCreation(String answer) {
        Intent intent = getIntent();
        String url = String.format("https://apissl.app-backend.example/v1/api/nps/%1$s/%2$s/comment",
                intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_USER_ID));
        HttpRequest request = new HttpRequest("GET", url);
        HashMap<String, String> map = new HashMap<>();
        map.put("comment", answer);
        // The reason text goes out as the "comment" request parameter, not in the path.
        request.setParameters(map);
        AsyncHttpClient asyncClient = new AsyncHttpClient();
        asyncClient.setTimeout(HTTP_TIMEOUT);
        // Requisição assíncrona sem callback
        HttpRequestManager.executeRequest(this, asyncClient, request);
    }

    // Envia evento para o usuário ter escolhido alguma razão para a pesquisa de NPS
    private void sendReasonSubmitEvent(int reasonId) {
        Intent intent = getIntent();
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, intent.getStringExtra(EXTRA_USER_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_ID, intent.getStringExtra(EXTRA_ID));
        mEventProperties.put(TrackingEventParamKey.NPS_DATE, intent.getStringExtra(EXTRA_DATE));
        mEventProperties.put(TrackingEventParamKey.NPS_PROFILE, intent.getStringExtra(EXTRA_PROFILE));
        mEventProperties.put(TrackingEventParamKey.NPS_REASON_ID, String.valueOf(reasonId));
        // Depends on onScoreSubmit having stored the NpsScore in the Intent earlier in the flow.
        NpsScore score = intent.getParcelableExtra(ARG_NPS_SCORE);
        mEventProperties.put(TrackingEventParamKey.NPS_SCORE_PROFILE, score.getProfile());
        TrackerHelper.trackEvent(this, TrackingEvent.NPS_REASON_SUBMIT, mEventProperties);
    }

    // Remove o fragment de motivo para a escolha da nota no NPS
    private void removeReasonView() {
        // Clears the reason fragment so only the thanks panel stays visible.
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(manager.findFragmentByTag(NpsReasonFragment.TAG));
        transaction.commit();
    }

}
