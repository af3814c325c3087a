package meldarix.solutions.xobo.fragments;

/**
 * Calls j() on the picker it holds when run.
 */
public final class DatePickerShowRunnable implements Runnable {
   final e.b.a.l_2 picker;

   public final void run() {
      this.picker.j();
   }

   public DatePickerShowRunnable(e.b.a.l_2 picker) {
      this.picker = picker;
   }
}
