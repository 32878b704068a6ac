/*
 * Shows the signed-in Parse user's wallet: the balance and a list of wallet events, plus a
 * two-step withdrawal. When the activity is not being restored after being killed, onCreate sets
 * up the header, shows a non-cancelable loading dialog and fires two GETs on one AsyncHttpClient.
 * The meta response fills amountInBank and the amount view. The events response fills the
 * RecyclerView and taxDocumentNumber, and its onFinish dismisses the dialog. A withdrawal opens
 * DialogCheckout and, on submit, POSTs the bank account. The returned objectId is then used to
 * POST a checkout for the whole of amountInBank, so both fields must already be loaded for a
 * meaningful request.
 */
package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.seller.DialogCheckout;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.dialog.pagamentos.seller.DialogSucess;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.TypeEvent;
import com.obmeza.android.models.api.BankAPI;
import com.obmeza.android.models.api.BankSaque;
import com.obmeza.android.models.api.Checkout;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.Saque;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.adapters.EventsAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends DrawableBase, from which the two-argument onCreate, the setContentView hook, the toolbar
 * field and showBackIconAndHideDrawerButton are inherited.
 */
public class MyEventsActivity extends DrawableBase {

    /**
     * Static reference to the latest instance, set once setup has run. It is cleared when that
     * instance is destroyed, so callers must not assume it is set.
     */
    public static Activity here;

    /**
     * Filled by the generated view injector; shows the balance formatted as Brazilian currency
     * once the meta request succeeds.
     */
    @InjectView(R.id.amount)
    TextView amount;
    /**
     * Replaced with a new adapter each time the events request succeeds.
     */
    EventsAdapter deas;
    List<Purchase> purchases = null;
    private RecyclerView recyclerView;
    LinearLayout sell;
    /**
     * Balance in reais read from the meta response. It stays 0.00 until that response parses,
     * which keeps the withdraw button on its warning toast. It is also the amount sent in the
     * checkout and in the completion tracking event.
     */
    Double amountInBank = 0.00;

    static String selectedBank;

    /**
     * Read from info.user.taxDocumentNumber in the events response and handed to DialogCheckout
     * and BankAPI.cpf; it is null until that response has been parsed.
     */
    String taxDocumentNumber;

    /**
     * Shared by the initial load and the bank-creation request. It is dismissed by both requests'
     * onFinish handlers and in onDestroy.
     */
    private DialogLoading dialogLoading;

