/*
 * Shows a form that collects bank account details (account type, holder name, bank, agency and
 * account numbers with their digits) next to the CPF passed in. onCreate sets up the window,
 * injects the widgets, then fills both spinners. Picking from either spinner moves focus to the
 * next field. Pressing the sacar button runs the checks in order, and only when all of them pass
 * does it call the registered SubmitCallback.
 */
package com.obmeza.android.dialog.pagamentos.seller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obmeza.android.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class DialogCheckout extends Dialog implements MaterialSpinner.OnItemSelectedListener{

    @InjectView(R.id.typeBankAccount)
    MaterialSpinner accountTypeSpinner;

    @InjectView(R.id.nomeTitular)
    EditText holderNameEdit;

    @InjectView(R.id.banks)
    MaterialSpinner bankSpinner;

    @InjectView(R.id.agencia)
    EditText agencyNumberEdit;

    @InjectView(R.id.digitoAgencia)
    EditText agencyDigitEdit;

    @InjectView(R.id.conta)
    EditText accountNumberEdit;

    @InjectView(R.id.digito)
    EditText accountDigit;

    /**
     * Spinner entries; index 0 is the prompt that isBankSelected treats as no choice.
     */
    private ArrayList<String> banks;
    private String cpf;
    /**
     * May stay null, in which case a valid submit has no effect.
     */
    private SubmitCallback mSubmitCallback;

    /**
     * The CPF is only stored here and is written to its TextView in onCreate, once the layout
     * exists.
     */
    public DialogCheckout(Context context, String cpf) {
               super(context);
        this.cpf = cpf;
    }

    public void setSubmitCallback(SubmitCallback callback){
        this.mSubmitCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //retira o titulo
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_seller_checkout);
        // Injection has to follow setContentView because the widgets are looked up in the dialog's
        // content; every annotated field is null until this returns.
        ButterKnife.inject(this);

        accountTypeSpinner.setItems("Conta Corrente", "Conta Poupança");
        // The dialog itself handles selections from both spinners, and onItemSelected tells them
        // apart by view id.
        accountTypeSpinner.setOnItemSelectedListener(this);

        banks = new ArrayList<>();
        // This first entry acts as the prompt; isBankSelected compares the shown text against this
        // exact string, so both must change together.
        banks.add("Banco");
        banks.add("001 - BANCO DO BRASIL S.A.");
        banks.add("237 - BANCO BRADESCO S.A.");
        banks.add("341 - BANCO ITAU S.A. (Itaú)");
        banks.add("356 - BANCO ABN AMRO REAL S.A. ");
        banks.add("409 - UNIBANCO UNIAO DE BANCOS BRASILEIROS S.A. (Unibanco)");
        banks.add("041 - BANCO DO ESTADO DO RIO GRANDE DO SUL S.A. (Banrisul)");
        banks.add("104 - CAIXA ECONOMICA FEDERAL");
        banks.add("033 - BANCO SANTANDER S.A. ");
        banks.add("399 - HSBC BANK BRASIL S.A.BANCO MULTIPLO ");
        banks.add("745 - BANCO CITIBANK S.A.");
        banks.add("151 - BANCO NOSSA CAIXA S.A ");
        banks.add("389 - BANCO MERCANTIL DO BRASIL S.A. (Mercantil do Brasil)");
        banks.add("004 - BANCO DO NORDESTE DO BRASIL S.A (Banco do Nordeste (BNB) )");
        banks.add("021 - BANESTES S.A BANCO DO ESTADO DO ESPIRITO SANTO (Banestes)");
        banks.add("422 - BANCO SAFRA S.A. (Safra)");
        banks.add("003 - BANCO DA AMAZONIA S.A. (Banco da Amazônia (Basa))");
        banks.add("047 - Banco do Estado de Sergipe S.A (Banese)");
        banks.add("070 - Banco de Brasília S.A. (BRB)");
        banks.add("655 - Banco Votorantim S.A (Votorantim)");
        banks.add("107 - Banco BBM S.A (BBM)");
        banks.add("025 - Banco Alfa S.A (Alfa)");
        banks.add("263 - Banco Cacique S. A. (Cacique)");
        banks.add("229 - BANCO CRUZEIRO DO SUL S.A. (Cruzeiro do Sul)");
        banks.add("252 - BANCO FININVEST S.A. (Fininvest)");
        banks.add("063 - BANCO IBI S.A - BANCO MULTIPLO (Banco IBI)");
        banks.add("623 - BANCO PANAMERICANO S.A. (PanAmericano)");
        banks.add("633 - BANCO RENDIMENTO S.A. (Banco Rendimento)");
        banks.add("749 - BANCO SIMPLES S.A. (Banco Simples)");
        banks.add("215 - BANCO ACOMERCIAL E DE INVESTIMENTO SUDAMERIS S.A. (Sudameris)");
        banks.add("756 - BANCO COOPERATIVO DO BRASIL S.A. - (BANCOOB)");
        banks.add("748 - BANCO COOPERATIVO SICREDI S.A. (SICREDI)");
        banks.add("065 - LEMON BANK BANCO MÚLTIPLO S..A (Lemon Bank)");
        banks.add("069 - BPN BRASIL BANCO MÚLTIPLO S.A. (BPN)");
        banks.add("719 - BANIF - BANCO INTERNACIONAL DO FUNCHAL (BRASIL), S.A. (Banif)");
        banks.add("318 - BANCO BMG S.A. (BMG)");
        banks.add("27 - BANCO DO ESTADO DE SANTA CATARINA S.A.");
        banks.add("208 - BANCO UBS PACTUAL S.A.");
        banks.add("479 - BANCO ITAUBANK S.A.");
        banks.add("077 - BANCO INTERMEDIUM S.A.");
        banks.add("212 - BANCO ORIGINAL");
        banks.add("085 - CECRED-COOPERATIVA CENTRAL DE CREDITO URBANO");

        ((TextView) findViewById(R.id.cpf)).setText(cpf);
        // Needs the layout to be set already, because it attaches its listener through
        // findViewById on the CPF view.
        showCpfDoubt();
        bankSpinner.setItems(banks);
        bankSpinner.setOnItemSelectedListener(this);
    }

    public void showCpfDoubt(){
        findViewById(R.id.cpf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(v, "O CPF para saque é o associado na sua conta do Obmeza", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only moves focus forward: a chosen account type sends the cursor to the holder name, and a
     * chosen bank sends it to the agency number. Position and item are ignored.
     */
    @Override
    public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
        if(view != null){
            if(view.getId() == R.id.typeBankAccount){
                holderNameEdit.requestFocus();
            } else if(view.getId() == R.id.banks){
                agencyNumberEdit.requestFocus();
            }
        }
    }

    @OnClick(R.id.sacar)
    public void onClickEvent(View v){
        switch (v.getId()){
            case R.id.sacar:
                // Validation runs even without a callback, so errors still show; onValidInput
                // itself carries no form data.
                if(isFormValid()){
                    if(mSubmitCallback!=null)
                    mSubmitCallback.onValidInput();
                }
                break;
        }
    }

    /**
     * The checks run as an else-if chain in the order name, bank, agency, account, so each press
     * shows at most one toast, for the first failing field. Focus moves to that field, except for
     * the bank, which is a spinner.
     */
    private boolean isFormValid(){
        boolean isPrepared = true;

        if(!isHolderNameValid()){
            Toast.makeText(getContext(), "Nome do titular inválido", Toast.LENGTH_SHORT).show();
            holderNameEdit.requestFocus();
            isPrepared = false;
        } else if(!isBankSelected()){
            Toast.makeText(getContext(), "Selecione o banco", Toast.LENGTH_SHORT).show();
            isPrepared = false;
        } else if(!isAgencyNumberValid()){
            Toast.makeText(getContext(), "Digite o número da aĝencia", Toast.LENGTH_SHORT).show();
            agencyNumberEdit.requestFocus();
            isPrepared = false;
        } else if(!isAccountNumberValid()){
            Toast.makeText(getContext(), "Digite o número da conta", Toast.LENGTH_SHORT).show();
            accountNumberEdit.requestFocus();
            isPrepared = false;
        }

        return isPrepared;
    }

    private boolean isHolderNameValid(){
        // Trimming first means a single name with trailing spaces, such as "Ana ", still fails the
        // space test below.
        String value = holderNameEdit.getText().toString().trim();
        // Example: "Ana Souza" passes, being letters and one space; "Ana" fails the space check,
        // and "Ana 2" fails the pattern, whose range U+00C0 to U+00FF admits accented Latin
        // letters.
        Pattern lettersPattern = Pattern.compile("^[a-zA-Z\\u00C0-\\u00FF ]+$", Pattern.CASE_INSENSITIVE);
        return value.contains(" ") && lettersPattern.matcher(value).find();
    }

    private boolean isBankSelected(){
        return !("Banco".equals(bankSpinner.getText()));
    }

    private boolean isAgencyNumberValid(){
        // Only length matters, so a single character of any kind is enough.
        String value = agencyNumberEdit.getText().toString();
        return value.length() > 0;
    }

    private boolean isAccountNumberValid(){
        // Same rule as the agency: any non-empty text is accepted.
        String value = accountNumberEdit.getText().toString();
        return value.length() > 0;
    }

    /**
     * Implemented by the caller and registered with setSubmitCallback; it is called at most once
     * per accepted press.
     */
    public interface SubmitCallback{
        void onValidInput();
    }
}
