/*
 * Wraps an already built date picker so its show() can be posted to the UI thread from a
 * background task.
 */
package meldarix.solutions.xobo.fragments;
import com.applandeo.materialcalendarview.DatePicker;

public final class DatePickerShowRunnable implements Runnable {
   final DatePicker datePicker;

   public DatePickerShowRunnable(DatePicker datePicker) {
      this.datePicker = datePicker;
   }

   @Override
   public final void run() {
      this.datePicker.show();
   }
}
