package meldarix.solutions.xobo.listeners;

/**
 * Called with the new position whenever the current item changes.
 */
public interface ItemPositionListener {
	void onPositionChanged(int position);
}
