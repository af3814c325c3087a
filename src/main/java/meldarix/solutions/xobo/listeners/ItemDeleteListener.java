package meldarix.solutions.xobo.listeners;

/**
 * Called with the position of the item that was removed.
 */
public interface ItemDeleteListener {
	void onItemDeleted(int position);
}
