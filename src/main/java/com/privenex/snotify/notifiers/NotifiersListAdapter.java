/*
 * Backs a list of notifiers. Each row shows the notifier's name, score, logo and a colored
 * subscription-state label, and has two click targets. Tapping the middle area opens a detail
 * screen for a result. Tapping the button opens a popup menu whose entries depend on the row's
 * state, which is kept as a SubsState tag on the state label. Menu choices either call the server
 * (subscribe, favorite) and update the model, label and QueryNotifiers when the request completes,
 * or change the notification state locally through SessionInfo's not-allowed set. The list given
 * to the constructor is held and changed in place.
 */
package com.privenex.snotify.notifiers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.customObjects.Subscription;
import com.privenex.snotify.server_requests.NotifiersRequests;

import java.util.ArrayList;

public class NotifiersListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied. The add, remove and callback methods change it directly, and
	 * row positions index into it.
	 */
	private ArrayList<Notifier> notifiers;
	/**
	 * The application context is used for inflating, resources and toasts. The Activity is kept
	 * separately because startActivityForResult, the popup menu and the dialog are built on it.
	 */
	private Context ctx;
	private Activity activity;
	private static String TAG = "NotifiersListAdapter"; 
	/**
	 * Loaded once in the constructor and applied to the name and state labels of each newly
	 * inflated row.
	 */
	private Typeface tf_reg;
	private ImageLoader imageLoader;
	/**
	 * May be null from the caller. showDialog creates it on first use, and the callbacks dismiss
	 * it only when it is non-null.
	 */
	private CustomDialog dlg;
	
	public NotifiersListAdapter(Activity act, ArrayList<Notifier> notifiers, CustomDialog dlg){
		this.ctx = act.getApplicationContext();
		this.activity = act;
		this.notifiers = notifiers;
		tf_reg = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Regular.otf");
		imageLoader = new ImageLoader(activity, R.drawable.ic_placeholder);
		this.dlg = dlg;
	}

	@Override
	public int getCount() {
		// A null list shows zero rows instead of failing.
		return notifiers != null ? notifiers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return notifiers != null ? notifiers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, so an item's id changes when an earlier item is removed.
		return Long.valueOf(position);
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		
		View curView = null;
		// Fetched before the branch so the fresh-row and recycled-row paths bind the same
		// notifier.
		final Notifier p = notifiers.get(position);
		// With no view to recycle, inflate a row, bind it, and store its views in a NotifierCell
		// tag so later binds can skip findViewById.
		if(contentView == null){
			LayoutInflater inflater = (LayoutInflater) ctx
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.notifier_layout, null);
			TextView tv_name = (TextView)rl.findViewById(R.id.tv_name);
			final TextView tv_state = (TextView)rl.findViewById(R.id.tv_state);
			Button tb_not =  (Button)rl.findViewById(R.id.tb_not);
			ImageView iv_logo =  (ImageView)rl.findViewById(R.id.iv_logo);
			RatingBar rb_score = (RatingBar)rl.findViewById(R.id.rb_score);
			LinearLayout ll_middle = (LinearLayout)rl.findViewById(R.id.ll_middle);
			
			tv_name.setText(p.getName());
			tv_name.setTypeface(tf_reg);
			tv_state.setTypeface(tf_reg);
			rb_score.setRating(p.getScore());
			
			// The state comes from two inputs: whether a subscription exists, and whether
			// SessionInfo lists the notifier as not allowed. For example, a favorite that is not
			// listed gives FAVORITE, and a listed one gives FAVSIL. With no subscription the row
			// is UNSUBSCRIBED in yellow, whatever the list holds.
			if(p.getSubscription() != null) {
				tv_state.setTextColor(ctx.getResources().getColor(R.color.green_subs));
				if(!SessionInfo.isNotAllowedNotifier(p.getId())) { //the notifier sends him notifications
					if(p.getSubscription().isFavorite()){
						tv_state.setText(ctx.getResources().getString(R.string.subsandfav));
						tv_state.setTag(SubsState.FAVORITE);
					}
					else{
						tv_state.setText(ctx.getResources().getString(R.string.subscribed));
						tv_state.setTag(SubsState.SUBSCRIBED);
					}
				}
				else{//the notifier doesn't send him notifications anymore
					if(p.getSubscription().isFavorite()){
						tv_state.setText(ctx.getResources().getString(R.string.favsil));
						tv_state.setTag(SubsState.FAVSIL);
					}
					else{
						tv_state.setText(ctx.getResources().getString(R.string.silenced));
						tv_state.setTag(SubsState.SILENCED);
					}
				}
			}
			else {
				tv_state.setText(ctx.getResources().getString(R.string.notsubscribed));
				tv_state.setTextColor(ctx.getResources().getColor(R.color.yellow));
				tv_state.setTag(SubsState.UNSUBSCRIBED);
				
			}   
			
			ll_middle.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					showDetails(position, p);
				
				}
			});
			
			tb_not.setOnClickListener(new View.OnClickListener() { //Open the popup menu to change the notifications state
				
				@Override
				public void onClick(View v) {
					
					// The tag is read at click time rather than captured at bind time, so it
					// reflects later changes made by the callbacks or activateNotif.
					SubsState state = (SubsState) tv_state.getTag();
					
					showPopupMenu(v, state,p, position, tv_state);
				}
			});
			
			
			iv_logo.setImageResource(R.drawable.ic_placeholder);
			// The logo URL is built from the environment base, the session's mobile, prefix and
			// code, and the notifier id, and it asks for a thumbnail.
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+p.getId()+"&thumbnail=1", iv_logo,null);
			
			// Bundles the row's views with its position so the recycled branch can rebind them.
			NotifierCell cell = new NotifierCell(rl, Long.valueOf(position));
			cell.setButton(tb_not);
			cell.setImageView(iv_logo);
			cell.setName(tv_name);
			cell.setState(tv_state);
			cell.setMiddleLayout(ll_middle);
			rl.setTag(cell);
			
			curView = rl;
		}
		else {
			
			// Recycled row: reuse the views from the cell tag and rebind every field, because the
			// view may last have shown a different notifier.
			NotifierCell cell = (NotifierCell) contentView.getTag();
			
			cell.getName().setText(p.getName());
			cell.getRatingBar().setRating(p.getScore());
			
			if(p.getSubscription() != null) {
				cell.getState().setTextColor(ctx.getResources().getColor(R.color.green_subs));
				if(!SessionInfo.isNotAllowedNotifier(p.getId())) { //the notifier sends him notifications
					if(p.getSubscription().isFavorite()){
						cell.getState().setText(ctx.getResources().getString(R.string.subsandfav));
						cell.getState().setTag(SubsState.FAVORITE);
					}
					else{
						cell.getState().setText(ctx.getResources().getString(R.string.subscribed));
						cell.getState().setTag(SubsState.SUBSCRIBED);
					}
				}
				else{//the notifier doesn't send him notifications anymore
					if(p.getSubscription().isFavorite()){
						cell.getState().setText(ctx.getResources().getString(R.string.favsil));
						cell.getState().setTag(SubsState.FAVSIL);
					}
					else{
						cell.getState().setText(ctx.getResources().getString(R.string.silenced));
						cell.getState().setTag(SubsState.SILENCED);
					}
				}
			}
			else {
				cell.getState().setText(ctx.getResources().getString(R.string.notsubscribed));
				cell.getState().setTextColor(ctx.getResources().getColor(R.color.yellow));
				cell.getState().setTag(SubsState.UNSUBSCRIBED);
			}
			
			// Listeners are replaced on each bind so they capture this position and notifier, not
			// the ones the row showed before.
			cell.getMiddleLayout().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDetails(position, p);
				}
			});
			
			//Open the popup menu to change the notifications state
			cell.getButton().setOnClickListener(new View.OnClickListener() { 				
				@Override
				public void onClick(View v) {
					showPopupMenu(v, (SubsState) cell.getState().getTag(), p, position, cell.getState());
				}
			});
			
			// Reset to the placeholder first so a recycled row does not keep the previous
			// notifier's logo while the new one loads.
			cell.getImageView().setImageResource(R.drawable.ic_placeholder);
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+p.getId()+"&thumbnail=1", cell.getImageView(),null);
			
			curView = contentView;
			
		}
		
		return curView;
		
	}
	
	/**
	 * Appends to the held list and redraws. The values argument must not be null, because
	 * ArrayList.addAll throws on null.
	 */
	public void addElements(ArrayList<Notifier> values){
		notifiers.addAll(values);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first notifier with a matching id. An unknown id leaves the list unchanged
	 * but still triggers a redraw.
	 */
	public void removeItem(String notifierId){
		for(int i = 0; i <notifiers.size(); i++){
			if(notifiers.get(i).getId().equals(notifierId)){
				notifiers.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Sets the subscription on the first matching notifier. A null subs makes that row render as
	 * unsubscribed on its next bind.
	 */
	public void subscribe(String notifierId, Subscription subs) {
		for (int i = 0; i < notifiers.size(); i++) {
			if (notifiers.get(i).getId().equals(notifierId)) {
				notifiers.get(i).setSubscription(subs);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * putExtra accepts the notifier only because Notifier is Serializable or Parcelable. The
	 * result returns to the activity under SHOW_NOTIFIER_SCREEN_REQCODE.
	 */
	public void showDetails (int position, Notifier notifier) {
		Intent i = new Intent(activity, ShowNotifier.class);
		i.putExtra("notifier", notifier);
		i.putExtra("position", position);
		activity.startActivityForResult(i, CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE);
	}
	
	/**
	 * Picks the menu resource from the current state, with one set of menus for the notifier whose
	 * id is "1" and another set for all others. It then routes each chosen item to a server call
	 * or to a local change.
	 */
	public void showPopupMenu (View v,SubsState subs_state, final Notifier notifier, final int pos, final TextView tv_state) {
		// Instantiating PopupMenu class
	     PopupMenu popupMenu = new PopupMenu(activity,v);
	 
	    // Inflating the Popup using xml file
	     if(notifier.getId().equals("1")) {
		      
	 		// subs_state must be non-null, because a switch on a null enum throws
	 		// NullPointerException.
	 		switch (subs_state) {
	 		case FAVORITE:
	 			popupMenu.getMenuInflater().inflate(R.menu.un_fav, popupMenu.getMenu());
	 	
	 			break;
	 		case FAVSIL:
	 			popupMenu.getMenuInflater().inflate(R.menu.sub_un, popupMenu.getMenu());
	 
	 			break;
	 		case SILENCED:
	 			popupMenu.getMenuInflater().inflate(R.menu.fav_un, popupMenu.getMenu());

	 			break;
	 		case SUBSCRIBED:
	 			popupMenu.getMenuInflater().inflate(R.menu.sil_un, popupMenu.getMenu());

	 			break;
	 		case UNSUBSCRIBED:
	 			popupMenu.getMenuInflater().inflate(R.menu.sub_fav, popupMenu.getMenu());

	 			break;
	 		}
	 	
	       
	     }
	    
	     else {
	      
	 		switch (subs_state) {
	 		case FAVORITE:
	 			popupMenu.getMenuInflater().inflate(R.menu.sil_un_unfav, popupMenu.getMenu());
	 	
	 			break;
	 		case FAVSIL:
	 			popupMenu.getMenuInflater().inflate(R.menu.sub_un_fav, popupMenu.getMenu());
	 
	 			break;
	 		case SILENCED:
	 			popupMenu.getMenuInflater().inflate(R.menu.fav_un_sub, popupMenu.getMenu());

	 			break;
	 		case SUBSCRIBED:
	 			popupMenu.getMenuInflater().inflate(R.menu.sil_un_fav, popupMenu.getMenu());

	 			break;
	 		case UNSUBSCRIBED:
	 			popupMenu.getMenuInflater().inflate(R.menu.sub_fav, popupMenu.getMenu());
	 			
	 			break;
	 		}
	 	
	       
	     }
	 
	    // Registering popup with OnMenuItemClickListener
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	     @Override
	     public boolean onMenuItemClick(MenuItem item) {
	      
	    	// The silence and activate items dereference the notifier's subscription, so they
	    	// depend on it being non-null.
	    	switch (item.getItemId()) {
	    	case R.id.wanttogetnot: //Enable subscription. Enable notifications.
	    		subscribe(true, notifier.getId(), pos, tv_state);
	
				break;
			case R.id.unsubscribe: //Disable all
				subscribe(false, notifier.getId(), pos, tv_state);
				break;
			case R.id.favorite: //Switch favorite
				favorite(notifier.getId(), pos, tv_state);
				break;
			case R.id.silence: //Switch notifications
				activateNotif(false, notifier.getId(), pos, tv_state, notifier.getSubscription().isFavorite());
				break;
			case R.id.activate: //Switch notifications
				activateNotif(true, notifier.getId(), pos, tv_state, notifier.getSubscription().isFavorite());
				break;
			case R.id.unfavorite: //Switch favorite
				favorite(notifier.getId(), pos, tv_state);
				break;
		
			}
	      // This runs after every item click, including ids that match no case.
	      Toast.makeText(activity, item.toString(), Toast.LENGTH_LONG).show();
	      // Returning true marks the click as consumed.
	      return true;
	     }
	    });
	 
	    popupMenu.show();
	}
	
	
	/**
	 * Shows the wait dialog, then asks the server to change the subscription. On completion it
	 * stores the returned subscription at pos and updates the label and QueryNotifiers. pos is the
	 * position captured at bind time, so this assumes the list has not shifted while the request
	 * was pending.
	 */
	public void subscribe(boolean subscribe, final String notifierId, final int pos, final TextView tv_state) {
		showDialog(2, "");
		NotifiersRequests.subscription(subscribe, SessionInfo.getUserID(), notifierId, new RequestListener<Subscription>() {

			@Override
			public void onComplete(CustomResponse<Subscription> response) {
				
				Toast.makeText(ctx, "Subscription state updated.", Toast.LENGTH_SHORT).show();
				
				notifiers.get(pos).setSubscription(response.getContent());
				
				// Counts as subscribed only when asked to subscribe and the response holds a
				// subscription with a notifier id. Any other outcome, including null content,
				// takes the unsubscribed branch.
				if(subscribe && notifiers.get(pos).getSubscription() != null && notifiers.get(pos).getSubscription().getNotifierId() != null) {	
					
					notifiers.get(pos).getSubscription().setNotifications(true);
					
					tv_state.setTextColor(ctx.getResources().getColor(R.color.green_subs));
					tv_state.setText(ctx.getResources().getString(R.string.subscribed));
					tv_state.setTag(SubsState.SUBSCRIBED);
					
					QueryNotifiers.subscribe(notifierId, response.getContent(), true, false);
				}
				else {
					
					// Unsubscribing also clears the not-allowed mark, so a later resubscribe
					// starts with notifications allowed.
					SessionInfo.removeNotAllowedNotifier(notifiers.get(pos).getId());
					tv_state.setTextColor(ctx.getResources().getColor(R.color.yellow));
					tv_state.setText(ctx.getResources().getString(R.string.notsubscribed));
					tv_state.setTag(SubsState.UNSUBSCRIBED);
					
					QueryNotifiers.subscribe(notifierId, null, true, false);
				}

				// The dialog is dismissed on both success and error, so it closes once the
				// response arrives.
				if (dlg != null) 
					dlg.dismiss();
			}

			@Override
			public void onError(CustomError error) {
				Toast.makeText(ctx, "Error updating subscription state.", Toast.LENGTH_SHORT).show();

				if (dlg != null) 
					dlg.dismiss();
			}
		});

	}

	
	/**
	 * Toggles favorite on the server. The label turns green, and its text comes from the returned
	 * isFavorite combined with the not-allowed mark, using the same mapping as getView.
	 */
	public void favorite(final String notifierId, final int pos, final TextView tv_state) {
		showDialog(2, "");
		NotifiersRequests.favorite(SessionInfo.getUserID(), notifierId, new RequestListener<Subscription>() {

			@Override
			public void onComplete(CustomResponse<Subscription> response)  {
				Toast.makeText(ctx, "Favorite state updated.", Toast.LENGTH_SHORT).show();
				
				notifiers.get(pos).setSubscription(response.getContent());
				tv_state.setTextColor(ctx.getResources().getColor(R.color.green_subs));

				if(response.getContent().isFavorite()){ //Favorite == true
					if (!SessionInfo.isNotAllowedNotifier(notifierId)) {
						tv_state.setText(ctx.getResources().getString(R.string.subsandfav));
						tv_state.setTag(SubsState.FAVORITE);
					} else {
				 		tv_state.setText(ctx.getResources().getString(R.string.favsil));
						tv_state.setTag(SubsState.FAVSIL);
					}
				} else { //Favorite == false
					
					if (!SessionInfo.isNotAllowedNotifier(notifierId)) {
						tv_state.setText(ctx.getResources().getString(R.string.subscribed));
						tv_state.setTag(SubsState.SUBSCRIBED);
					} else {
						tv_state.setText(ctx.getResources().getString(R.string.silenced));
						tv_state.setTag(SubsState.SILENCED);
					}
				}
				
				if (dlg != null) {
					dlg.dismiss();
				}
				
				QueryNotifiers.subscribe(notifierId, response.getContent(), false, false);
			}

 			@Override
			public void onError(CustomError error) {
				Toast.makeText(ctx, "Error updating subscription state.", Toast.LENGTH_SHORT).show();

				if (dlg != null) 
					dlg.dismiss();
			}

		});

	}
	
	/**
	 * Purely local, with no server request. The subscription's notifications flag and
	 * SessionInfo's not-allowed set are updated together so the next bind derives the same state.
	 * A subscription must exist at pos, or setNotifications throws. The label color is left
	 * unchanged.
	 */
	public void activateNotif(boolean activate, String notifierId, int pos, TextView tv_state, boolean isFavorite) {
		if(activate) {
			notifiers.get(pos).getSubscription().setNotifications(true);
			SessionInfo.removeNotAllowedNotifier(notifiers.get(pos).getId());
			if(isFavorite) { //favorite == true
				tv_state.setText(ctx.getResources().getString(R.string.subsandfav));
				tv_state.setTag(SubsState.FAVORITE);
			}
			else { //favorite == false
				tv_state.setText(ctx.getResources().getString(R.string.subscribed));
				tv_state.setTag(SubsState.SUBSCRIBED);
			}
		} else {
			
			notifiers.get(pos).getSubscription().setNotifications(false);
			SessionInfo.addNotAllowedNotifier(notifiers.get(pos).getId());
			
			if (isFavorite) { //favorite == true
				tv_state.setText(ctx.getResources().getString(R.string.favsil));
				tv_state.setTag(SubsState.FAVSIL);
			} else { //favorite == false
				tv_state.setText(ctx.getResources().getString(R.string.silenced));
				tv_state.setTag(SubsState.SILENCED);
			}
		}
	}

	/**
	 * Creates the dialog on first use and reuses it afterwards. After the first call the field is
	 * non-null, so the callbacks can dismiss it.
	 */
	private void showDialog(int dlgtype, String message) {
		if (dlg == null) {
			dlg = new CustomDialog(activity);
		}
		dlg.showGVDialog(dlgtype, message);
	}	
	
	/**
	 * The row state is kept as the state label's tag. It selects the popup menu and is rewritten
	 * after each change.
	 */
	private enum SubsState{
		FAVORITE, SUBSCRIBED, UNSUBSCRIBED, SILENCED, FAVSIL
	}
	
}
