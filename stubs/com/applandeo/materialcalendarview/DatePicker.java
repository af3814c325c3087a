// Stand-in for the date-range picker dialog (com.applandeo material calendar view, not served): two Android date
// pickers, first and last day; OK hands every day of that range, in order, to the listener.
package com.applandeo.materialcalendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.applandeo.materialcalendarview.listeners.OnSelectDateListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePicker {
    private final Context context;
    private final OnSelectDateListener listener;
    private final Calendar date;
    private final Calendar maximumDate;

    public DatePicker(Context context, OnSelectDateListener listener, Calendar date, Calendar maximumDate) {
        this.context = context;
        this.listener = listener;
        this.date = date != null ? date : Calendar.getInstance();
        this.maximumDate = maximumDate;
    }

    /**
     * In this stub the dialog is two plain Android date pickers, first and last day, instead of
     * the library's calendar view where days are tapped; OK passes every day between the two,
     * inclusive.
     */
    public AlertDialog show() {
        android.widget.DatePicker first = picker();
        android.widget.DatePicker last = picker();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(first);
        layout.addView(last);
        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onSelect(range(first, last)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private android.widget.DatePicker picker() {
        android.widget.DatePicker picker = new android.widget.DatePicker(context);
        picker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        if (maximumDate != null) {
            picker.setMaxDate(maximumDate.getTimeInMillis());
        }
        return picker;
    }

    static List<Calendar> range(android.widget.DatePicker first, android.widget.DatePicker last) {
        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(first.getYear(), first.getMonth(), first.getDayOfMonth());
        Calendar to = Calendar.getInstance();
        to.clear();
        to.set(last.getYear(), last.getMonth(), last.getDayOfMonth());
        List<Calendar> days = new ArrayList<>();
        for (Calendar day = (Calendar) from.clone(); !day.after(to); day.add(Calendar.DAY_OF_MONTH, 1)) {
            days.add((Calendar) day.clone());
        }
        return days;
    }
}
