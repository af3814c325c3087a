// Part of the date-range picker stand-in: collects the picker's options; the colours are kept, not drawn.
package com.applandeo.materialcalendarview.builders;

import android.content.Context;

import com.applandeo.materialcalendarview.DatePicker;
import com.applandeo.materialcalendarview.listeners.OnSelectDateListener;

import java.util.Calendar;

public class DatePickerBuilder {
    final Context context;
    final OnSelectDateListener listener;
    int pickerType;
    Calendar date;
    Calendar maximumDate;
    int headerColor;
    int headerLabelColor;
    int abbreviationsBarColor;
    int pagesColor;
    int daysLabelsColor;
    int selectionColor;
    int dialogButtonsColor;

    public DatePickerBuilder(Context context, OnSelectDateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public DatePickerBuilder pickerType(int pickerType) {
        this.pickerType = pickerType;
        return this;
    }

    public DatePickerBuilder date(Calendar date) {
        this.date = date;
        return this;
    }

    public DatePickerBuilder maximumDate(Calendar maximumDate) {
        this.maximumDate = maximumDate;
        return this;
    }

    public DatePickerBuilder headerColor(int color) {
        this.headerColor = color;
        return this;
    }

    public DatePickerBuilder headerLabelColor(int color) {
        this.headerLabelColor = color;
        return this;
    }

    public DatePickerBuilder abbreviationsBarColor(int color) {
        this.abbreviationsBarColor = color;
        return this;
    }

    public DatePickerBuilder pagesColor(int color) {
        this.pagesColor = color;
        return this;
    }

    public DatePickerBuilder daysLabelsColor(int color) {
        this.daysLabelsColor = color;
        return this;
    }

    public DatePickerBuilder selectionColor(int color) {
        this.selectionColor = color;
        return this;
    }

    public DatePickerBuilder dialogButtonsColor(int color) {
        this.dialogButtonsColor = color;
        return this;
    }

    /**
     * build drops pickerType and every colour, so this stub always makes the same range dialog,
     * unlike the library, where pickerType chooses the selection mode and the colours style the
     * calendar.
     */
    public DatePicker build() {
        return new DatePicker(context, listener, date, maximumDate);
    }
}
