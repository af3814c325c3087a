package meldarix.solutions.xobo.fragments;

/**
 * Told by a feed page whether a filter is on, with the page's position.
 */
public interface StatusListener {

    void onStatusChanged(boolean filterOn, int position);
}
