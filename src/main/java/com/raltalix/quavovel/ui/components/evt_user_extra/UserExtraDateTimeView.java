/*
 * Shows a date field as a read-only text box with a calendar button that opens a date picker
 * dialog. The stored value uses the pattern yyyy-MM-dd'T'HH:mm:ss, while the box shows the date in
 * the device's locale format. currentDate links the two: init parses it, the picker sets it and
 * setText reads it. Typing is disabled, so the picker is the only way to change the value.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserExtraDateTimeView extends UserExtraStringView {
    /**
     * Dialog fragment that wraps the platform date picker; the start date and the listener must be
     * set before it is shown.
     */
    public static class DatePickerFragment extends DialogFragment {
        private DatePickerDialog.OnDateSetListener listener;
        private Date startDate;

        public DatePickerFragment() {
        }

        public void setStartDate(Date value) {
            startDate = value;
        }

        public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start from the given date, or from today when none is set
            final Calendar c = Calendar.getInstance();
            if (startDate == null) {
                startDate = new Date();
            }
            c.setTime(startDate);
            int year = c.get(Calendar.YEAR);
            // Calendar months are zero-based and DatePickerDialog takes them the same way, so they
            // pass through unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }
    }

    /**
     * Parsed form of the stored value, or null when the value could not be parsed. Like other
     * fields set from init, it must not get an initializer.
     */
    private Date currentDate;

    public UserExtraDateTimeView(Context context) {
        super(context);
    }

    public UserExtraDateTimeView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
        super(context, evtUserExtra, parametriEvtUser);
    }

    public UserExtraDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        try { // yyyy-MM-dd'T'HH:mm:ss -> 2016-11-07T00:00:00
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // A parse failure leaves currentDate null, so the picker opens on today and setText
            // shows the raw string.
            currentDate = sdf.parse(value());
        } catch (ParseException e) {
        }

        // Parsing must come before super.init, because super.init calls setText, which formats
        // currentDate.
        super.init();
    }
    @Override
    protected View createEditorView() {
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(w, h);
        mainLayoutParams.setMargins(0, 0, 0, 0);

        RelativeLayout main = new RelativeLayout(getContext());
        main.setClickable(false);

        // The base class records this inner EditText as its editor, so setText and setSingleLine
        // keep working even though a wrapper is returned.
        EditText editText = (EditText) super.createEditorView();
        editText.setClickable(false);
        editText.setFocusable(false);
        editText.setEnabled(false);

        // A square wrap-content button placed over the right end of the text box, centred
        // vertically and 2 dp from the edge.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(h, h);
        buttonLayoutParams.setMarginEnd(Math.round(2 * Utility.getDensity(null)));
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_END);

        final int padding = Math.round(6.0f * Utility.getDensity(null));
        TextAwesome btnCalendar = null;
        if (editable()) {
            btnCalendar = new TextAwesome(getContext());
            btnCalendar.setClickable(true);
            btnCalendar.setText(R.string.fa_calendar);
            btnCalendar.setTextColor(ThemeSettings.Cell.textColor());
            btnCalendar.setGravity(Gravity.CENTER);
            btnCalendar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            btnCalendar.setPadding(padding, padding, padding, padding);
            btnCalendar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateTimePicker();
                }
            });
        }

        main.addView(editText);
        if (btnCalendar != null) {
            main.addView(btnCalendar);
            btnCalendar.setLayoutParams(buttonLayoutParams);
        }
        main.setLayoutParams(mainLayoutParams);

        return main;
    }

    private void showDateTimePicker() {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setStartDate(currentDate);

        newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // The time is forced to midnight, so the stored value always ends in T00:00:00.
                cal.set(year, monthOfYear, dayOfMonth,0,0,0);
                currentDate = cal.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // setText fires the text watcher, which stores the locale-formatted string; the
                // setValue that follows overwrites it with the fixed pattern, so this order must
                // stay.
                setText(sdf.format(currentDate));
                setValue(sdf.format(currentDate));
            }
        });

        // The context must be an Activity, because the fragment manager is taken from it.
        newFragment.show(((Activity)getContext()).getFragmentManager(), "datePicker");
    }

    @Override
    public void setText(String value) {
        try {
            // Formats currentDate in the device's short date format. When currentDate is null the
            // format call fails and the catch shows the raw value instead.
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(getContext());
            super.setText(sdf.format(currentDate));
        }catch (Exception e){
            super.setText(value);
        }
    }
}
