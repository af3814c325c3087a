/*
 * Callback for a request click, given its position, the Request and one image view.
 */
package meldarix.solutions.xobo.listeners;

import android.widget.ImageView;

import meldarix.solutions.xobo.models.Request;

public interface RequestClickListener {
	void onRequestClicked(int position, Request request, ImageView storeImageView);
}
