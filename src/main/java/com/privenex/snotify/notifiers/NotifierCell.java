/*
 * Wraps one list row's RelativeLayout and id, and hands out the row's child views, finding each by
 * child position on first access and caching it. Setters let a caller store views directly so no
 * lookup is needed. Lookups assume a fixed layout: child 0 holds the icon, child 1 holds a
 * FrameLayout with the button plus the state text at index 1, and child 2 is a LinearLayout with
 * the name followed by the rating bar.
 */
package com.privenex.snotify.notifiers;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NotifierCell
{
	
	
	RelativeLayout rLayout = null;
	private ImageView iv_icon;
	TextView tv_name = null;
	private TextView tv_state;
	private RatingBar rb_score;
	private Button btn_sus;
	private LinearLayout ll_middle;
	long id;
	
	NotifierCell(RelativeLayout lay, long cid)
	{
		rLayout = lay;
		id = cid;
	}
	
	TextView getName()
	{
		// Reordering children in the row layout breaks these casts with a ClassCastException or
		// returns the wrong view.
		if(tv_name == null)
			tv_name = (TextView) ((LinearLayout)rLayout.getChildAt(2)).getChildAt(0);
		
		return tv_name;
	}
	
	void setName(TextView tv_name)
	{
		this.tv_name = tv_name;
	}
	
	RatingBar getRatingBar()
	{
		// Unlike the other views, the rating bar has no setter and is only ever found by position.
		if(rb_score == null)
			rb_score = (RatingBar) ((LinearLayout)rLayout.getChildAt(2)).getChildAt(1);
		
		return rb_score;
	}
	
	void setMiddleLayout(LinearLayout ll_middle)
	{
		this.ll_middle = ll_middle;
	}
	
	LinearLayout getMiddleLayout()
	{
		if(ll_middle == null)
			ll_middle = (LinearLayout) rLayout.getChildAt(2);
		
		return ll_middle;
	}
	

	/**
	 * The state text sits beside the FrameLayout that holds the button, inside the same child-1
	 * layout.
	 */
	TextView getState()
	{
		if(tv_state == null)
		{
			RelativeLayout rl_state = (RelativeLayout) rLayout.getChildAt(1);
			tv_state = (TextView) rl_state.getChildAt(1);
		}
		
		return tv_state;
	}
	
	void setState(TextView tv_state)
	{
		this.tv_state = tv_state;
	}
	
	Button getButton() 
	{
		if(btn_sus == null)
		{
			RelativeLayout rl_state = (RelativeLayout) rLayout.getChildAt(1);
			FrameLayout fl = (FrameLayout) rl_state.getChildAt(0);
			btn_sus = (Button)fl.getChildAt(0);
		}
		
		return btn_sus;
	}
	
	void setButton(Button btn_sus)
	{
		this.btn_sus = btn_sus;
	}
	
	
	
	ImageView getImageView()
	{
		if(iv_icon == null)
		{
			RelativeLayout rlay = (RelativeLayout)rLayout.getChildAt(0);
			iv_icon = (ImageView) rlay.getChildAt(0);
		}
		
		return iv_icon;
	}
	
	void setImageView(ImageView iv_icon)
	{
		this.iv_icon = iv_icon;
	}
	
}
