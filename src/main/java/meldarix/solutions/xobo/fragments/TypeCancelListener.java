/*
 * Stateless, do-nothing click handler kept as one shared instance; the type dialog in
 * PreferenceRealEstateOffersFragment uses it for its Cancel button.
 */
package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

final class TypeCancelListener implements DialogInterface.OnClickListener {
    public static final TypeCancelListener INSTANCE = new TypeCancelListener();

    TypeCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing to do: the dialog dismisses itself
    }
}
