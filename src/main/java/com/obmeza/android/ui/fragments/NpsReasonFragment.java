package com.obmeza.android.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.obmeza.android.R;
import com.obmeza.android.ui.handlers.CharacterCountTextWatcher;
import com.obmeza.android.ui.handlers.LineBreakTextWatcher;

/**
 * Fragmento responsável por exibir as opções de motivos
 * para o usuário fornecer ao avaliar o aplicativo.
 */
public class NpsReasonFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = NpsReasonFragment.class.getName();

    /**
     * Chaves usadas na criação do fragmento
     */
    private static final String ARG_SCORE = "nps-score";
    public static final String ARG_OPTIONS = "reason-options";

    /**
     * Comprimento máximo do texto para a opção 'Outro'
     */
    private static final int EDIT_MAX_LENGTH = 250;

    /** Referência ao RadioGroup que gerencia a seleção de motivos */
    @InjectView(R.id.radiogroup_nps_reason) RadioGroup mReasonRadioGroup;

    /** Referência ao botão da opção 'Outro' */
    @InjectView(R.id.compound_nps_other) RadioButton mOtherRadio;

    /** Referência ao campo de texto da opção 'Outro' */
    @InjectView(R.id.edit_nps_other) EditText mOtherOptionEdit;

    /** Referência ao botão para editar a opção 'Outro' */
    @InjectView(R.id.button_nps_other) Button mEditButton;

    /** Referência ao texto de monitoramento do comprimento no campo 'Outro' */
    @InjectView(R.id.text_character_count) TextView mCharCountText;

    /** Botão responsável por executar a ação de enviar a resposta */
    @InjectView(R.id.action_send) Button mActionButton;

    private ReasonCallback mCallback;

    /**
     * The options array is stored as given; each entry becomes one radio button whose tag is its
     * index, and 'Outro' gets tag options.length.
     */
    public static NpsReasonFragment newInstance(int score, @NonNull String[] options) {
        Bundle args = new Bundle();
        args.putInt(ARG_SCORE, score);
        args.putStringArray(ARG_OPTIONS, options);
        NpsReasonFragment fragment = new NpsReasonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ReasonCallback; a failed cast is rethrown with the interface
            // name so the cause is visible at attach time.
            this.mCallback = (ReasonCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("Cliente deve implementar %1$s - %2$s",
                    ReasonCallback.class.getName(), e.getMessage()));
        }
    }

    /**
     * The Activity overload covers platforms that call only onAttach(Activity); on newer ones both
     * may run and assign the same callback twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mCallback = (ReasonCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("Cliente deve implementar %1$s - %2$s",
                    ReasonCallback.class.getName(), e.getMessage()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nps_reason, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView scoreText = ButterKnife.findById(view, R.id.text_nps_score);
        // The score is only shown here; the fragment never reads it back for submission.
        scoreText.setText(String.valueOf(getArguments().getInt(ARG_SCORE)));
        // Ocultando componente referente a opção 'Outro'
        mOtherRadio.setVisibility(View.GONE);
        mOtherOptionEdit.setVisibility(View.GONE);
        mCharCountText.setVisibility(View.GONE);
        // Send stays disabled until a radio button is checked, so the send handler can assume a
        // selection exists.
        mActionButton.setEnabled(false);
        // Preparando os motivos
        showOptions(getArguments().getStringArray(ARG_OPTIONS));
    }

    /**
     * Exibe todas as opções de motivos ao usuário.
     *
     * @param options opções
     */
    private void showOptions(String[] options) {
        // Clearing the group first keeps a second call from duplicating the generated buttons.
        mReasonRadioGroup.removeAllViews();
        // Preparando opção 'Outro' se houver alguma opção
        if (options.length > 0) {
            // Definindo o identificador como 'total de opções' (indica se o índice não pertence as opções padrões)
            mOtherRadio.setTag(options.length);
            // Configurando o botão para a opção 'Outro'.
            mOtherRadio.setVisibility(View.VISIBLE);
            // 'Outro' has its own listener because it is managed apart from the group's checked
            // state.
            mOtherRadio.setOnCheckedChangeListener(getOtherRadioCheckedListener());
            // Configurando o campo de texto da opção 'Outro'
            showOtherOptionField();
        }
        // Gerando as opções de motivos pré definidas.
        for (int i = 0; i < options.length; i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(getActivity())
                    .inflate(R.layout.radio_button_nps, mReasonRadioGroup, false);
            // IDs start at 1 because -1 means "no selection" to RadioGroup; for three options the
            // IDs are 1, 2, 3 and the tags 0, 1, 2.
            radioButton.setId(i + 1);
            radioButton.setTag(i);
            radioButton.setText(options[i]);
            mReasonRadioGroup.addView(radioButton);
        }
        // Observando seleção dos botões
        mReasonRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Configura e exibe o campo de respsta para a opção 'Outro'.
     */
    private void showOtherOptionField() {
        // Preparando campo de texto
        InputFilter filters = new InputFilter.LengthFilter(EDIT_MAX_LENGTH);
        // setFilters replaces any filters from the layout, leaving only the 250-character limit.
        mOtherOptionEdit.setFilters(new InputFilter[]{filters});
        // Aplicando TextWatcher para cotrolar os 'line breaks'
        mOtherOptionEdit.addTextChangedListener(new LineBreakTextWatcher(mOtherOptionEdit));
        mOtherOptionEdit.setVisibility(View.VISIBLE);
        // Atualizando contador de caracteres no texto
        mCharCountText.setText(getString(R.string.character_count,
                mOtherOptionEdit.getText().length(), EDIT_MAX_LENGTH));
        // Definindo TextWatcher para contagem de caracteres
        mOtherOptionEdit.addTextChangedListener(
                new CharacterCountTextWatcher(mCharCountText, EDIT_MAX_LENGTH));
        // Mantendo modo apenas de visualização
        disableOtherOptionField();
        // Exibindo contador de caracteres
        mCharCountText.setVisibility(View.VISIBLE);
    }

    /**
     * Bloqueia a edição da opção 'Outro'.
     */
    private void disableOtherOptionField() {
        // Semi-transparent black marks the field as read-only while keeping its text visible.
        mOtherOptionEdit.setTextColor(Color.parseColor("#66000000"));
        // Desabilitando edição
        mOtherOptionEdit.clearFocus();
        // clearFocus runs before setFocusable(false) so the keyboard does not stay attached to a
        // field that can no longer hold focus.
        mOtherOptionEdit.setFocusable(false);
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mOtherOptionEdit.getWindowToken(), 0);
        // Exibindo botão para activar modo de edição
        mEditButton.setVisibility(View.VISIBLE);
    }

    /**
     * Habilita a edição da opção 'Outro'.
     */
    private void enableOtherOptionField() {
        // Habilitando edição do texto
        mEditButton.setVisibility(View.GONE);
        mOtherOptionEdit.setTextColor(getResources().getColor(android.R.color.black));
        // setFocusableInTouchMode also makes the view focusable, undoing disableOtherOptionField's
        // setFocusable(false) so requestFocus can succeed.
        mOtherOptionEdit.setFocusableInTouchMode(true);
        mOtherOptionEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mOtherOptionEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // clearCheck reports -1; returning early avoids looking up a view with that id.
        if (checkedId == -1) return;
        RadioButton checkedButton = ButterKnife.findById(group, checkedId);
        // Checking a predefined option unchecks 'Outro', so at most one of the two is checked.
        if (checkedButton.isChecked() && mOtherRadio.isChecked()) {
            // Desmarcando opção 'Outro' para não conflitar com as opções de motivos pré definidas
            mOtherRadio.setChecked(false);
        }
        // Habilitando botão de envio quando um motivo for definido
        if (checkedButton.isChecked() && !mActionButton.isEnabled()) {
            mActionButton.setEnabled(true);
        }
    }

    /**
     * Callback para observar a seleção da opção 'Outro'
     *
     * @return listener
     */
    private CompoundButton.OnCheckedChangeListener getOtherRadioCheckedListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // deve removar o observador para limpar os botões pré definidos
                    mReasonRadioGroup.setOnCheckedChangeListener(null);
                    mReasonRadioGroup.clearCheck();
                    mReasonRadioGroup.setOnCheckedChangeListener(NpsReasonFragment.this);
                    // Habilitando botão para enviar
                    if (!mActionButton.isEnabled()) {
                        mActionButton.setEnabled(true);
                    }
                    // Exibindo campo de edição
                    enableOtherOptionField();
                } else {
                    // Usuário desmarcou a opção para motivo personalizado
                    disableOtherOptionField();
                }
            }
        };
    }

    @OnClick({R.id.action_send, R.id.button_nps_other})
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.action_send:
                RadioButton checked;
                // 'Outro' is tested first because it is not held in mReasonRadioGroup's checked
                // id.
                if (mOtherRadio.isChecked()) {
                    checked = mOtherRadio;
                } else {
                    checked = ButterKnife.findById(mReasonRadioGroup,
                            mReasonRadioGroup.getCheckedRadioButtonId());
                }
                // A button without a tag submits -1; every button set up in showOptions has a tag.
                int tagId = checked.getTag() != null ? (int) checked.getTag() : -1;
                // For 'Outro' the typed text is submitted, which may be empty; otherwise the
                // option label is sent.
                String text = mOtherRadio.isChecked() ?
                        mOtherOptionEdit.getText().toString() : checked.getText().toString();
                mCallback.onReasonSubmit(tagId, text);
                break;
            case R.id.button_nps_other:
                // Possibilitando a edição da opção 'Outro'
                mOtherRadio.setChecked(true);
                enableOtherOptionField();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears view references when the view is destroyed, since the fragment can outlive its
        // view.
        ButterKnife.reset(this);
    }

    /**
     * Interface usada para notificar o usuário do aplicativo
     * quando o usuário selecionou um motivo.
     */
    public interface ReasonCallback {
        /**
         * Responsável por notificar o usuário o motivo que foi
         * selecionado. Lembrando que o valor `position` pode não
         * pertercer a lista de opções pré confuguradas. Caso seja
         * este o caso deve ser observado o segundo parametro.
         *
         * Dessa forma é possível saber se foi pressionado a opção
         * 'Outros'.
         *
         * @param position posição
         * @param reason   motivo
         */
        void onReasonSubmit(int position, @NonNull String reason);
    }

}
