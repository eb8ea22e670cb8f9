/*
 * Feeds Group rows to the grouped messages list, and each row shows a name, the date and time of
 * the last message, the unread count and a contact photo. Each row is inflated once, and its views
 * are kept in a GroupCell stored in the row's tag. getView then fills either a new row or a
 * recycled one with the same fields. Fonts, date formats and the image loader are built once per
 * adapter. The activity makes a new adapter for every first-page load, so they are rebuilt on each
 * reload. Later pages are merged in by addElements.
 */
package com.privenex.snotify.users;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Group;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class UserMessagesGroupedListAdapter extends BaseAdapter {

	private static String TAG = "MessagesGroupedListAdapter";
	private UserMessagesGrouped activity;
	private Context ctx;
	private ArrayList<Group> groups;
	private Typeface tf_bold;
	private Typeface tf_reg;
	/**
	 * Both formats use the default locale and time zone, so the shown date and time follow the
	 * device settings.
	 */
	private SimpleDateFormat timestamp;
	private SimpleDateFormat timestamp2;
	private ImageLoader imageLoader;
	private CustomDialog dlg;
	private ArrayList<Integer> checked;
	
	/**
	 * Drawable id chosen for the row being inflated and handed to its GroupCell; it is shared
	 * across calls but set on every new row before use.
	 */
	private int background;

	public UserMessagesGroupedListAdapter(UserMessagesGrouped act, ArrayList<Group> groups, CustomDialog dlg) {
		ctx = act.getApplicationContext();
		activity = act;
		this.groups = groups;

		timestamp = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		timestamp2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		Logger.i(TAG, "Time zone: " + timestamp.getTimeZone().toString());

		// Creamos los fonts para el adaper
		tf_reg = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Bold.otf");

		// Para contact images
		imageLoader = new ImageLoader(activity, R.drawable.user);
		
		this.dlg = dlg;

		checked = new ArrayList<Integer>();
	}

	@Override
	public int getCount() {
		// An adapter built with a null list reports zero rows instead of failing.
		return groups != null ? groups.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return groups != null ? groups.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable across reloads.
		return Long.valueOf(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ListView passes positions already shifted past the header, so this indexes the group
		// list directly.
		Group group = groups.get(position);
		
		if (convertView == null) {
			RelativeLayout aux = null;
			
			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			aux = (RelativeLayout)inflater.inflate(R.layout.list_row_message2, null);
			
			TextView tv_name = (TextView) aux.findViewById(R.id.tv_list_row_message2_name);
			TextView tv_date = (TextView) aux.findViewById(R.id.tv_list_row_message2_date);
			TextView tv_time = (TextView) aux.findViewById(R.id.tv_list_row_message2_time);
			TextView tv_count = (TextView) aux.findViewById(R.id.tv_list_row_message2_count);
			ImageView iv_logo = (ImageView) aux.findViewById(R.id.iv_list_row_message2_logo);
			
			// Seteamos los tipos
			tv_name.setTypeface(tf_bold);
			tv_date.setTypeface(tf_bold);
			tv_time.setTypeface(tf_bold);
			tv_count.setTypeface(tf_bold);

			// Notifier groups show the notifier name; other groups show the user name, or the user
			// id when the name is null.
			if (group.getType().equals(Group.GroupType.NOTIFIER))
				tv_name.setText(group.getNotifierName());
			else {
				String name = group.getUserName();
				if (name != null)
					tv_name.setText(group.getUserName());
				else
					tv_name.setText(group.getUserId());
			}

			// Rows with unread messages keep bold fonts. Rows without them get regular fonts, a
			// grey bottom border, a 1 px vertical padding on the logo's parent and a transparent
			// count background.
			if (group.getMessages_unread() > 0) {
				tv_count.setText(String.valueOf(group.getMessages_unread()));
				background = R.drawable.circle_transparent;
			} else {
				tv_count.setText("");
				aux.setBackgroundResource(R.drawable.border_bottom_grey);
				background = R.drawable.border_bottom_grey;
				((RelativeLayout) iv_logo.getParent()).setPadding(0, 1, 0, 1);
				tv_count.setTypeface(tf_reg);
				tv_name.setTypeface(tf_reg);
				tv_count.setBackgroundResource(R.color.transparent);
			}

			// Time and date come from the same last-message timestamp, formatted as HH:mm:ss and
			// dd-MM-yyyy.
			tv_time.setText(timestamp2.format(group.getLastDate()));
			tv_date.setText(timestamp.format(group.getLastDate()));
			iv_logo.setImageResource(R.drawable.user);

			// The photo URL is built from the session's values and the group's user id and asks
			// for a thumbnail; the default image stays if nothing loads.
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "user/photo?mobile="
				+ SessionInfo.getMobile() + "&prefix=" + SessionInfo.getPrefix() + "&code="
				+ SessionInfo.getHashCode() + "&user=" + group.getUserId() + "&thumbnail=1", iv_logo, null);
			
			GroupCell cell = new GroupCell(aux, null, Long.valueOf(position));
			cell.setName(tv_name);
			cell.setDate(tv_date);
			cell.setTime(tv_time);
			cell.setCount(tv_count);
			cell.setImageView(iv_logo);
			cell.setBackground(background);
			
			
			// The tag keeps the cell so a recycled row can be refilled without looking up its
			// views again.
			aux.setTag(cell);
			convertView =  aux;
		}
		else {
			// A recycled row may have shown a group with a different unread state, so fonts,
			// background and count style are all reset here.
			GroupCell cell = (GroupCell) convertView.getTag();
			
			if (group.getType().equals(Group.GroupType.NOTIFIER))
				cell.getName().setText(group.getNotifierName());
			else {
				String name = group.getUserName();
				if (name != null)
					cell.getName().setText(group.getUserName());
				else
					cell.getName().setText(group.getUserId());
			}

			if (group.getMessages_unread() > 0) {
				cell.getCount().setText(String.valueOf(group.getMessages_unread()));
				cell.setBackground(R.drawable.circle_transparent);
				cell.getCount().setTypeface(tf_bold);
				cell.getName().setTypeface(tf_bold);
				
				cell.getCount().setBackgroundResource(R.drawable.red_circle);
			} else {
				cell.getCount().setText("");
				cell.setBackground(R.drawable.border_bottom_grey);
				cell.getCount().setTypeface(tf_reg);
				cell.getName().setTypeface(tf_reg);				
				cell.getFrontView().setPadding(0, 0, 0, 0);
				
				cell.getCount().setBackgroundResource(R.color.transparent);
			}
			
			cell.getTime().setText(timestamp2.format(group.getLastDate()));
			cell.getDate().setText(timestamp.format(group.getLastDate()));
			// The default image is set before the load so the recycled row never shows the
			// previous group's photo while this one is fetched.
			cell.getImageView().setImageResource(R.drawable.user);
			
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "user/photo?mobile="
					+ SessionInfo.getMobile() + "&prefix=" + SessionInfo.getPrefix() + "&code="
					+ SessionInfo.getHashCode() + "&user=" + group.getUserId() + "&thumbnail=1", cell.getImageView(), null);
		}
		return convertView;
	}

	/**
	 * Appends only groups not already present, as judged by Group.equals through contains, keeping
	 * the existing order and adding new ones at the end. It then refreshes the list.
	 */
	public void addElements(ArrayList<Group> groups ) {
		for (int i = 0; i < groups.size(); i++) {
			if (!this.groups.contains(groups.get(i)))
				this.groups.add(groups.get(i));
		}
		notifyDataSetChanged();
	}
	
}
