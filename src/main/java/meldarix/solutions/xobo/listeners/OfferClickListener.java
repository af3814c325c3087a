/*
 * Callback for an offer click, given its position, the Offer and two image views.
 */
package meldarix.solutions.xobo.listeners;

import android.widget.ImageView;

import meldarix.solutions.xobo.models.Offer;

public interface OfferClickListener {
	void onOfferClicked(int position, Offer offer, ImageView barOfferImageView, ImageView offerImageView);
}
