/*
 * Holds the child views of one message row so an adapter can reuse them without searching the view
 * tree again. Each getter looks its view up by child index on first call and keeps it in a field;
 * the setters store a view directly, which skips the lookup. Front child 0 is the middle
 * RelativeLayout, holding a state layout with the state icon at 0 and checkbox at 1, and a text
 * layout with title at 0 and description at 1. Front child 1 is a LinearLayout with the date at 0
 * and, at 1, a layout with the toggle button at 0 and attachment icon at 1; back child 0 is the
 * delete button.
 */
package com.privenex.snotify.messages;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MessageCell {

	RelativeLayout rLayout = null;
	TextView tv_title = null;
	TextView tv_description = null;
	TextView tv_date = null;
	long id;
	private LinearLayout back;
	private ImageView iv_state;
	private CheckBox cb_clean;
	private Button btn_delete;
	private ToggleButton tb_not;
	private LinearLayout ll_state;
	private RelativeLayout rl_middle;
	private ImageView iv_attachment;

	/**
	 * The front and back views must already be inflated with the layout the getters expect, since
	 * every getter casts by index.
	 */
	MessageCell(RelativeLayout layout, LinearLayout back, long id) {
		rLayout = layout;
		this.back = back;
		this.id = id;
	}

	ImageView getImageView() {
		if (iv_state == null) {
			// These locals shadow the fields, so this lookup does not fill the getMiddleLayout or
			// getStateLayout caches.
			RelativeLayout rl_middle = (RelativeLayout) rLayout.getChildAt(0);
			LinearLayout lLayout = (LinearLayout) rl_middle.getChildAt(0);
			iv_state = (ImageView) lLayout.getChildAt(0);
		}
		return iv_state;
	}

	CheckBox getCheckBox() {
		if (cb_clean == null) {
			RelativeLayout rl_middle = (RelativeLayout) rLayout.getChildAt(0);
			LinearLayout ll_state = (LinearLayout) rl_middle.getChildAt(0);
			// The checkbox sits next to the state icon in the same layout, at index 1.
			cb_clean = (CheckBox) ll_state.getChildAt(1);
		}
		return cb_clean;
	}

	Button getDelete() {
		if (btn_delete == null) {
			btn_delete = ((Button) back.getChildAt(0));
		}
		return btn_delete;
	}

	ImageView getAttachment() {
		if (iv_attachment == null) {
			// Attachment icon and toggle button share one inner layout, so reordering it swaps
			// what these two getters return.
			LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(1);
			LinearLayout rlay = (LinearLayout) lLayout.getChildAt(1);
			iv_attachment = (ImageView) rlay.getChildAt(1);
		}
		return iv_attachment;
	}

	TextView getTitle() {
		if (tv_title == null) {
			RelativeLayout rl_middle = (RelativeLayout) rLayout.getChildAt(0);
			LinearLayout lLayout = (LinearLayout) rl_middle.getChildAt(1);
			tv_title = (TextView) lLayout.getChildAt(0);
		}
		return tv_title;
	}

	TextView getDescription() {
		if (tv_description == null) {
			RelativeLayout rl_middle = (RelativeLayout) rLayout.getChildAt(0);
			LinearLayout lLayout = (LinearLayout) rl_middle.getChildAt(1);
			tv_description = (TextView) lLayout.getChildAt(1);
		}
		return tv_description;
	}

	TextView getDate() {
		if (tv_date == null) {
			// The date lives outside the middle layout, as the first child of front child 1.
			LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(1);
			tv_date = (TextView) lLayout.getChildAt(0);
		}
		return tv_date;
	}

	RelativeLayout getMiddleLayout() {
		if (rl_middle == null) {
			rl_middle = (RelativeLayout) rLayout.getChildAt(0);
		}
		return rl_middle;
	}

	LinearLayout getStateLayout() {
		if (ll_state == null) {
			RelativeLayout rl_middle = (RelativeLayout) rLayout.getChildAt(0);
			ll_state = (LinearLayout) rl_middle.getChildAt(0);
		}
		return ll_state;
	}

	LinearLayout getBackView() {
		return back;
	}
	
	RelativeLayout getFrontView(){
		return rLayout;
	}

	/**
	 * A view stored by a setter is returned as is, so it must belong to this row's own layout.
	 */
	void setAttachment(ImageView iv_attachment) {
		this.iv_attachment = iv_attachment;
	}

	void setImageView(ImageView iv_state) {
		this.iv_state = iv_state;
	}

	void setDelete(Button btn_delete) {
		this.btn_delete = btn_delete;
	}

	void setTitle(TextView tv_title) {
		this.tv_title = tv_title;
	}

	void setCheckBox(CheckBox cb_clean) {
		this.cb_clean = cb_clean;
	}

	void setDescription(TextView tv_description) {
		this.tv_description = tv_description;
	}

	void setDate(TextView tv_date) {
		this.tv_date = tv_date;
	}

	void setMiddleLayout(RelativeLayout rl_middle) {
		this.rl_middle = rl_middle;
	}

	void setStateLayout(LinearLayout ll_state) {
		this.ll_state = ll_state;
	}
	
	void setBackground(int background){
		// Changes only the front view, so the revealed back view keeps its own background.
		rLayout.setBackgroundResource(background);
	}

	ToggleButton getToggleButton() {
		if (tb_not == null) {
			LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(1);
			LinearLayout rlay = (LinearLayout) lLayout.getChildAt(1);
			tb_not = (ToggleButton) rlay.getChildAt(0);
		}
		return tb_not;
	}

	void setToggleButton(ToggleButton tb_not) {
		this.tb_not = tb_not;
	}

}
