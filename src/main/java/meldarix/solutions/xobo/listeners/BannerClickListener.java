/*
 * Callback for a banner click, given its position, the Banner and two image views.
 */
package meldarix.solutions.xobo.listeners;

import android.widget.ImageView;

import meldarix.solutions.xobo.models.Banner;

public interface BannerClickListener {
	void onBannerClicked(int position, Banner banner, ImageView barBannerImageView, ImageView offerImageView);
}
