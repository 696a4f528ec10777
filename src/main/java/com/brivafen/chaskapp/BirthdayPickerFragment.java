/*
 * Lets the user pick a birthday between 120 and 18 years before today, starting from a date passed
 * in. newInstance stores that date as epoch milliseconds in the arguments, and onCreate loads it
 * back into calendar. onCreateView sets the picker's limits and shows the stored date. The OK
 * button then writes the chosen date into calendar, hands it to the target fragment and closes the
 * dialog.
 */
package com.brivafen.chaskapp;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public final class BirthdayPickerFragment extends DialogFragment {

    private Calendar calendar = Calendar.getInstance();
    private DatePicker datePicker;

    /**
     * The date goes into the arguments Bundle under "time" because fragment arguments survive
     * recreation. The caller must also set an EditProfileFragment as the target fragment, because
     * the OK handler casts getTargetFragment() to that type.
     */
    public static BirthdayPickerFragment newInstance(Calendar calendar) {
        BirthdayPickerFragment frag = new BirthdayPickerFragment();
        Bundle args = new Bundle();
        args.putLong("time", calendar.getTime().getTime());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the "time" argument written by newInstance. The Calendar is then set to that
        // exact instant, including its time of day.
        long millis = getArguments().getLong("time");
        Date date = new Date(millis);
        calendar.setTime(date);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(getResources().getString(R.string.create_profile_birthday_hint));

        View view = inflater.inflate(R.layout.fragment_date_picker_dialog, container, false);
        datePicker = (DatePicker)view.findViewById(R.id.datePickerFragment_datePicker);


        // set limits for datepicker
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // With current year Y, the maximum is today's day and month in year Y-18, and the
            // minimum is the same day in year Y-120. Both limits come from the same Calendar, so
            // they keep the current time of day.
            final Calendar now = Calendar.getInstance();
            final int currentYear = now.get(Calendar.YEAR);
            now.set(Calendar.YEAR, currentYear-18);
            datePicker.setMaxDate(now.getTimeInMillis());
            now.set(Calendar.YEAR, currentYear-120);
            datePicker.setMinDate(now.getTimeInMillis());
        }


        // Calendar.MONTH is zero-based, and so is the month argument of DatePicker.updateDate, so
        // the value passes through unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        Button okButton = (Button)view.findViewById(R.id.datePickerFragment_acceptButton);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // set(year, month, day) keeps calendar's time-of-day fields. The same
                        // Calendar object is handed to the parent, so it shares this instance.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        EditProfileFragment parent = (EditProfileFragment) getTargetFragment();
                        parent.setBirthday(calendar); // update profile fragment
                        dismiss(); // close dialog
                    }
                }
        );

        return view;
    }
}
