package meldarix.solutions.xobo.listeners;

/**
 * Called with the id of the category that was tapped.
 */
public interface CategoryClickListener {
	void onCategoryClicked(int categoryId);
}
