package meldarix.solutions.xobo.listeners;

/**
 * Called with the menu item id of the bubble that was tapped.
 */
public interface BubbleClickListener {
	void onBubbleClicked(int itemId);
}
