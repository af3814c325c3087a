/*
 * Stateless Cancel handler for the category dialog, shared through INSTANCE; categoryIndices and
 * the category label keep their previous values.
 */
package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

final class CategoryCancelListener implements DialogInterface.OnClickListener {
   public static final CategoryCancelListener INSTANCE = new CategoryCancelListener();

   // Only closes the dialog
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
