package com.obmeza.android.ui.fragments.pagamentos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obmeza.android.R;
import com.obmeza.android.dialog.DateDialog;
import com.obmeza.android.utils.PersonCodeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * First payment step: the seller's phone, birth date and CPF. ShippingInfo checks isValid before
 * moving on and reads the getters when it registers the seller's wallet.
 */
public final class StepOne extends Fragment implements DateDialog.OnDialogResultListener {

    private static final String BIRTH_FORMAT = "dd/MM/yyyy";

    EditText phone;
    EditText birth;
    EditText cpf;

    private int userViewCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pagamento_step_1, container, false);

        phone = (EditText) v.findViewById(R.id.edit_phone);
        birth = (EditText) v.findViewById(R.id.edit_birth);
        cpf = (EditText) v.findViewById(R.id.edit_cpf);

        // getPhone's readers split on the space and strip the dash, so the mask fixes that shape.
        phone.addTextChangedListener(Mask.insert("(##) #####-####", phone));
        cpf.addTextChangedListener(Mask.insert("###.###.###-##", cpf));

        // The birth field is not typed into; a tap opens the date picker on the current value.
        birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateDialog dateDialog = DateDialog.newInstance(birth.getText().toString(), BIRTH_FORMAT);
                dateDialog.setOnDialogResultListener(StepOne.this);
                dateDialog.show(getChildFragmentManager(), DateDialog.TAG);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A picker restored after recreation has lost its listener; it is given this one again.
        DateDialog dateDialog = (DateDialog) getChildFragmentManager().findFragmentByTag(DateDialog.TAG);
        if (dateDialog != null) {
            dateDialog.setOnDialogResultListener(this);
        }
    }

    @Override
    public void onDialogResult(@Nullable Calendar calendar, @Nullable String dateString) {
        // A cancelled picker reports null and leaves the field as it was.
        if (dateString != null && birth != null) {
            birth.setText(dateString);
            markField(birth, isBirthValid());
            cpf.requestFocus();
        }
    }

    /**
     * Marks every field with the check or error icon and is true only when all three pass.
     */
    public boolean isValid() {
        boolean validPhone = isPhoneValid();
        boolean validBirth = isBirthValid();
        boolean validCpf = isCpfValid();

        markField(phone, validPhone);
        markField(birth, validBirth);
        markField(cpf, validCpf);

        return validPhone && validBirth && validCpf;
    }

    private void markField(EditText field, boolean valid) {
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, valid ? R.drawable.ic_check_ok : R.drawable.ic_check_error, 0);
        field.setTag(valid);
    }

    /**
     * Area code plus an 8 digit (landline) or 9 digit (mobile) number.
     */
    private boolean isPhoneValid() {
        int digits = getDigits(phone).length();
        return digits == 10 || digits == 11;
    }

    /**
     * A real calendar date before today, written as dd/MM/yyyy.
     */
    private boolean isBirthValid() {
        SimpleDateFormat format = new SimpleDateFormat(BIRTH_FORMAT, new Locale("pt", "BR"));
        format.setLenient(false);
        try {
            Date date = format.parse(birth.getText().toString());
            return date.before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private boolean isCpfValid() {
        String digits = getDigits(cpf);
        return digits.length() == 11 && PersonCodeUtils.isCpfValid(digits);
    }

    private static String getDigits(EditText field) {
        return field.getText().toString().replaceAll("[^0-9]", "");
    }

    public void incrementUserView() {
        userViewCount++;
    }

    public int getUserViewCount() {
        return userViewCount;
    }

    /**
     * As shown, for example "(21) 98765-4321".
     */
    public String getPhone() {
        return phone.getText().toString();
    }

    /**
     * As shown, dd/MM/yyyy.
     */
    public String getBirth() {
        return birth.getText().toString();
    }

    /**
     * The CPF digits without the mask's dots and dash.
     */
    public String getCpf() {
        return getDigits(cpf);
    }
}
