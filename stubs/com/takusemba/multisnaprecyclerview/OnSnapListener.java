// Part of the MultiSnapRecyclerView stand-in: told the position the list snapped to.
package com.takusemba.multisnaprecyclerview;

public interface OnSnapListener {
    void snapped(int position);
}
