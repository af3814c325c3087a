package meldarix.solutions.xobo.fragments;

import com.takusemba.multisnaprecyclerview.OnSnapListener;

/**
 * Set as the banner list's snap listener; it holds no state.
 */
public final class SnapListener implements OnSnapListener {

    SnapListener() {
    }

    // Snapping to a banner needs no reaction
    @Override
    public void snapped(int position) {
    }
}
