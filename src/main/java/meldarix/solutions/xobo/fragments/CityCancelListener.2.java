package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

/**
 * One shared instance; ticks made before cancel stay in cityChecked.
 */
final class CityCancelListener implements DialogInterface.OnClickListener {
    public static final CityCancelListener instance = new CityCancelListener();

    CityCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing to do: the dialog dismisses itself
    }
}
