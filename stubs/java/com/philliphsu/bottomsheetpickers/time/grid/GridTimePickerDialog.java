package com.philliphsu.bottomsheetpickers.time.grid;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;

/**
 * Stand-in for the bottomsheetpickers library, which no registry serves: shows the platform's time
 * picker and hands the chosen time to the listener.
 */
public class GridTimePickerDialog extends BottomSheetTimePickerDialog {
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public static GridTimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        GridTimePickerDialog dialog = new GridTimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    /**
     * Returns the platform's stock time dialog instead of the library's own grid of numbers, which
     * the library shows in a bottom sheet.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireContext(), (view, hour, min) -> {
            if (listener != null) {
                listener.onTimeSet(view, hour, min);
            }
        }, hourOfDay, minute, is24HourMode);
    }
}
