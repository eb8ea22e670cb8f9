/*
 * onTouchEvent feeds every event to a GestureDetector, which drives the listener's callbacks. The
 * same event is always passed on to WebView, so scrolling and zooming keep working.
 * activateGestureDetector must run before any gesture is reported. The listener can be set or
 * replaced at any time, because the detector reads the field on each gesture.
 */
package com.privenex.snotify.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * WebView that reports horizontal swipes and taps on the page to a DiagonalTouchListener, once
 * activateGestureDetector has been called. A swipe counts when it moves more across than up or
 * down, so a slanting swipe counts too. The page still scrolls and zooms as usual.
 */
public class ObservableWebView extends WebView {

	public interface DiagonalTouchListener {
		/** A swipe to the left */
		void onSwipeNext();

		/** A swipe to the right */
		void onSwipePrev();

		/** A tap on the page */
		void onClick();
	}

	private DiagonalTouchListener diagonalTouchListener;
	private GestureDetector gestureDetector;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDiagonalTouchListener(DiagonalTouchListener diagonalTouchListener) {
		this.diagonalTouchListener = diagonalTouchListener;
	}

	public void activateGestureDetector(Context context) {
		// The paging touch slop, scaled for the screen density, is the least horizontal travel in
		// pixels that counts as a swipe.
		final int minDistance = ViewConfiguration.get(context).getScaledPagingTouchSlop();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (diagonalTouchListener != null)
					diagonalTouchListener.onClick();
				// onTouchEvent ignores the detector's result, so a tap also reaches the page's own
				// links.
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A null e1 gives no start point to measure from, so no swipe is reported.
				if (diagonalTouchListener == null || e1 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// e.g. dx = -120 and dy = 80 with a slop of 24 is a swipe to the left and calls
				// onSwipeNext, while dx = 60 and dy = 90 is ignored as mostly vertical; the
				// fling's velocity is not checked.
				if (Math.abs(dx) <= minDistance || Math.abs(dx) <= Math.abs(dy))
					return false;
				if (dx < 0)
					diagonalTouchListener.onSwipeNext();
				else
					diagonalTouchListener.onSwipePrev();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
