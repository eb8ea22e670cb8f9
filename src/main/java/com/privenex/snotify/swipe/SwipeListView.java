package com.privenex.snotify.swipe;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.privenex.snotify.R;

/**
 * ListView whose rows hold a front view laid over a back view, their ids given by the XML
 * attributes swipeFrontView and swipeBackView. A horizontal swipe on a row slides its front aside
 * (by offsetRight to the right, offsetLeft to the left) and shows the back; a swipe back,
 * closeAnimate or closeOpenedItems slide it closed. Rows without a front view (headers, footers)
 * don't swipe. Positions given to the listener are list positions, headers included.
 */
public class SwipeListView extends ListView {

	/** Returned by SwipeListViewListener.onChangeSwipeMode to keep the list's swipe mode */
	public final static int SWIPE_MODE_DEFAULT = -1;
	public final static int SWIPE_MODE_NONE = 0;
	public final static int SWIPE_MODE_BOTH = 1;
	public final static int SWIPE_MODE_RIGHT = 2;
	public final static int SWIPE_MODE_LEFT = 3;

	public final static int SWIPE_ACTION_REVEAL = 0;
	public final static int SWIPE_ACTION_NONE = 3;

	private int frontViewId;
	private int backViewId;
	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	private float offsetRight;
	private float offsetLeft;
	private long animationTime;
	private boolean swipeOpenOnLongPress;
	private SwipeListViewListener swipeListViewListener;

	// Open rows: position -> opened to the right
	private SparseBooleanArray opened = new SparseBooleanArray();

	private int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private View downRow;
	private View downFront;
	private boolean swiping;
	private boolean swipingRight;

