/*
 * Date picker shown in a support DialogFragment. newInstance stores an optional start date and
 * pattern as arguments, onCreateDialog parses them to seed a DatePickerDialog, and a pick or a
 * cancel is reported to the listener. getDateFormat rebuilds the same pattern for both parsing and
 * formatting, so the result comes back in the format the caller passed in.
 */
package com.obmeza.android.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import com.obmeza.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TAG = DateDialog.class.getName();
    private static final String ARG_DATE_STRING = "date-string";
    private static final String ARG_DATE_FORMAT = "date-format";
    private static final String DATE_FORMAT_STRING = "dd/MM/yyyy";
    /**
     * The listener is not kept in the arguments, so a fragment recreated by the system has no
     * listener until the caller sets it again.
     */
    private OnDialogResultListener mListener;

    public static DateDialog newInstance(@Nullable String dateString, @Nullable String dateFormat) {
        Bundle args = new Bundle();
        args.putString(ARG_DATE_STRING, dateString);
        // A null pattern is never stored, so getDateFormat then uses dd/MM/yyyy.
        if (dateFormat != null) {
            args.putString(ARG_DATE_FORMAT, dateFormat);
        }
        DateDialog dateDialog = new DateDialog();
        dateDialog.setArguments(args);

        return dateDialog;
    }

    public void setOnDialogResultListener(OnDialogResultListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SimpleDateFormat dateFormat = getDateFormat();
        String dateString = getArguments().getString(ARG_DATE_STRING);

        Calendar calendar;

        try {
            Date date = dateFormat.parse(dateString);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        } catch (NullPointerException | ParseException e) {
            calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -27);
        }

        int year = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, which is the base DatePickerDialog expects, so no
        // shift is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), R.style.DialogTheme, this, year, month, day);
    }

    @NonNull
    private SimpleDateFormat getDateFormat() {
        String dateFormatString = getArguments().getString(ARG_DATE_FORMAT, DATE_FORMAT_STRING);
        // Built fresh on each call with a fixed pt-BR locale, so any month or weekday names in a
        // custom pattern are Portuguese.
        return new SimpleDateFormat(dateFormatString, new Locale("pt", "BR"));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d("LOGD", "DIALOG CANCELLED");
        if (mListener != null)
            mListener.onDialogResult(null, null);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so choosing day 5 of the third month gives monthOfYear 2 and,
        // with the default pattern, text that starts 05/03/.
        GregorianCalendar setDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        SimpleDateFormat dateFormat = getDateFormat();
        String setDateString = dateFormat.format(setDate.getTime());
        if (mListener != null)
            mListener.onDialogResult(setDate, setDateString);
    }

    public interface OnDialogResultListener {
        void onDialogResult(@Nullable Calendar calendar, @Nullable String dateString);
    }
}
