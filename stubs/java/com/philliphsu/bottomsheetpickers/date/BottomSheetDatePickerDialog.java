package com.philliphsu.bottomsheetpickers.date;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Stand-in for the bottomsheetpickers library, which no registry serves: shows the platform's date
 * picker and hands the chosen date to the listener.
 */
public class BottomSheetDatePickerDialog extends DatePickerDialog {
    private OnDateSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;

    public static BottomSheetDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        BottomSheetDatePickerDialog dialog = new BottomSheetDatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the platform's stock date dialog instead of the library's own calendar views, which
     * the library shows in a bottom sheet.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(requireContext(), (view, year, month, day) -> {
            if (listener != null) {
                listener.onDateSet(this, year, month, day);
            }
        }, year, monthOfYear, dayOfMonth);
    }
}