    /**
     * When hasBeenKilled is true the whole body is skipped, so no views are injected, no listeners
     * are attached and no requests run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasBeenKilled) {

        if (!hasBeenKilled) {
            // Tracks the screen view under the current Parse user's object id, the same id that
            // builds every wallet URL below.
            EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<TrackingEventParamKey, String>(TrackingEventParamKey.class);
            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_BANK_SCREEN, eventProperties);

            // Must run before any response callback touches the amount field.
            ButterKnife.inject(this);
            final AsyncHttpClient client = new AsyncHttpClient();
            setHeader();

            recyclerView = (RecyclerView) findViewById(R.id.listMyDeals);
            Typeface.createFromAsset(getAssets(), "fonts/panton_bigger.ttf");

            // Not cancelable, so it stays up until the events request reaches onFinish or the
            // activity is destroyed.
            dialogLoading = new DialogLoading(this,
                    R.style.MyDialogLoader);

            dialogLoading.setCancelable(false);
            dialogLoading.show();

            findViewById(R.id.btnRetiraGrana).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires a balance strictly above 3. For example, 3.00 shows the toast and
                    // 3.01 opens the withdrawal dialog. Until the meta response arrives the value
                    // is 0.00, so early taps only show the toast.
                    if (amountInBank > 3) {
                        withdrawOnClick();
                    } else {
                        Toast.makeText(MyEventsActivity.this, "Seu saldo deve ser superior a R$ 3,00 para retirar sua grana.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication) getApplication()).getVersionName());

            // The meta response's "amount" is parsed as a double and formatted with the pt-BR
            // currency format, so 12.5 displays as R$ 12,50. Any exception is swallowed, leaving
            // the earlier text and balance in place.
            client.get(getApplicationContext(), String.format("https://wallet-api.example/api/wallet/%s/meta", ParseUser.getCurrentUser().getObjectId()), new RetainedResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String results = new String(responseBody, "UTF-8");
                        JSONObject meta = new JSONObject(results);
                        amountInBank = meta.getDouble("amount");
                        Locale myLocale = new Locale("pt", "BR");
                        NumberFormat df = NumberFormat.getCurrencyInstance(myLocale);
                        amount.setText(df.format(amountInBank));
                        // Zero or negative balances keep the layout's default text color.
                        if (amountInBank > 0) {
                            amount.setTextColor(getResources().getColor(R.color.green_color));
                        }


                    } catch (Exception e) {
                    }
                    super.onSuccess(statusCode, headers, responseBody);
                }
            });


            // Set only after setup has started the requests; onDestroy clears it only while it
            // still points to this instance.
            here = this;
            Typeface faceFont = Typeface.createFromAsset(getAssets(), "fonts/panton_bigger.ttf");
            ((TextView) findViewById(R.id.emptyText)).setTypeface(faceFont);

            findViewById(R.id.howItWorks).setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    // Opens a help-center article in WebViewActivity, tagging the visit with this
                    // screen's name.
                    Intent intent = WebViewActivity.getHelpCenterPageStartedIntent(MyEventsActivity.this, "articles/115006678148-Sacando-o-meu-dinheiro-do-Cofrinho", "bank-screen");
                    startActivity(intent);
                }

            });


            findViewById(R.id.btnNewProdConfirm).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The category list is attached only when non-empty, so the product screen
                    // receives no "api-categories" extra otherwise.
                    Intent i = new Intent(getApplicationContext(), ProductNewActivity.class);
                    i.putExtra(TrackingEventParamKey.SCREEN_NAME.toString(), "bank-screen");
                    final ArrayList<Category2> categories = Products.getCategories(MyEventsActivity.this);
                    if (!categories.isEmpty()) {
                        i.putParcelableArrayListExtra("api-categories", categories);
                    }
                    startActivity(i);

                }
            });
            // Headers are added again on the same client before the second GET.
            CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication) getApplication()).getVersionName());
            // The events response is expected to hold a "data" array of typed entries and an
            // info.user object carrying the tax document number.
            client.get(getApplicationContext(), "https://wallet-api.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/events/all", new RetainedResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String jsonResponse = new String(responseBody);

                    List<TypeEvent> listEvents = new ArrayList<TypeEvent>();
                    Log.d("LOG", jsonResponse);
                    try {
                        JSONObject ja = new JSONObject(jsonResponse);
                        JSONArray listArray = ja.getJSONArray("data");
                        JSONObject userAccountWallet = ja.getJSONObject("info").getJSONObject("user");
                        taxDocumentNumber = userAccountWallet.getString("taxDocumentNumber");
                        // Each entry's "type" picks the branch. PURCHASE_SELLER becomes a
                        // "PURCHASE" event with a Gson-mapped Purchase, its timeAgo and its
                        // integer value. CHECKOUT becomes a "CHECKOUT" event with a Checkout and
                        // timeAgo, leaving value at its default. Any other type adds nothing. For
                        // example, data of [PURCHASE_SELLER, REFUND, CHECKOUT] yields two list
                        // items.
                        for (int i = 0; i < listArray.length(); i++) {
                            TypeEvent te = new TypeEvent();
                            if (listArray.getJSONObject(i).getString("type").equals("PURCHASE_SELLER")) {
                                Log.d("LOGPURCHASE", "" + (listArray.getJSONObject(i)));
                                // The nested object is turned back into text so Gson can map it
                                // onto the model class.
                                JSONObject op = new JSONObject("" + (listArray.getJSONObject(i)));
                                String purchase = "" + op.getJSONObject("purchase");
                                Gson gson = new Gson();
                                Purchase pc = gson.fromJson(purchase, Purchase.class);
                                te.myObject = pc;
                                te.type = "PURCHASE";
                                te.timeAgo = op.getString("timeAgo");
                                te.value = op.getInt("value");
                                listEvents.add(te);
                            }

                            if (listArray.getJSONObject(i).getString("type").equals("CHECKOUT")) {
                                Log.d("LOGPURCHASE", "" + (listArray.getJSONObject(i)));
                                JSONObject op = new JSONObject("" + (listArray.getJSONObject(i)));
                                String purchase = "" + op.getJSONObject("checkout");
                                Gson gson = new Gson();
                                Checkout pc = gson.fromJson(purchase, Checkout.class);
                                te.myObject = pc;
                                te.type = "CHECKOUT";
                                te.timeAgo = op.getString("timeAgo");
                                listEvents.add(te);
                            }

                            if (listArray.getJSONObject(i).getString("type").equals("REFUND")) {
                            }

                        }

                        // Switches between the empty-state view and the content view. If an
                        // exception is thrown earlier, this step is skipped and both views keep
                        // their current visibility.
                        if (listEvents.size() == 0) {
                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            findViewById(R.id.content).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.content).setVisibility(View.VISIBLE);
                            findViewById(R.id.empty).setVisibility(View.GONE);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Runs even after a parsing exception, so the adapter shows whatever events
                    // were added before the failure.
                    deas = new EventsAdapter(getApplicationContext(), listEvents);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(deas);
                    super.onSuccess(statusCode, headers, responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        Toast.makeText(getApplicationContext(), "" + new String(responseBody), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                    dialogLoading.dismiss();
                }
            });

        }
    }




    private float getAmountValue() {
        final String amountText = amount.getText().toString();

        try {
            final DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
            decimalSymbols.setDecimalSeparator('.');
            final DecimalFormat format = new DecimalFormat("0.##");
            format.setDecimalFormatSymbols(decimalSymbols);
            return format.parse(amountText).floatValue();
        } catch (ParseException | NumberFormatException e) {
            throw new RuntimeException(e); // Transforms into unchecked exception
        }
    }

    /**
     * Records the completed withdrawal with the user id and the balance as text, so 42.0 becomes
     * "42.0". Exceptions are only printed, so a tracking error cannot stop the success dialog that
     * follows.
     */
    private void trackWithDraw() {
        try {
            final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            eventProperties.put(TrackingEventParamKey.CHECKOUT_VALUE, String.valueOf(amountInBank));
            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_BANK_WITHDRAW_COMPLETE, eventProperties);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tracks the start of a withdrawal, then opens DialogCheckout with the tax document number.
     * The request chain runs only when the dialog calls onValidInput.
     */
    private void withdrawOnClick() {


        final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<TrackingEventParamKey, String>(TrackingEventParamKey.class);

        eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_BANK_WITHDRAW_START, eventProperties);

        final DialogCheckout ckt = new DialogCheckout(this, taxDocumentNumber);
        ckt.setSubmitCallback(new DialogCheckout.SubmitCallback() {
            @Override
            public void onValidInput() {

                // These views are looked up on the dialog itself, so the ids must exist in
                // DialogCheckout's layout.
                EditText name = (EditText) ckt.findViewById(R.id.nomeTitular);
                EditText agencia = (EditText) ckt.findViewById(R.id.agencia);
                EditText digitoAgencia = (EditText) ckt.findViewById(R.id.digitoAgencia);
                EditText conta = (EditText) ckt.findViewById(R.id.conta);
                EditText digito = (EditText) ckt.findViewById(R.id.digito);
                MaterialSpinner spinner = (MaterialSpinner) ckt.findViewById(R.id.banks);

                MaterialSpinner bankTypeAccount = (MaterialSpinner) ckt.findViewById(R.id.typeBankAccount);

                String nome = name.getText().toString();
                String agenciaString = agencia.getText().toString();
                String contaString = conta.getText().toString();
                String digitoString = digito.getText().toString();
                String mDigitoAgencia = digitoAgencia.getText().toString();

                BankAPI bk = new BankAPI();
                bk.fullname = nome;
                bk.cpf = taxDocumentNumber;

                String bank = spinner.getText().toString();

                // Spinner entries are formatted as "<code> - <name>"
                String[] bankInfo = null;
                if (bank != null) {
                    bankInfo = bank.split("-");
                }
                // Only an exact two-part split is used. For example, "123 - Name" gives bankCode
                // "123" and bankName "Name". A bank name that itself contains a hyphen splits into
                // three parts and leaves both fields unset.
                if (bankInfo != null && bankInfo.length == 2) {
                    bk.bankCode = bankInfo[0].trim();
                    bk.bankName = bankInfo[1].trim();
                }
                // The spinner index maps by position onto BankAPI.BankType.values(), so the
                // spinner's entries must follow the enum's declaration order. An out-of-range
                // index throws here, outside the try below.
                int indexSelected = bankTypeAccount.getSelectedIndex();
                BankAPI.BankType bankType = BankAPI.BankType.values()[indexSelected];
                bk.type = bankType.toString();

                bk.accountNumber = contaString;
                bk.accountCheckNumber = digitoString;
                bk.agencyNumber = agenciaString;
                // A blank agency check digit is sent as "0".
                if (mDigitoAgencia == null || mDigitoAgencia.isEmpty())
                    mDigitoAgencia = "0";

                bk.agencyCheckNumber = mDigitoAgencia;

                Log.d("LOG", String.format("bankCode %s, bankName %s  bankType %s", bk.bankCode, bk.bankName, bk.type));
                try {
                    // A new client for each submission; the nested checkout POST reuses it.
                    final AsyncHttpClient client = new AsyncHttpClient();
                    Log.d("Log", "Criando wallet");
                    Gson gson = new Gson();
                    String walletJson = gson.toJson(bk);
                    Log.d("LOGD", walletJson);
                    StringEntity entity = new StringEntity(walletJson, "UTF-8");
                    entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                    CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication) getApplication()).getVersionName());

                    // First step: registers the bank account. On success, the returned objectId
                    // links the withdrawal to that account.
                    client
                            .post(MyEventsActivity.this.getApplicationContext(), "https://wallet-api.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/banks", entity, "application/json",
                                    new RetainedResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                            if (!dialogLoading.isShowing())
                                                dialogLoading.show();

                                        }

                                        @Override
                                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                            try {
                                                String result = new String(bytes, "UTF-8");
                                                JSONObject jsonObject = new JSONObject(result);
                                                String tokenBank = jsonObject.getString("objectId");
                                                Saque saque = new Saque();
                                                BankSaque bs = new BankSaque();
                                                bs.objectId = tokenBank;
                                                saque.bank = bs;
                                                saque.amount = amountInBank;
                                                Gson gson = new Gson();
                                                String json = gson.toJson(saque);
                                                StringEntity entity = new StringEntity(json, "UTF-8");
                                                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                                                CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication) getApplication()).getVersionName());
                                                client.post(getApplicationContext(), "https://wallet-api.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/checkout", entity, "application/json", new RetainedResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                                        // Tracking runs before the success dialog is shown;
                                                        // the dialog also receives this activity.
                                                        trackWithDraw();
                                                        DialogSucess sucess = new DialogSucess(MyEventsActivity.this.getWindow().getContext(), "Saque realizado com sucesso!", "", MyEventsActivity.this);
                                                        sucess.show();
                                                        super.onSuccess(i, headers, bytes);
                                                    }

                                                });

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                DialogError dialogError = new DialogError(MyEventsActivity.this, "Falha ao criar bancos!", "Informar Erro(82)", null);
                                                dialogError.show();
                                            }
                                            super.onSuccess(i, headers, bytes);
                                        }

                                        @Override
                                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                            if (bytes != null) {
                                                Log.d("LogWallet", new String(bytes));
                                            }
                                            throwable.printStackTrace();
                                            DialogSucess sucess = new DialogSucess(MyEventsActivity.this.getWindow().getContext(), "Falha ao criar bancos!", "Informar Erro(90)", null);
                                            sucess.show();
                                            super.onFailure(i, headers, bytes, throwable);
                                        }

                                        @Override
                                        public void onFinish() {
                                            super.onFinish();
                                            dialogLoading.dismiss();
                                        }
                                    }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogError dialogError = new DialogError(MyEventsActivity.this, "Falha ao criar bancos!", "Informar Erro(80)", null);
                    dialogError.show();

                }
            }
        });

        // Nothing is sent until the dialog invokes the submit callback.
        ckt.show();
    }

    /**
     * Sets the back icon and the title. The toolbar lookup sits in a try, so any exception there
     * leaves the icon set just before it.
     */
    void setHeader() {
        sell = (LinearLayout) findViewById(R.id.sell);

        showBackIconAndHideDrawerButton(R.mipmap.ic_back_pink);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Cofrinho Obmeza");
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        } catch (Exception e) {
        }

    }

    private void showCategories() {

    }

    /**
     * Supplies this screen's layout through the base class hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_my_obmeza);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home item acts as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("LOG", "RESUME");
    }

    /**
     * Clears the static reference only if no newer instance has replaced it, and dismisses a
     * still-visible loading dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (here == this) {
            here = null;
        }
        if (dialogLoading != null && dialogLoading.isShowing()) {
            dialogLoading.dismiss();
        }
    }
}
