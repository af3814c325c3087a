package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

/**
 * Layout states of a RecyclerView list.
 */
@Keep
public enum RecyclerViewEnum {
    /**
     * LOADING while fetching, NORMAL with items, EMPTY_STATE when nothing was found.
     */
    LOADING, NORMAL, EMPTY_STATE
}
