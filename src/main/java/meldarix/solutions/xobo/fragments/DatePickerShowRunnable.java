package meldarix.solutions.xobo.fragments;

/**
 * Lets a background task hand the picker to runOnUiThread, which calls j on it there.
 */
public final class DatePickerShowRunnable implements Runnable {
   final e.b.a.l_2 datePicker;

   public DatePickerShowRunnable(e.b.a.l_2 datePicker) {
      this.datePicker = datePicker;
   }

   @Override
   public final void run() {
      this.datePicker.j();
   }
}
