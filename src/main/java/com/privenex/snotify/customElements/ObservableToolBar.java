/*
 * Claims touches that land on the bar itself. A view gets the later events of a gesture only if it
 * accepts ACTION_DOWN, and the detector's onDown returning true does that. Touches that child
 * buttons handle never reach this onTouchEvent.
 */
package com.privenex.snotify.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Tool bar laid over the message. Once activateGestureDetector has been called it keeps every
 * gesture that starts on it outside its buttons, so a touch there never reaches the message below.
 */
public class ObservableToolBar extends FrameLayout {

	private GestureDetector gestureDetector;

	public ObservableToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void activateGestureDetector(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before activateGestureDetector runs, the bar behaves like a plain FrameLayout.
		if (gestureDetector != null)
			return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
