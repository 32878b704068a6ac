/*
 * Runs one payment-flow step that collects a Brazilian postal code (CEP), street, number,
 * complement and seller name. When an 8-character CEP is confirmed with the keyboard's done
 * action, or the CEP field loses focus, requestAddress sends a GET to the shipping address
 * endpoint. AddressResponse locks the fields during the call, fills the street on success and
 * shows an error dialog on failure or an unreadable body. isValid marks the fields with check
 * icons and records an errorReason that the host reads through getErrorReason. geoDecode is a
 * separate Android Geocoder path that can fill the street and is the only place that sets city and
 * state.
 */
package com.obmeza.android.ui.fragments.pagamentos;

import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.ui.activities.enums.ValidateTypes;
import com.obmeza.android.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

public final class StepThree extends Fragment {

    /**
     * mContent is saved under this key in onSaveInstanceState and restored in onCreate; it starts
     * as "???".
     */
    private static final String KEY_CONTENT = "TestFragment:Content";

    private String mContent = "???";
    EditText cep;
    EditText endereco;
    EditText numero;
    EditText complemento;
    EditText sellerName;
    private String errorReason;

    /**
     * A single instance is kept so AddressResponse can detach it in onStart and reattach the same
     * listener in onFinish.
     */
    private final ZipCodeFocusChangeListener zipCodeFocusChangeListener = new ZipCodeFocusChangeListener();

    /**
     * This count is not written to the saved state, so it starts at zero again whenever the
     * fragment object is recreated.
     */
    private int userViewCount;
    DialogLoading loadingdialog;

    public static StepThree newInstance(String content) {
        // The fragment is created with no arguments.
        StepThree fragment = new StepThree();
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }

