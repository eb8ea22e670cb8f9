package com.jeremyfeinstein.slidingmenu.lib.actionbar;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for the SlidingMenu library's ActionBarSlideIcon (not available here): a small working
 * replacement that sets the icon as the action bar's home indicator. The open and close
 * descriptions are not used.
 */
public class ActionBarSlideIcon {

	public ActionBarSlideIcon(AppCompatActivity activity, int slideIconRes, int openContentDescRes,
			int closeContentDescRes) {
		activity.getSupportActionBar().setHomeAsUpIndicator(slideIconRes);
	}
}
