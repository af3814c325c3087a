package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

/**
 * One shared instance; a department tapped before cancel stays selected.
 */
final class DepartmentCancelListener implements DialogInterface.OnClickListener {
    public static final DepartmentCancelListener instance = new DepartmentCancelListener();

    DepartmentCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing to do: the dialog dismisses itself
    }
}
