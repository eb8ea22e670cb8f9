/*
 * Holds one user row layout and its id, and finds the icon, name and phone views by child
 * position, caching each view after the first lookup.
 */
package com.privenex.snotify.users;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UserCell {
	RelativeLayout rLayout=null;
	long id;
	
	
	private LinearLayout ll_middle;
	private TextView tv_name;
	private TextView tv_phone;
	private ImageView iv_user_icon;
	
	
	UserCell(RelativeLayout lay, long cid)
	{
		 rLayout = lay;
		 id = cid;
		 
	}
	TextView getName()
	{
		if (tv_name==null)
		{
			// The second child of the row is a LinearLayout whose third child is the name; setName
			// fills the cache so this lookup is skipped.
			tv_name = (TextView) (((LinearLayout)rLayout.getChildAt(1))).getChildAt(2);
		}
		return tv_name;
	}
	
	TextView getPhone()
	{
		if (tv_phone==null)
		{
			// The phone is the first child of that same inner LinearLayout, while the row's first
			// child is the icon.
			tv_phone = (TextView) (((LinearLayout)rLayout.getChildAt(1))).getChildAt(0);
		}
		return tv_phone;
	}
	
	ImageView getImageView()
	{
		if (iv_user_icon==null)
		{
			iv_user_icon= (ImageView) (rLayout.getChildAt(0));
		}
		return iv_user_icon;
	}
	
	void setMiddleLayout(LinearLayout ll_middle)
	{
		this.ll_middle=ll_middle;
	}
	void setName(TextView tv_name)
	{
		this.tv_name=tv_name;
	}
	void setPhone(TextView tv_phone)
	{
		this.tv_phone=tv_phone;
	}
	void setImageView(ImageView iv_user_icon)
	{
		this.iv_user_icon=iv_user_icon;
	}
}