        // Uses getActivity, which is available in onCreate because the fragment is already
        // attached.
        loadingdialog = new DialogLoading(getActivity(), R.style.MyDialogLoader);
    }


    private void requestAddress(String cep) {

        // A new client is created for every lookup, and the application version name is added to
        // the required headers.
        AsyncHttpClient client = new AsyncHttpClient();

        CustomHttpHeaders.addRequiredHeaders(client,
                ((ObmezaApplication) getActivity().getApplication()).getVersionName());

        client.get(getActivity(),
                String.format("https://store.example/api/shipping/address/%s", cep),
                new AddressResponse());

    }

    public String[] getAddress() {

        // The array order is CEP, street, number, complement, city, state. City and state are
        // written only by geoDecode and stay null until it succeeds.
        String[] address = {cep.getText().toString(),
                endereco.getText().toString(),
                numero.getText().toString(),
                complemento.getText().toString(),
                city, state
        };

        return address;
    }

    String city;
    String state;

    public boolean isValid() {

        // The street and CEP tags are refreshed here with a Boolean and a check icon. The number
        // field's tag is not set in this method and is read as it is.
        if (endereco.getText() == null || endereco.getText().toString().trim().isEmpty()) {
            endereco.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_error, 0);
            endereco.setTag(false);
        } else {
            endereco.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_ok, 0);
            endereco.setTag(true);
        }

        // Only the length is checked, so "12345-67" (8 characters) passes, while "0131010" (7)
        // fails.
        if (cep.getText() == null || cep.getText().toString() == null || cep.getText().toString().length() != 8) {
            cep.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_error, 0);
            cep.setTag(false);
        } else {
            cep.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_ok, 0);
            cep.setTag(true);
        }


        if (cep != null && complemento != null && numero != null && endereco != null) {

            boolean zipCode = false;

            // Tags are read back through toString and Boolean.valueOf, so a missing tag or any
            // text other than "true" counts as invalid.
            if (cep.getTag() != null && (boolean) Boolean.valueOf(cep.getTag().toString())) {
                zipCode = true;
            }

            boolean streetNumber = false;

            if (numero.getTag() != null && (boolean) Boolean.valueOf(numero.getTag().toString())) {
                streetNumber = true;
            }

            boolean street = false;

            if (endereco.getTag() != null && (boolean) Boolean.valueOf(endereco.getTag().toString())) {
                street = true;
            }

            // The reasons are checked in a fixed order, CEP first, then number, then street. For
            // example, a 7-character CEP reports missing-zipcode even when the street is also
            // empty.
            if (zipCode == false) {
                errorReason = "missing-zipcode";
                return false;
            } else if (streetNumber == false) {
                errorReason = "missing-address-number";
                return false;
            } else if (street == false) {
                errorReason = "missing-street";
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    public void incrementUserView() {
        userViewCount++;
    }

    public int getUserViewCount() {
        return userViewCount;
    }

    /**
     * Geocodes the typed location (up to 20 matches) and takes the first match's coordinates. It
     * then reverse-geocodes them to one address, stores its locality and admin area in city and
     * state, and puts the first address line, cut at the first "-", into the street field. For
     * example, "Rua X, 10 - Centro" becomes "Rua X, 10 ". The return value is always null; the
     * result arrives later through the street field.
     */
    public List<Address> geoDecode(final String location, final EditText cep) {

        final DialogLoading progressDialog = new DialogLoading(getActivity(), R.style.MyDialogLoader);
        progressDialog.show();

        // The "" passed to execute is ignored; the location is captured from the method parameter.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                List<Address> geocodeResults = null;

                try {

                    Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                    geocodeResults = geocoder.getFromLocationName(location, 20);
                    // An empty result list makes get(0) throw; the exception is caught below and
                    // the task returns null.
                    Log.d("LOG", "" + geocodeResults.get(0).getLatitude() + geocodeResults.get(0).getLongitude());

                    geocodeResults = geocoder.getFromLocation(geocodeResults.get(0).getLatitude(), geocodeResults.get(0).getLongitude(), 1);
                    Log.d("LOG", geocodeResults.get(0).toString());

                    if (geocodeResults != null && geocodeResults.size() > 0) {
                        Address address = geocodeResults.get(0);

                        Log.d("LOG", address.getAddressLine(0));

                        city = address.getLocality();
                        state = address.getAdminArea();

                        return address.getAddressLine(0).toString().split("-")[0];

                    }
                } catch (Exception e) {}

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                // The dialog is dismissed whatever the outcome; a null result leaves the street
                // field empty.
                endereco.setText(result);

                super.onPostExecute(result);
            }
        }.execute("");

        return null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.fragment_pagamento_step_3, null);

        cep = (EditText) v.findViewById(R.id.cep);
        endereco = (EditText) v.findViewById(R.id.endereco);
        numero = (EditText) v.findViewById(R.id.numero);
        complemento = (EditText) v.findViewById(R.id.complemento);
        sellerName = (EditText) v.findViewById(R.id.sellerName);


        cep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {

                Log.d("CEP", cep.getText().toString());
                geoDecode(cep.getText().toString(), cep);

                return false;
            }
        });

        cep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Only IME_ACTION_DONE is handled. With exactly 8 characters the lookup starts and
                // false is returned, so the default done behaviour still runs. Otherwise the event
                // is consumed and a toast asks for 8 digits.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        final CharSequence text = v.getText();
                        if (text != null && text.length() == 8) {
                            requestAddress(text.toString());
                        } else {
                            consumed = true;
                            Toast.makeText(getActivity(), "O CEP deve conter 8 dígitos.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }

                Log.d("TEST", String.valueOf(actionId));

                return consumed;
            }
        });
        // Leaving the CEP field also starts a lookup; see ZipCodeFocusChangeListener.
        cep.setOnFocusChangeListener(zipCodeFocusChangeListener);

        Utils.setValidation(endereco, numero, ValidateTypes.TEXT);
        Utils.setValidation(numero, complemento, ValidateTypes.TEXT);
        Utils.setValidation(complemento, null, ValidateTypes.TEXT);
        Utils.setValidation(sellerName, null, ValidateTypes.TEXT);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/panton_bigger.ttf");
        TextView seusDados = (TextView) v.findViewById(R.id.seusDados);

        return v;
    }

    public String getErrorReason() {
        return errorReason;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    public String getSellerName() {

        // Returns a single space instead of null when the field has no text.
        return sellerName.getText() != null ? sellerName.getText().toString() : " ";
    }

    /**
     * AsyncHttpClient calls onStart, then onSuccess or onFailure, then onFinish. Each callback
     * returns early when the fragment is no longer added, because getActivity and the views may be
     * unusable by then.
     */
    private final class AddressResponse extends RetainedResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            // Ignora callback quando a fragment não está mais anexada.
            if (!isAdded()) return;

            Toast.makeText(getActivity(), "Buscando endereço...", Toast.LENGTH_SHORT).show();
            // Locks the CEP and street fields and detaches the focus listener, so focus changes
            // during the request do not start another lookup.
            cep.setEnabled(false);
            endereco.setEnabled(false);
            cep.setOnFocusChangeListener(null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);

            // Ignora callback quando a fragment não está mais anexada.
            if (!isAdded()) return;

            // Only the street is unlocked here so it can be typed by hand; the CEP field is
            // unlocked in onFinish.
            endereco.setEnabled(true);
            // The body is decoded with the platform default charset and used only for the log
            // line.
            String body = responseBody != null ? new String(responseBody) : null;
            Log.d("Log", String.format("Response status %s; body: %s", statusCode, body));
            showAddressErrorDialog();
        }

        private void showAddressErrorDialog() {
            // Moves focus to the street so the user can type the address manually after closing
            // the dialog.
            endereco.requestFocus();
            final DialogError dialogError = new DialogError(getActivity(), "Endereço não encontrado", "Não encontramos um endereço para o CEP, veja se você digitou corretamente. Se o CEP está correto, digite seu endereço manualmente.", null);
            dialogError.show();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);

            // Ignora callback quando a fragment não está mais anexada.
            if (!isAdded()) return;

            endereco.setEnabled(true);

            try {
                final String body = responseBody != null ? new String(responseBody) : null;

                if (body == null) {
                    Log.w("Log", "Body da resposta está vazio");
                    showAddressErrorDialog();
                } else {
                    // Gson returns null for an empty body, which goes to the error dialog;
                    // malformed JSON throws JsonSyntaxException, which is caught below and also
                    // shows the dialog.
                    final com.obmeza.android.models.api.Address address = new Gson()
                            .fromJson(body, com.obmeza.android.models.api.Address.class);
                    if (address != null) {
                        endereco.setText(address.address);
                        // After a successful fill, focus moves on to the number field.
                        numero.requestFocus();
                    } else {
                        Log.d("Log", "Endereço não encontrado");
                        showAddressErrorDialog();
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                showAddressErrorDialog();
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();

            // Ignora callback quando a fragment não está mais anexada.
            if (!isAdded()) return;

            // Runs after both success and failure, restoring the CEP field and the focus listener
            // detached in onStart.
            cep.setEnabled(true);
            cep.setOnFocusChangeListener(zipCodeFocusChangeListener);
        }
    }

    private final class ZipCodeFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean focus) {

            // The lookup runs only when focus leaves the field and the text is exactly 8
            // characters; shorter or longer input does nothing.
            if (!focus) {
                final CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() == 8) {
                    requestAddress(text.toString());
                }
            }
        }
    }
}
