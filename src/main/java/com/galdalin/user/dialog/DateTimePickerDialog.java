/*
 * Lets the user pick a future date and time and hands the chosen moment, in milliseconds, back to
 * a target fragment as the date extra. The factories store the start moment and a timeOnly flag,
 * and onCreate raises a past start to just after now. onCreateDialog builds date and time pickers
 * bounded either to about the next month or, in timeOnly mode, to a twelve-hour window of whole
 * hours from 10 to 17. OK rebuilds the moment from both pickers and rejects anything earlier than
 * when the dialog was created.
 */
package com.galdalin.user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.galdalin.user.R;
import com.galdalin.user.fragment.DefaultFragment;

import java.util.Calendar;

public class DateTimePickerDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    public static final int REQUEST_CODE_DATE_UPDATE = 2011;

    long mDate;
    /**
     * Taken once in onCreate; it is both the lower bound for the pickers and the cut-off for
     * rejecting a choice, so a dialog left open keeps the older moment.
     */
    long currentTime;
    boolean timeOnly = false;

    DatePicker mDatePicker;
    TimePicker mTimePicker;

    public static final DateTimePickerDialog newInstance(long date) {
        DateTimePickerDialog f = new DateTimePickerDialog();
        f.setStyle(STYLE_NORMAL, R.style.Theme_SelectDate);

        Bundle args = new Bundle();
        args.putLong("date", date);
        f.setArguments(args);

        return f;
    }

    public static final DateTimePickerDialog newInstance(long date, boolean timeOnly) {
        DateTimePickerDialog f = new DateTimePickerDialog();
        f.setStyle(STYLE_NORMAL, R.style.Theme_SelectDate);

        Bundle args = new Bundle();
        args.putBoolean("timeOnly", timeOnly);
        args.putLong("date", date);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        currentTime = System.currentTimeMillis();
        mDate = args.getLong("date");
        timeOnly = args.getBoolean("timeOnly");

        // Example: a stored date of 0 becomes the creation moment plus 1 ms, so the pickers never
        // open on a past moment.
        if ( mDate < currentTime ) {
            mDate = currentTime + 1;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_time, null);

        builder.setView(v);

        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        mDatePicker = (DatePicker) v.findViewById(R.id.date_picker);

        if ( timeOnly ) {
            mDatePicker.setMinDate(mDate);
            // The int product is 43,200,000 ms, twelve hours, and the minus 1 keeps the window one
            // millisecond short of that.
            mDatePicker.setMaxDate(mDate + (60 * 60 * 1000 * 12) - 1);
        }

        mTimePicker = (TimePicker) v.findViewById(R.id.time_picker);

        if ( timeOnly ) {
            mTimePicker.setIs24HourView(true);
            mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                    // Hours outside 10 to 17 snap back to the nearest bound and any minute to 0,
                    // so only whole hours from 10:00 to 17:00 can be chosen.
                    if ( hourOfDay < 10 ) {
                        timePicker.setCurrentHour(10);
                    }
                    else if ( hourOfDay > 17 ) {
                        timePicker.setCurrentHour(17);
                    }

                    if ( minute > 0 ) {
                        timePicker.setCurrentMinute(0);
                    }
                }
            });
        }

        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mDate);

        if ( ! timeOnly )
        {
            mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

            try {
                mDatePicker.setMinDate(currentTime);
            } catch (Exception ignored) {}

            try {
                // Long literals keep the product from overflowing int: 86,400,000 ms a day times
                // 365 over 12 is 2,628,000,000 ms, about 30.4 days.
                mDatePicker.setMaxDate(currentTime + 60l * 60l * 1000l * 24l * 365l / 12l);
            } catch (Exception ignored) {}
        }

        // Both modes start the time picker at the hour and minute of mDate; in timeOnly mode the
        // date picker gets only the bounds set above.
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                Calendar c = Calendar.getInstance();
                // Seconds are forced to 0, so a pick in the creation minute falls before
                // currentTime: opened at 14:30:20, choosing 14:30 gives 14:30:00 and is rejected.
                c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);

                if ( c.getTimeInMillis() < currentTime ) {
                    DefaultFragment.showAlert(getActivity(), "Please choose a valid time");
                    return;
                }

                Intent data = new Intent();
                data.putExtra("date", c.getTimeInMillis());

                try {
                    // Any exception while delivering the result, such as when no target fragment
                    // is set, is ignored.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                } catch (Exception ignored) {}
                // falls through to dismiss
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Acts only on the positive button, repeating the OK-button check and delivery, but does
        // not dismiss the dialog itself.
        if ( which != DialogInterface.BUTTON_POSITIVE ) return;

        Calendar c = Calendar.getInstance();
        c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);

        if ( c.getTimeInMillis() < currentTime ) {
            DefaultFragment.showAlert(getActivity(), "Please choose a valid time");
            return;
        }

        Intent data = new Intent();
        data.putExtra("date", c.getTimeInMillis());

        try {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        } catch (Exception ignored) {}
    }
}
