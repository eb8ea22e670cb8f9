/*
 * Holds the child views of one group row so an adapter can reuse them without walking the view
 * tree again. Each getter finds its view by child index inside the front RelativeLayout or the
 * back LinearLayout on first call and keeps it in a field; a setter stores a view directly, so the
 * lookup is skipped. The indexes fix the row layout: front child 0 is a RelativeLayout holding the
 * state layout and icon, child 1 the name, child 2 a LinearLayout of date, time and count.
 */
package com.privenex.snotify.messages;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GroupCell {

	private Button btn_delete;
	RelativeLayout rLayout = null;
	TextView tv_name = null;
	TextView tv_date = null;
	private TextView tv_time;
	private TextView tv_count;
	private ImageView iv_icon;
	long id;
	private LinearLayout back;
	private CheckBox cb_clean;
	private LinearLayout ll_state;

	GroupCell(RelativeLayout layout, LinearLayout back, long id) {
		rLayout = layout;
		this.id = id;
		this.back = back;
	}

	Button getDelete() {
		if (btn_delete == null) {
			// The delete button must be the back view's first child.
			btn_delete = ((Button) back.getChildAt(0));
		}
		return btn_delete;
	}

	LinearLayout getBackView() {
		return back;
	}
	
	RelativeLayout getFrontView(){
		return rLayout;
	}

	void setDelete(Button btn_delete) {
		this.btn_delete = btn_delete;
	}

	void setBackground(int background) {
		rLayout.setBackgroundResource(background);
	}

	TextView getName() {
		if (tv_name == null) {
			tv_name = (TextView) rLayout.getChildAt(1);
		}
		return tv_name;
	}

	TextView getDate() {
		if (tv_date == null) {
			// If the layout order changes, these casts throw ClassCastException or return the
			// wrong view.
			tv_date = (TextView) ((LinearLayout) rLayout.getChildAt(2)).getChildAt(0);
		}
		return tv_date;
	}

	TextView getTime() {
		if (tv_time == null) {
			tv_time = (TextView) ((LinearLayout) rLayout.getChildAt(2)).getChildAt(1);
		}
		return tv_time;
	}

	TextView getCount() {
		if (tv_count == null) {
			LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(2);
			tv_count = (TextView) lLayout.getChildAt(2);
		}
		return tv_count;
	}

	ImageView getImageView() {
		if (iv_icon == null) {
			RelativeLayout lLayout = (RelativeLayout) rLayout.getChildAt(0);
			iv_icon = (ImageView) lLayout.getChildAt(1);
		}
		return iv_icon;
	}

	CheckBox getCheckBox() {
		if (cb_clean == null) {
			RelativeLayout rlay = (RelativeLayout) rLayout.getChildAt(0);
			// This local shadows the field, so finding the checkbox does not fill the
			// getStateLayout cache.
			LinearLayout ll_state = (LinearLayout) rlay.getChildAt(0);
			cb_clean = (CheckBox) ll_state.getChildAt(0);
		}
		return cb_clean;
	}

	LinearLayout getStateLayout() {
		if (ll_state == null) {
			RelativeLayout rlay = (RelativeLayout) rLayout.getChildAt(0);
			ll_state = (LinearLayout) rlay.getChildAt(0);
		}
		return ll_state;
	}


	void setImageView(ImageView iv_icon) {
		this.iv_icon = iv_icon;
	}

	void setName(TextView tv_name) {
		this.tv_name = tv_name;
	}

	void setDate(TextView tv_date) {
		this.tv_date = tv_date;
	}

	void setTime(TextView tv_time) {
		this.tv_time = tv_time;
	}

	void setCount(TextView tv_count) {
		this.tv_count = tv_count;
	}

}
