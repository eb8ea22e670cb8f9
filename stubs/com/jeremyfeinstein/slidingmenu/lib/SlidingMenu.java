package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

/**
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib, not available here):
 * a small working replacement with only the members this app calls. attachToActivity moves the
 * activity's content view into this layout and puts the menu layout beside it at the left edge,
 * behind-width wide and hidden until showMenu or toggle. The menu lies over the content instead of
 * pushing it aside, for either slide style, and there are no drag gestures: the touch modes,
 * shadow, fade, selector and sliding settings are accepted and not drawn.
 */
public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;

	public static final int LEFT = 0;

	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout menuFrame;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		// Touches on the open menu don't reach the content under it.
		menuFrame.setClickable(true);
		menuFrame.setVisibility(View.GONE);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.LEFT));
	}

	/**
	 * Only a left menu is laid out, whatever the mode; the library also has right and two-sided
	 * menus.
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setTouchModeBehind(int touchMode) {
	}

	public void setTouchmodeMarginThreshold(int threshold) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setSelectorEnabled(boolean enabled) {
	}

	public void setSlidingEnabled(boolean enabled) {
	}

	public void setActionBarSlideIcon(ActionBarSlideIcon icon) {
	}

	/**
	 * The width of the menu, in pixels.
	 */
	public void setBehindWidth(int width) {
		ViewGroup.LayoutParams params = menuFrame.getLayoutParams();
		params.width = width;
		menuFrame.setLayoutParams(params);
	}

	/**
	 * Inflates the layout as the menu, in place of any earlier one.
	 */
	public void setMenu(int res) {
		View menu = LayoutInflater.from(getContext()).inflate(res, null);
		menuFrame.removeAllViews();
		menuFrame.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the activity's content view under this layout and puts this layout in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: even SLIDING_WINDOW moves only the content view's children, where
		// the library moves the whole window decor.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int i = 0;
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child, i++, child.getLayoutParams());
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return menuFrame.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		menuFrame.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		menuFrame.setVisibility(View.GONE);
	}

	/**
	 * The switch is instant; the library animates the slide.
	 */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}
}
