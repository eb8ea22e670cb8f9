/*
 * Binds a list of favorite proximity messages to rows that show the notifier logo, name, subject
 * and a date or time. A row also has a checkbox and a delete button. Selection is tracked as a
 * list of row positions. Taps on the row, checkbox, state area or delete button call back into
 * ProximityFavListFragment through itemSelected, itemChecked, onMessageDeleted and
 * closeOpenedItems. Deleting one row or all checked rows starts a delete task, removes the entries
 * from the message list the adapter shares with its caller, clears the selection and refreshes the
 * list.
 */
package com.privenex.snotify.proximity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.DeleteProxMessage;
import com.privenex.snotify.asynctasks.DeleteProxMessages;
import com.privenex.snotify.customObjects.ProximityMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ProxFavFragListAdapter extends BaseAdapter {

	private static String TAG ="MsgFragListAdapter";
	/**
	 * The list is stored by reference, so the removals made here also change the list the caller
	 * passed in and the one getMessages returns.
	 */
	private ArrayList<ProximityMessage> messages;

	/**
	 * timestamp formats past days and timestamp2 formats times for today; getDate chooses between
	 * them.
	 */
	private SimpleDateFormat timestamp;
	private SimpleDateFormat timestamp2;
	private CustomDialog dlg;
	/**
	 * This holds indexes into messages, not ids, so it is cleared after every deletion because the
	 * remaining indexes shift.
	 */
	private ArrayList<Integer> checked;
	
	private Typeface tf_reg;
	private Typeface tf_bold;
	private Activity activity;
	private Context ctx;
	private ProximityFavListFragment frag;
	private ImageLoader imageLoader;

	public ProxFavFragListAdapter(Activity act, ArrayList<ProximityMessage> messages, CustomDialog dlg, ProximityFavListFragment frag) {
		ctx = act;
		activity = act;
		this.messages = messages;
		this.dlg = dlg;

		// Format the timestamp appropriately.
		timestamp = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		timestamp2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());		

		Logger.i(TAG,timestamp.getTimeZone().toString());
		
		tf_reg = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Bold.otf");
		
		this.frag = frag;
		
		checked = new ArrayList<Integer>();
		// Rows whose logo is not loaded yet show logo_actionbar, the same fallback the details
		// screen uses.
		imageLoader=new ImageLoader(activity, R.drawable.logo_actionbar);
	}

	@Override
	public int getCount() {

		// A null list counts as empty, but getView still calls messages.get directly.
		return messages != null ? messages.size() : 0;
	}

	@Override
	public ProximityMessage getItem(int position) {
		return messages != null ? messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids change when rows are removed.
		return Long.valueOf(position);
	}

	/**
	 * The messages are gathered in checked order and marked unfavorited before deletion. For
	 * example, checked [2, 0] yields the messages at 2 and then 0.
	 */
	public void removeChecked () {
		
		ArrayList<ProximityMessage> m = new ArrayList<ProximityMessage>();
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < checked.size(); i++) {
			
			ProximityMessage mes = messages.get(checked.get(i));
			mes.setFavorite(false);
			m.add(mes);
			
			ids.add(mes.getId());
		}
	
		deleteMessages(ids, m);
	}
	

	private void deleteMessages(ArrayList<String> ids, ArrayList<ProximityMessage> m) {
		// Removal matches by equals, so the checked positions never have to be re-indexed.
		messages.removeAll(m);
		
	// The true flag here, and false in deleteMessage, is passed unchanged to the task along with
	// the shared dialog.
	new DeleteProxMessages(m, ctx, true, dlg).execute();
		checked.clear();		
		notifyDataSetChanged();
	}

	private void deleteMessage(int position, final String id) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(id);
	
		// The single-delete task is started, and the row is removed locally at once without
		// waiting for it to finish.
		new DeleteProxMessage(id, ctx, false, dlg).execute();
		
		removeElement(position);
	
	}

	/**
	 * Only indexes that are missing are added, so repeated calls add no duplicates;
	 * notifyDataSetChanged then redraws every checkbox as checked.
	 */
	public void selectAll () {
		for(int i = 0;i< messages.size();i++){
			if (!checked.contains(i)) {
				checked.add(i);
			}
		}
		
		notifyDataSetChanged();
	}

	public ArrayList<ProximityMessage> getMessages() {
		return messages;
	}

	public boolean areItemsChecked () {
		return !checked.isEmpty();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// pos and message are final because every click listener created below captures them.
		final int pos = position;
		
		final ProximityMessage message;
		message = messages.get(position);

		final View row;
		View result;
		// A new row is inflated and wired, and its views are stored in a ProximityCell kept as the
		// row tag. The else branch reuses that holder and rebinds every text and listener, so a
		// recycled row never keeps the previous row's message or position.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (FrameLayout) li.inflate(R.layout.prox_item_list_deletable, null);

			RelativeLayout frontLayout = (RelativeLayout) row.findViewById(R.id.frontLayout);
			LinearLayout backLayout = (LinearLayout) row.findViewById(R.id.backLayout);			
			TextView tv_title = (TextView) row.findViewById(R.id.tv_title);
			TextView tv_description = (TextView) row.findViewById(R.id.tv_description);
			TextView tv_distance =(TextView) row.findViewById(R.id.tv_distance);
			LinearLayout rl_middle =(LinearLayout) row.findViewById(R.id.rl_middle);
			final ToggleButton tb_favorite = (ToggleButton) row.findViewById(R.id.tg_star);
			ImageView iv_state = (ImageView) row.findViewById(R.id.iv_state);
			final LinearLayout ll_state =(LinearLayout)  row.findViewById(R.id.ll_state);
			final Button btn_delete = (Button) row.findViewById(R.id.btn_delete);
			final CheckBox cb_clean = (CheckBox) row.findViewById(R.id.cb_clean);
				
			int	background = R.drawable.ntf_shape;
			
			backLayout.setBackgroundColor(ctx.getResources().getColor(R.color.gray));
			backLayout.setVisibility(View.INVISIBLE);
			
			// The favorite toggle stays hidden in both branches.
			tb_favorite.setVisibility(View.INVISIBLE);
			
			tv_title.setTypeface(tf_bold);
			tv_description.setTypeface(tf_reg);	
			tv_distance.setTypeface(tf_bold);
			
			if (Utils.isValidString(message.getSubject()))
				tv_description.setText(message.getSubject());
			else tv_description.setText(R.string.ntf_noSubject);
			
			// With a null name this branch leaves the freshly inflated title untouched, while the
			// reuse branch clears it to "".
			if (message.getName() != null)
				tv_title.setText(message.getName());
			
			tv_distance.setText(getDate(message.getDate()));
				
			tv_distance.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDetails(message, pos);
					
				}	
				});
			
			rl_middle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDetails(message, pos);
					
				}	
				});
			
			// The checkbox is restored from checked, because recycled rows would otherwise keep
			// another row's state.
			cb_clean.setChecked(checked.contains(pos)); 
			
			
			cb_clean.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The widget has already toggled itself before onClick runs, so this handler
					// only mirrors the new state into checked and tells the fragment.
					if (cb_clean.isChecked()) checked.add(pos);
					else checked.remove(Integer.valueOf(pos));
					
					frag.itemChecked(cb_clean.isChecked(), pos);
					
				}
			});
			
			ll_state.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the state area flips the checkbox in code and then does the same
					// bookkeeping as a direct checkbox click.
					cb_clean.setChecked(!cb_clean.isChecked());
					
					if (cb_clean.isChecked()) checked.add(pos);
					else checked.remove(Integer.valueOf(pos));
					
					frag.itemChecked(cb_clean.isChecked(), pos);
					
				}
			});
			
			btn_delete.setTypeface(tf_bold);	
			// The delete handler reads the position back from the button tag.
			btn_delete.setTag(pos);				
			btn_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					deleteRow((Integer) btn_delete.getTag(),message.getId());
					
				}		
				});	

			imageLoader.DisplayImage(ConnectionConfig.getEnvironment()+"notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+message.getNotifierId()+"&thumbnail=1", iv_state, null);
			
			// The cell's id is the position at the time of inflation and is not updated when the
			// row is recycled.
			ProximityCell cell = new ProximityCell(frontLayout, backLayout, Long.valueOf(position));

			
			cell.setToggleButton(tb_favorite);
	
			cell.setTitle(tv_title);
			cell.setBackground(background);
			cell.setDescription(tv_description);
			cell.setDistance(tv_distance);				
			cell.setMiddleLayout(rl_middle);
			cell.setImageView(iv_state);
			cell.setCheckBox(cb_clean);
			cell.setDelete(btn_delete);
			cell.setStateLayout(ll_state);
				
			row.setTag(cell);				

			result = row;
			
		} else {			
			row = convertView;
			final ProximityCell cell = (ProximityCell) row.getTag();
			// A recycled row is reset to the back layout hidden and the distance text visible
			// before it is rebound.
			cell.getBackView().setVisibility(View.INVISIBLE);
			
			cell.getDistance().setVisibility(View.VISIBLE);
			cell.getToggleButton().setVisibility(View.INVISIBLE);
			if (Utils.isValidString(message.getSubject()))
				cell.getDescription().setText(message.getSubject());
			else cell.getDescription().setText(R.string.ntf_noSubject);

			if (message.getName() != null)
				cell.getTitle().setText(message.getName());
			else cell.getTitle().setText("");
			
			cell.getDistance().setText(getDate(message.getDate()));
			
			cell.getDistance().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDetails(message, pos);
				}
			});
			
			cell.getMiddleLayout().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showDetails(message, pos);
					}
				});
			
			cell.getCheckBox().setChecked(checked.contains(pos));
			
			cell.getCheckBox().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (cell.getCheckBox().isChecked()) checked.add(pos);
					else checked.remove(Integer.valueOf(pos));
					
					frag.itemChecked(cell.getCheckBox().isChecked(), pos);
					
				}
			});
			
			cell.getStateLayout().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cell.getCheckBox().setChecked(!cell.getCheckBox().isChecked());
					
					if (cell.getCheckBox().isChecked()) checked.add(pos);
					else checked.remove(Integer.valueOf(pos));
					
					frag.itemChecked(cell.getCheckBox().isChecked(), pos);
					
				}
			});
			
			cell.getDelete().setTag(pos);				
			cell.getDelete().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					deleteRow((Integer) cell.getDelete().getTag(),message.getId());
				}		
				});	
			
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment()+"notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+message.getNotifierId()+"&thumbnail=1", cell.getImageView(), null);
			
			result = convertView;
		}

		return result;
	}

	

	/**
	 * The id is read before the entry is removed so the fragment can be told which message went.
	 * For example, removing index 1 from [a, b, c] leaves [a, c] and reports b's id.
	 */
	public void removeElement(int position) {
		String messageId = messages.get(position).getId();
		messages.remove(position);
		checked.clear();
		
		notifyDataSetChanged();
		
		// The fragment is told to close any opened rows only after the list is refreshed.
		closeOpenedItems();	
		
		frag.onMessageDeleted(messageId);
	}

	public int getCheckedCount() {
		return checked.size();
	}
	
	private void closeOpenedItems() {
		
		  frag.closeOpenedItems();
		
	}

	public void clearChecked() {
		checked.clear();
		notifyDataSetChanged();
	}
	
	public void showDetails(ProximityMessage message, int position){
		frag.itemSelected(message, position);
	}
	
	/*
	 * Formats the date: only the time for today's messages, the day otherwise
	 */
	private String getDate(long millis){
			
		String date;
		
		Calendar cal_now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		
       // Year and day of year are compared in the default calendar, so the same day of year in an
       // earlier year still fails and shows the day. Today's messages print as HH:mm:ss; all
       // others print as dd-MM-yyyy.
       if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
    		   && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)){
			date = timestamp2.format(millis);			
		}else{
			date = timestamp.format(millis);
		}	
		
		return date;
	}

	/**
	 * Single-row deletion from both getView branches passes through here to deleteMessage.
	 */
	private void deleteRow(int position, final String id){
		
		deleteMessage(position,id);
		
	}
}
