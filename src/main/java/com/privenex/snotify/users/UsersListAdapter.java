/*
 * Adapter that feeds a list of users, where each row shows a composed name, a phone number and a
 * thumbnail photo loaded through ImageLoader from a URL built from session data. Its Filter copies
 * the full list into mOriginalValues on first use, matches search text against that copy in
 * getFilteredResults and swaps the shown list users for the result. addElements appends users to
 * the shown list and keeps the copy in step, so a later search also sees users added after
 * filtering began. Rows are recycled through a UserCell holder stored as each row's tag.
 */
package com.privenex.snotify.users;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.User;

import java.util.ArrayList;
import java.util.Locale;

public class UsersListAdapter extends BaseAdapter implements Filterable {

	private static String TAG = "UsersListAdapter";

	private Context ctx;
	//activity reference
	private Activity activity;

	/**
	 * The list currently shown: at first the caller's own list object, and after any filter run
	 * the filter's result list, which may be mOriginalValues itself.
	 */
	private ArrayList<User> users;
	private ArrayList<User> selected;
	
	private Typeface tf_reg, tf_bold;

	private CustomDialog dlg;
	private ImageLoader imageLoader;
	
	
	public UsersListAdapter(Activity act, ArrayList<User> users, CustomDialog dlg){

		ctx = act.getApplicationContext();
		activity = act;
		this.users = users;
		selected = new ArrayList<User>();

		tf_reg = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Bold.otf");
		
		this.dlg = dlg;
		
		// ic_user is the placeholder image the loader is given for each photo.
		imageLoader = new ImageLoader(activity, R.drawable.ic_user);
		
	}
	
	
	
	/**
	 * Determines the number of elements in the list
	 */
	@Override
	public int getCount() {

		// A null list counts as empty, so the list draws no rows.
		return (users != null) ? users.size() : 0;
	}

	/**
	 * Return one specific element positioned at index position
	 *@param position indicates the position where we found the user we want
	 */
	@Override
	public User getItem(int position) {

		return (users != null) ? users.get(position) : null;
	}

	/**
	 * Return unique id of an element 
	 */
	@Override
	public long getItemId(int position) {

		// The row position is the id, so an id refers to a different user once filtering reorders
		// or shrinks the list.
		return Long.valueOf(position);
	}



	/**
	 * ADDING METHODS
	 */

	public void addElements(ArrayList<User> values){

		// Adds to whatever list is currently shown and, after a search, to the snapshot that later
		// filters search, unless the shown list is that snapshot.
		if (mOriginalValues != null && mOriginalValues != users)
			mOriginalValues.addAll(values);
		// While no filter has run, this also grows the caller's list, since users is that same
		// object.
		this.users.addAll(values);
		this.notifyDataSetChanged();
	}

	/**
	 * Creates a view for each list element 
	 */

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A non-null convertView is a recycled row whose holder is in its tag.
		View v = convertView;

		// ViewCache Pattern
		UserCell viewHolder;

		//getting user
		final User user = users.get(position);

		//no view was found, we create a new cell
		if (v == null) {

			RelativeLayout row;

			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = (RelativeLayout)inflater.inflate(R.layout.user_list_cell, null);

			//getting text views
			TextView tv_name = (TextView)row.findViewById(R.id.user_name);
			TextView tv_phone = (TextView)row.findViewById(R.id.user_phone);

			ImageView iv_user_icon = (ImageView)row.findViewById(R.id.user_icon);
			
			LinearLayout ll_middle = (LinearLayout)row.findViewById(R.id.user_middle_layout);

			// The photo URL carries the session mobile, prefix and code plus this user's id, with
			// thumbnail=1.
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "user/photo?" +
					"mobile=" + SessionInfo.getMobile() + "&" +
					"prefix=" + SessionInfo.getPrefix() + "&" +
					"code=" + SessionInfo.getHashCode() + "&" +
					"user=" + user.getId() + "&" +
					"thumbnail=1", iv_user_icon, null);
			
			//setting fonts
			tv_name.setTypeface(tf_reg);
			tv_phone.setTypeface(tf_bold);
			
			// "Ana" and "Lopez" give "Ana Lopez", a surname alone gives "Lopez", and with neither
			// the mail is shown, else an empty text.
			if(Utils.isValidString(user.getName()) || Utils.isValidString(user.getSurname()))
			{
				String nameAux = "";
				
				if(Utils.isValidString(user.getName()))
				{
					nameAux += user.getName();
					
					if(Utils.isValidString(user.getSurname()))
						nameAux += " " + user.getSurname();
				}
				else
					nameAux = user.getSurname();
					
				tv_name.setText(nameAux);
			}
			else if(Utils.isValidString(user.getMail()))
				tv_name.setText(user.getMail());
			else
				tv_name.setText("");

