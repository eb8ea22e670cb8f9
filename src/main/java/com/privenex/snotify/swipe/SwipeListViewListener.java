package com.privenex.snotify.swipe;

/**
 * Callback methods to get events from a swipe list view
 */
public interface SwipeListViewListener {

	/**
	 * Called when open item
	 *
	 * @param position
	 * @param toRight
	 */
	void onOpened(final int position, final boolean toRight);

	/**
	 * Called when close item
	 *
	 * @param position
	 * @param fromRight
	 */
	void onClosed(final int position, final boolean fromRight);

	/**
	 * Called when choose item
	 *
	 * @param position
	 * @param selected
	 */
	void onChoiceChanged(final int position, final boolean selected);

	/**
	 * Called when user choose items
	 */
	void onChoiceStarted();

	/**
	 * Called when choice mode was ended
	 */
	void onChoiceEnded();

	/**
	 * Called when reach first item
	 */
	void onFirstListItem();

	/**
	 * Called when reach last item
	 */
	void onLastListItem();

	/**
	 * Called when the list changed
	 */
	void onListChanged();

	/**
	 * Called when an item is moved
	 *
	 * @param position
	 * @param x
	 */
	void onMove(final int position, final float x);

	/**
	 * Called when click on front view
	 *
	 * @param position
	 */
	void onClickFrontView(final int position);

	/**
	 * Called when click on back view
	 *
	 * @param position
	 */
	void onClickBackView(final int position);

	/**
	 * Called when opening item
	 *
	 * @param position
	 * @param action
	 * @param right
	 */
	void onStartOpen(final int position, final int action, final boolean right);

	/**
	 * Called when starting closing item
	 *
	 * @param position
	 * @param right
	 */
	void onStartClose(final int position, final boolean right);


	/**
	 * Called when dismissing item
	 * @param reverseSortedPositions
	 */
	void onDismiss(int[] reverseSortedPositions);

	/**
	 * Called to get the swipe mode for an item
	 *
	 * @param position
	 * @return swipe mode
	 */
	int onChangeSwipeMode(int position);

}