	private ListAdapter adapter;
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rows may have moved to other positions, so none stays open.
			opened.clear();
			if (swipeListViewListener != null)
				swipeListViewListener.onListChanged();
		}
	};

	private View.OnClickListener frontClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (swipeListViewListener != null && position != INVALID_POSITION)
				swipeListViewListener.onClickFrontView(position);
		}
	};

	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (swipeListViewListener != null && position != INVALID_POSITION)
				swipeListViewListener.onClickBackView(position);
		}
	};

	private View.OnLongClickListener frontLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = getPositionForView(v);
			if (position == INVALID_POSITION || opened.indexOfKey(position) >= 0)
				return false;
			int mode = swipeModeOf(position);
			if (mode == SWIPE_MODE_NONE)
				return false;
			boolean right = mode != SWIPE_MODE_LEFT;
			if (swipeListViewListener != null)
				swipeListViewListener.onStartOpen(position, right ? swipeActionRight : SWIPE_ACTION_REVEAL, right);
			slide(position, true, right);
			return true;
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		frontViewId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
		backViewId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
		requestLayout();
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		super.setAdapter(adapter);
		this.adapter = adapter;
		opened.clear();
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
	}

	/**
	 * Slides the row at this position closed, if it is open.
	 */
	public void closeAnimate(int position) {
		int index = opened.indexOfKey(position);
		if (index < 0)
			return;
		boolean right = opened.valueAt(index);
		if (swipeListViewListener != null)
			swipeListViewListener.onStartClose(position, right);
		slide(position, false, right);
	}

	public void closeOpenedItems() {
		for (int i = opened.size() - 1; i >= 0; i--)
			closeAnimate(opened.keyAt(i));
	}

	/**
	 * Rows are recycled, so each row shown gets the open state of the position it now shows, and
	 * its front and back report their clicks.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = row.findViewById(frontViewId);
			if (front == null)
				continue;
			View back = row.findViewById(backViewId);
			int position = getFirstVisiblePosition() + i;
			if (!swiping || position != downPosition) {
				int index = opened.indexOfKey(position);
				front.setTranslationX(index < 0 ? 0 : openX(opened.valueAt(index)));
				if (back != null)
					back.setVisibility(index < 0 ? View.INVISIBLE : View.VISIBLE);
			}
			front.setOnClickListener(frontClick);
			if (swipeOpenOnLongPress)
				front.setOnLongClickListener(frontLongClick);
			if (back != null)
				back.setOnClickListener(backClick);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return onSwipeTouch(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return onSwipeTouch(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Follows a gesture on a row's front view; returns true while the gesture is a swipe of that
	 * row, which then takes all its events.
	 */
	private boolean onSwipeTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swiping = false;
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			downFront = null;
			if (downPosition != INVALID_POSITION) {
				downRow = getChildAt(downPosition - getFirstVisiblePosition());
				downFront = downRow.findViewById(frontViewId);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downFront == null)
				return false;
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (!swiping) {
				// A gesture that goes more up or down than across is left to the list.
				if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
					downFront = null;
					return false;
				}
				if (Math.abs(dx) <= touchSlop)
					return false;
				if (!startSwipe(dx > 0, ev)) {
					downFront = null;
					return false;
				}
			}
			float x = (opened.indexOfKey(downPosition) >= 0 ? openX(swipingRight) : 0) + dx;
			if (swipingRight)
				x = Math.max(0, Math.min(offsetRight, x));
			else
				x = Math.min(0, Math.max(-offsetLeft, x));
			downFront.setTranslationX(x);
			if (swipeListViewListener != null)
				swipeListViewListener.onMove(downPosition, x);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping)
				return false;
			swiping = false;
			// The row ends open when its front went past half the way.
			float offset = swipingRight ? offsetRight : offsetLeft;
			slide(downPosition, Math.abs(downFront.getTranslationX()) > offset / 2, swipingRight);
			downFront = null;
			return true;
		}
		return false;
	}

	/**
	 * Decides whether a swipe in this direction may move the touched row: an open row only slides
	 * back, a closed one opens as the swipe mode and the action allow.
	 */
	private boolean startSwipe(boolean toRight, MotionEvent ev) {
		int index = opened.indexOfKey(downPosition);
		if (index >= 0) {
			swipingRight = opened.valueAt(index);
			if (toRight == swipingRight)
				return false;
			if (swipeListViewListener != null)
				swipeListViewListener.onStartClose(downPosition, swipingRight);
		}
		else {
			int mode = swipeModeOf(downPosition);
			boolean allowed;
			if (toRight)
				allowed = (mode == SWIPE_MODE_BOTH || mode == SWIPE_MODE_RIGHT) && swipeActionRight == SWIPE_ACTION_REVEAL;
			else
				allowed = mode == SWIPE_MODE_BOTH || mode == SWIPE_MODE_LEFT;
			if (!allowed)
				return false;
			swipingRight = toRight;
			if (swipeListViewListener != null)
				swipeListViewListener.onStartOpen(downPosition, toRight ? swipeActionRight : SWIPE_ACTION_REVEAL, toRight);
		}
		swiping = true;
		View back = downRow.findViewById(backViewId);
		if (back != null)
			back.setVisibility(View.VISIBLE);
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		// The list and the touched view stop following this gesture.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	private int swipeModeOf(int position) {
		if (swipeListViewListener != null) {
			int mode = swipeListViewListener.onChangeSwipeMode(position);
			if (mode != SWIPE_MODE_DEFAULT)
				return mode;
		}
		return swipeMode;
	}

	private float openX(boolean right) {
		return right ? offsetRight : -offsetLeft;
	}

	/**
	 * Moves the row's front to its open or closed place in animationTime. onOpened or onClosed is
	 * called at the end when the row's state changed. A row off screen just takes the new state.
	 */
	private void slide(final int position, final boolean open, final boolean right) {
		final boolean changed = (opened.indexOfKey(position) >= 0) != open;
		if (open)
			opened.put(position, right);
		else
			opened.delete(position);
		View row = getChildAt(position - getFirstVisiblePosition());
		View front = row == null ? null : row.findViewById(frontViewId);
		final View back = row == null ? null : row.findViewById(backViewId);
		Runnable end = new Runnable() {
			@Override
			public void run() {
				if (!open && back != null)
					back.setVisibility(View.INVISIBLE);
				if (!changed || swipeListViewListener == null)
					return;
				if (open)
					swipeListViewListener.onOpened(position, right);
				else
					swipeListViewListener.onClosed(position, right);
			}
		};
		if (front == null) {
			end.run();
			return;
		}
		if (back != null)
			back.setVisibility(View.VISIBLE);
		front.animate().translationX(open ? openX(right) : 0).setDuration(animationTime).withEndAction(end);
	}
}
