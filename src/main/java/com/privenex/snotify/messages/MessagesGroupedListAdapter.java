package com.privenex.snotify.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.DeleteGroups;
import com.privenex.snotify.asynctasks.DeleteNotifierMessages;
import com.privenex.snotify.customObjects.Group;
import com.privenex.snotify.server_requests.MessagesRequests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MessagesGroupedListAdapter extends BaseAdapter {
	private static String TAG = MessagesGroupedListAdapter.class.getSimpleName();

	private ArrayList<Group> groups;
	private Context ctx;
	private SimpleDateFormat timestamp;
	private SimpleDateFormat timestamp2;
	private MessagesGrouped activity;
	private Typeface tf_reg, tf_bold;
	private ImageLoader imageLoader;
	private CustomDialog dlg;
	/**
	 * Holds row positions, not groups, so any removal shifts the indices. Every path that removes
	 * groups clears this list.
	 */
	private ArrayList<Integer> checked; // selected groups
	/**
	 * Shared across rows. It holds the value computed for the last inflated row and is handed to
	 * that row's cell.
	 */
	private int background;

	public MessagesGroupedListAdapter(MessagesGrouped act, ArrayList<Group> groups, CustomDialog dlg) {
		this.ctx = act.getApplicationContext();
		this.activity = act;
		this.groups = groups;
		// Both formats use the default locale and time zone. Here timestamp gives the date and
		// timestamp2 the time of the last message.
		timestamp = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		timestamp2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		Logger.i(TAG, "Time zone: " + timestamp.getTimeZone().toString());
		tf_reg = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Bold.otf");
		this.imageLoader = new ImageLoader(activity, R.drawable.ic_contact);
		this.dlg = dlg;
		checked = new ArrayList<Integer>();
	}

	public int getCount() {
		// A null list counts as empty. getView still reads the list directly.
		return groups != null ? groups.size() : 0;
	}

	public Group getItem(int position) {
		return groups != null ? groups.get(position) : null;
	}

	public long getItemId(int position) {
		// Ids are just positions, so they change whenever rows are removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final Group group = groups.get(position);
		if (row == null) {
			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (FrameLayout) li.inflate(R.layout.messages_grouped_list_row, null);
			RelativeLayout front = (RelativeLayout) row.findViewById(R.id.rl_front);
			RelativeLayout rl_logo = (RelativeLayout) row.findViewById(R.id.rl_logo);
			LinearLayout back = (LinearLayout) row.findViewById(R.id.ll_back);
			TextView tv_name = (TextView) row.findViewById(R.id.tv_name);
			TextView tv_date = (TextView) row.findViewById(R.id.tv_date);
			TextView tv_time = (TextView) row.findViewById(R.id.tv_time);
			TextView tv_count = (TextView) row.findViewById(R.id.tv_messages_unread);
			ImageView iv_logo = (ImageView) row.findViewById(R.id.iv_logo);
			final Button btn_delete = (Button) row.findViewById(R.id.btn_delete);
			LinearLayout ll_state = (LinearLayout) row.findViewById(R.id.ll_state);
			final CheckBox cb_clean = (CheckBox) row.findViewById(R.id.cb_clean);
			
			back.setBackgroundColor(ctx.getResources().getColor(R.color.inactive_grey));
			back.setVisibility(View.INVISIBLE);
			
			tv_name.setTypeface(tf_bold);
			tv_date.setTypeface(tf_bold);
			tv_time.setTypeface(tf_bold);
			tv_count.setTypeface(tf_bold);

			btn_delete.setTypeface(tf_bold);
			
			//setting name
			if (group.getType().equals(Group.GroupType.NOTIFIER))
				tv_name.setText(group.getNotifierName());
			else if (group.getUserName() != null)
				tv_name.setText(group.getUserName());
			else
				tv_name.setText(group.getUserId());
			
			if (group.getMessages_unread() > 0) {
				tv_count.setText(String.valueOf(group.getMessages_unread()));
				background = R.drawable.bg_status_list_row_bold;
				rl_logo.setPadding(0, 1, 0, 7);
			} else {
				tv_count.setText("");
				front.setBackgroundResource(R.drawable.inactive_item_cell_background);
				background = R.drawable.inactive_item_cell_background;
				tv_count.setTypeface(tf_reg);
				tv_name.setTypeface(tf_reg);
				tv_count.setBackgroundResource(R.color.inactive_grey);
				rl_logo.setPadding(0, 1, 0, 1);
			}
			tv_time.setText(timestamp2.format(group.getLastDate()));
			tv_date.setText(timestamp.format(group.getLastDate()));
			
			iv_logo.setImageResource(R.drawable.ic_contact);
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "notifier/logo?mobile=" + SessionInfo.getMobile() + "&prefix="
						+ SessionInfo.getPrefix() + "&code=" + SessionInfo.getHashCode() + "&notifier=" 
						+ group.getNotifierId() + "&thumbnail=1",iv_logo, null);
			
			// The tag carries the position so that the click handler reads it from the button.
			btn_delete.setTag(Integer.valueOf(position));
			btn_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteRow((Integer) btn_delete.getTag(), group.getNotifierId());
				}
			});
			
			cb_clean.setChecked(checked.contains(position));
			cb_clean.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Positions are boxed before removal so that ArrayList.remove(Object) drops
					// the matching value. The int overload would remove by index instead.
					if (cb_clean.isChecked())
						checked.add(position);
					else
						checked.remove(Integer.valueOf(position));
					activity.itemChecked(cb_clean.isChecked(), position);
				}
			});
			
			ll_state.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A checkbox click listener does not fire on setChecked, so the tap on the
					// state area flips the box itself and then repeats the same bookkeeping.
					cb_clean.setChecked(!cb_clean.isChecked());
					if (cb_clean.isChecked())
						checked.add(position);
					else
						checked.remove(Integer.valueOf(position));
					activity.itemChecked(cb_clean.isChecked(), position);
				}
			});

			GroupCell cell = new GroupCell(front, back, position);
			cell.setName(tv_name);
			cell.setDate(tv_date);
			cell.setTime(tv_time);
			cell.setCount(tv_count);
			cell.setImageView(iv_logo);
			cell.setBackground(background);
			cell.setDelete(btn_delete);
			row.setTag(cell);
		}
		else {
			final GroupCell cell = (GroupCell) row.getTag();
			cell.getBackView().setVisibility(View.INVISIBLE);
			if (group.getType().equals(Group.GroupType.NOTIFIER))
				cell.getName().setText(group.getNotifierName());
			else if (group.getUserName() != null)
				cell.getName().setText(group.getUserName());
			else
				cell.getName().setText(group.getUserId());
			if (group.getMessages_unread() > 0) {
				cell.getCount().setText(String.valueOf(group.getMessages_unread()));
				cell.setBackground(R.drawable.bg_status_list_row_bold);
				cell.getCount().setTypeface(tf_bold);
				cell.getName().setTypeface(tf_bold);
				cell.getCount().setBackgroundResource(R.drawable.ic_messages_not_read);
			}
			else {
				cell.getCount().setText("");
				cell.setBackground(R.drawable.inactive_item_cell_background);
				cell.getFrontView().setPadding(0, 0, 0, 0);
				cell.getCount().setTypeface(tf_reg);
				cell.getName().setTypeface(tf_reg);
				cell.getCount().setBackgroundResource(R.color.inactive_grey);
			}
			
			cell.getTime().setText(timestamp2.format(group.getLastDate()));
			cell.getDate().setText(timestamp.format(group.getLastDate()));
			
			// The placeholder is set before the load so a recycled row never shows the previous
			// group's logo while the new one is fetched.
			cell.getImageView().setImageResource(R.drawable.ic_contact);
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "notifier/logo?mobile=" + SessionInfo.getMobile() + "&prefix="
						+ SessionInfo.getPrefix() + "&code=" + SessionInfo.getHashCode() + "&notifier=" 
						+ group.getNotifierId() + "&thumbnail=1",cell.getImageView(), null);
			
			cell.getDelete().setTag(Integer.valueOf(position));
			cell.getDelete().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteRow((Integer) cell.getDelete().getTag(), group.getNotifierId());
				}
			});
			
			// Recycled rows get fresh listeners on every bind, so clicks use this row's current
			// position and group rather than the ones captured when the view was first inflated.
			cell.getCheckBox().setChecked(checked.contains(position));
			cell.getCheckBox().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cell.getCheckBox().isChecked())
						checked.add(position);
					else
						checked.remove(Integer.valueOf(position));
					activity.itemChecked(cell.getCheckBox().isChecked(), position);
				}
			});
			
			cell.getStateLayout().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cell.getCheckBox().setChecked(!cell.getCheckBox().isChecked());
					if (cell.getCheckBox().isChecked())
						checked.add(position);
					else
						checked.remove(Integer.valueOf(position));
					activity.itemChecked(cell.getCheckBox().isChecked(), position);
				}
			});
		}
		return row;
	}

	public void clearChecked() {
		checked.clear();
		notifyDataSetChanged();
	}

	/**
	 * Groups that are already present, as judged by equals, are skipped so repeated loads do not
	 * duplicate rows.
	 */
	public void addElements(ArrayList<Group> groups) {
		for (int i = 0; i < groups.size(); i++) {
			if (!this.groups.contains(groups.get(i)))
				this.groups.add(groups.get(i));
		}
		notifyDataSetChanged();
		activity.closeOpenedItems();
	}

	/**
	 * The checked positions are cleared along with the row because every index after the removed
	 * one now points at a different group.
	 */
	public void removeElement(int position) {
		groups.remove(position);
		checked.clear();
		notifyDataSetChanged();
		activity.clearChecked();
		activity.onMessageDeleted();
	}

	public void removeChecked() {
		ArrayList<Group> m = new ArrayList<Group>();
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < checked.size(); i++) {
			// Groups and ids are collected before anything is removed, while the checked positions
			// still index the current list.
			m.add(groups.get(checked.get(i)));
			ids.add(groups.get(checked.get(i)).getNotifierId());
		}
		deleteMessages(ids, m);
	}

	public int getCheckedCount() {
		return checked.size();
	}

	public void selectAll() {
		// Only missing positions are added, so calling this twice leaves no duplicates.
		for (int i = 0; i < groups.size(); i++)
			if (!checked.contains(i))
				checked.add(Integer.valueOf(i));
		notifyDataSetChanged();
	}

	public boolean areItemsChecked() {
		return checked.isEmpty() ? false : true;
	}

	private void deleteRow(int position, String id) {
		showDialog(15, "", position, id);
	}

	private void showDialog(int dlgtyp, String message, final int position, final String id) {
		if (dlg == null)
			dlg = new CustomDialog(activity);

		// This default listener consumes every key. Back only dismisses the dialog.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					dlg.dismiss();
				return true;
			}
		});

		switch (dlgtyp) {
		case 2:
			// Type 2 replaces the default listener, so Back here also finishes the activity.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						activity.finish();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;
		case 15:
			// Type 15 is the delete confirmation. OK starts the server delete for this group's
			// notifier id and row position.
			dlg.setOkButtonCustomClick(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteMessage(id, position);
				}
			});
			break;
		default:
			break;
		}

		dlg.showGVDialog(dlgtyp, message);
	}

	private void deleteMessage(final String id, final int position) {
		// Dialog type 2 stays up while the request runs. It is dismissed on success and replaced
		// by a type 1 error dialog on failure.
		showDialog(2, "", 0, null);
		ArrayList<String> list = new ArrayList<String>();
		list.add(id);
		MessagesRequests.deleteByNotifier(list, new RequestListener() {
			@Override
			public void onComplete(CustomResponse response) {
				if (dlg != null)
					dlg.dismiss();
				// The local delete runs only after the server has confirmed. The row is then
				// dropped from the list.
				new DeleteNotifierMessages(id, ctx, dlg).execute();
				removeElement(position);
			}

			@Override
			public void onError(CustomError error) {
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()), 0, null);
			}
		});
	}

	private void deleteMessages(final ArrayList<String> ids, final ArrayList<Group> grp) {
		showDialog(2, "", 0, null);
		MessagesRequests.deleteByNotifier(ids, new RequestListener() {
			@Override
			public void onComplete(CustomResponse response) {
				if (dlg != null)
					dlg.dismiss();
				// Removal uses the collected group objects, not positions, so the order of removal
				// does not matter.
				groups.removeAll(grp);
				new DeleteGroups(grp, ctx, dlg).execute();
				checked.clear();
				notifyDataSetChanged();
				activity.onMessagesDeleted(grp);
			}

			@Override
			public void onError(CustomError error) {
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()), 0, null);
			}
		});
	}
}
