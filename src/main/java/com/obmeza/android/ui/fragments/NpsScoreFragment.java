package com.obmeza.android.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.obmeza.android.R;

/**
 * Fragmento reponsável por gerar as opções de valores
 * que um usuário pode selecionar para avaliar o aplicativo.
 */
public class NpsScoreFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = NpsScoreFragment.class.getName();

    /**
     * Score mínimo
     */
    private static final int MIN_SCORE = 0;

    /**
     * Score máximo
     */
    private static final int MAX_SCORE = 10;

    /** Referência ao RadioGroup que gerencia a seleção de scores */
    @InjectView(R.id.radiogroup_nps_score) RadioGroup mScoreRadioGroup;

    /** Botão usado para enviar o score selecionado */
    @InjectView(R.id.action_send) Button mSendButton;

    /** Referência ao listener para notificação da ação do usuário */
    private ScoreCallback mCallback;

    /**
     * No arguments are needed because the score buttons come from the layout.
     */
    public static NpsScoreFragment newInstance() {
        return new NpsScoreFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ScoreCallback; the rethrown exception names the missing
            // interface.
            this.mCallback = (ScoreCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("Cliente deve implementar %1$s - %2$s",
                    ScoreCallback.class.getName(), e.getMessage()));
        }
    }

    /**
     * Older platforms call only this overload, so the callback is also assigned here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mCallback = (ScoreCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("Cliente deve implementar %1$s - %2$s",
                    ScoreCallback.class.getName(), e.getMessage()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nps_score, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observando seleção do score
        mScoreRadioGroup.setOnCheckedChangeListener(this);
        mSendButton.setEnabled(false);
        // Gerando valores NPS.
        showLevels();
    }

    /**
     * Percorre todos os botões de score e atribui um valor correspendente a seu posicionamento na lista.
     */
    private void showLevels() {
        // Only RadioButton children are numbered, and at most MAX_SCORE - MIN_SCORE + 1 of them;
        // with 11 buttons the tags run 0 to 10, and extra buttons stay untagged.
        int count = MIN_SCORE;
        for (int i = 0; i < mScoreRadioGroup.getChildCount(); i++) {
            View child = mScoreRadioGroup.getChildAt(i);
            if (child instanceof RadioButton && count <= MAX_SCORE) {
                ((RadioButton) child).setText(String.valueOf(count));
                child.setTag(count);
                count++;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // -1 means the selection was cleared, so there is no button to read.
        if (checkedId == -1) return;
        RadioButton checkedButton = ButterKnife.findById(group, checkedId);
        // The selection is reported on every change, before send is pressed; an untagged button
        // would throw when its null tag is unboxed.
        mCallback.onScoreSelected((int) checkedButton.getTag());
        // Habilitando botão de envio quando uma nota for definida
        if (checkedButton.isChecked() && !mSendButton.isEnabled()) {
            mSendButton.setEnabled(true);
        }
    }

    @OnClick({R.id.action_send})
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.action_send:
                // Notifica o usuário que avaliação foi efetuada
                RadioButton checked = ButterKnife.findById(mScoreRadioGroup,
                        mScoreRadioGroup.getCheckedRadioButtonId());
                // Send is enabled only after a check, so a checked button exists here.
                mCallback.onScoreSubmit((int) checked.getTag());
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Interface usada para observar as ações do usuário.
     * O programador pode escolher se o score deve ser enviado
     * logo após seleção ou se o deve ser confirmado com um ação
     * adicional.
     */
    public interface ScoreCallback {

        /**
         * Responsável por obter ao usuário o que foi selecionado.
         *
         * @param score score NPS
         */
        void onScoreSelected(int score);

        /**
         * Responsável por enviar o score da presente avaliação,
         * após o usuário confirmar o valor.
         *
         * @param score score NPS
         */
        void onScoreSubmit(int score);
    }
}
