package com.philliphsu.bottomsheetpickers.date;

import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for the bottomsheetpickers library, which no registry serves: the base of its date
 * pickers, with the listener that gets the chosen date.
 */
public abstract class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
