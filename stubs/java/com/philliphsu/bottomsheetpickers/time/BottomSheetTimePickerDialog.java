package com.philliphsu.bottomsheetpickers.time;

import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for the bottomsheetpickers library, which no registry serves: the base of its time
 * pickers, with the listener that gets the chosen time.
 */
public abstract class BottomSheetTimePickerDialog extends DialogFragment {
    protected OnTimeSetListener listener;

    public interface OnTimeSetListener {
        void onTimeSet(ViewGroup viewGroup, int hourOfDay, int minute);
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }
}
