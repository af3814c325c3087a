/*
 * Callback for a real-estate offer click, given its position, the OfferRealEstate object and two
 * image views.
 */
package meldarix.solutions.xobo.listeners;

import android.widget.ImageView;

import meldarix.solutions.xobo.models.OfferRealEstate;

public interface OfferRealEstateClickListener {
	void onOfferRealEstateClicked(int position, OfferRealEstate offer, ImageView barOfferRealEstateImageView, ImageView offerRealEstateImageView);
}