			// An invalid phone clears the text so no number is shown.
			if(Utils.isValidPhone(user.getMobile()))
				tv_phone.setText(user.getMobile());
			else
				tv_phone.setText("");


			// The holder keeps the views found above, so recycled rows need no findViewById calls.
			viewHolder = new UserCell(row, Long.valueOf(position));

			//setting all relative views
			viewHolder.setName(tv_name);
			viewHolder.setPhone(tv_phone);
			viewHolder.setMiddleLayout(ll_middle);
			viewHolder.setImageView(iv_user_icon);

			//saving cache
			row.setTag(viewHolder);

			v = row;
		}
		//view already exist
		else{

			// A recycled row still shows its previous user, so every field is rewritten below.
			viewHolder = (UserCell)v.getTag();
			
			if(Utils.isValidString(user.getName()) || Utils.isValidString(user.getSurname()))
			{
				String nameAux = "";
				
				if(Utils.isValidString(user.getName()))
				{
					nameAux += user.getName();
					
					if(Utils.isValidString(user.getSurname()))
						nameAux += " " + user.getSurname();
				}
				else
					nameAux = user.getSurname();
					
				viewHolder.getName().setText(nameAux);
			}
			else if(Utils.isValidString(user.getMail()))
				viewHolder.getName().setText(user.getMail());
			else
				viewHolder.getName().setText("");
				
			if(Utils.isValidPhone(user.getMobile()))
				viewHolder.getPhone().setText(user.getMobile());
			else
				viewHolder.getPhone().setText("");

			// The placeholder is set first so the previous user's photo is not shown while this
			// user's photo loads.
			viewHolder.getImageView().setImageResource(R.drawable.ic_user);
			
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "user/photo?" +
					"mobile=" + SessionInfo.getMobile() + "&" +
					"prefix=" + SessionInfo.getPrefix() + "&" +
					"code=" + SessionInfo.getHashCode() + "&" +
					"user=" + user.getId() + "&" +
					"thumbnail=1", viewHolder.getImageView(), null);
			

		}

		return v;
	}

	//search part
	
	private ArrayList<User> mOriginalValues; 

    @Override
    public Filter getFilter() 
    {
        // Android runs performFiltering on a worker thread and then publishResults on the UI
        // thread.
        return new Filter() 
        {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) 
            {
            	Logger.i(TAG, "**** PUBLISHING RESULTS for: " + constraint);
            	// users now refers either to the full copy or to a new filtered list.
            	users = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) 
            {
            	Logger.i(TAG, "**** PERFORM FILTERING for: " + constraint);
                FilterResults results = new FilterResults();

                ArrayList<User> filteredArrList;

                // The copy is taken only once, so each search runs over every loaded user: after
                // "an" narrows the list to 3, searching "a" starts again from the whole list.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<User>(users);
                }

                /********
                 * 
                 *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered) 
                 *  
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return  
                    results.count = mOriginalValues.size();
                    // The copy itself is returned, so after an empty search users and
                    // mOriginalValues are the same object, which is the case addElements checks
                    // for.
                    results.values = mOriginalValues;
                } else {
                    constraint = constraint.toString();

                    filteredArrList = getFilteredResults(constraint);

                    // set the Filtered result to return
                    results.values = filteredArrList;
                    results.count = filteredArrList.size();
                }
                return results;
            }
        };
    }

   

    protected ArrayList<User> getFilteredResults(CharSequence constraint) 
    {
        ArrayList<User> results = new ArrayList<User>();

        // The lowercase form is made once and reused for every name and surname.
        final String lc = constraint.toString().toLowerCase(Locale.getDefault());

        // mOriginalValues must already be set, which performFiltering does before calling this.
        for (int i = 0; i < mOriginalValues.size(); i++) 
        {

        	// Name and surname match case-insensitively, while the mobile number is matched
        	// against the raw text; a user's name, surname and mobile must all be non-null here,
        	// as each is dereferenced.
        	if(mOriginalValues.get(i).getName().toLowerCase(Locale.getDefault()).contains(lc) || 
        			mOriginalValues.get(i).getSurname().toLowerCase(Locale.getDefault()).contains(lc) || 
        			mOriginalValues.get(i).getMobile().contains(constraint)){
        		
        		results.add(mOriginalValues.get(i));
        	}
        }
        return results;
    }

    

}
