// Part of the date-range picker stand-in (com.applandeo material calendar view, not served): told the picked days.
package com.applandeo.materialcalendarview.listeners;

import java.util.Calendar;
import java.util.List;

public interface OnSelectDateListener {
    void onSelect(List<Calendar> calendars);
}
