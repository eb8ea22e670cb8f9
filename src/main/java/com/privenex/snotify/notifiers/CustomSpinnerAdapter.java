/*
 * Shows each Category's name in a spinner, using the same row layout and regular typeface for both
 * the closed view and the dropdown rows. Rows are recycled through a SpinnerCell holder stored in
 * each view's tag, so findViewById runs only when a row is first inflated.
 */
package com.privenex.snotify.notifiers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privenex.snotify.R;
import com.privenex.snotify.customObjects.Category;

public class CustomSpinnerAdapter extends ArrayAdapter<Category> {
	 
    private LayoutInflater mInflater;
    private Category[] categories;
    private Typeface tf_reg;
    private Context context;
 
    public CustomSpinnerAdapter(Context context, int textViewResourceId,Category[] objects) {
        super(context, textViewResourceId, objects);
 
        mInflater = LayoutInflater.from(context);
        // Loaded once per adapter rather than for every row; a missing asset fails here in the
        // constructor.
        tf_reg = Typeface.createFromAsset(context.getAssets(), "ProximaNova-Regular.otf");
        
        this.categories = objects;
        this.context = context;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
    	View v = convertView;
    	SpinnerCell holder;
    	
        // A null convertView means a new row is inflated and its TextView cached in the tag;
        // otherwise the recycled row's holder is read back.
        if (v == null) 
        {
            v = mInflater.inflate(R.layout.list_elem_spinner, null);
 
            holder = new SpinnerCell();
 
            holder.name = (TextView)v.findViewById(R.id.tv_name);
 
            v.setTag(holder);
        } 
        else 
        {
        	holder = (SpinnerCell)v.getTag();
        }     
 
        
        holder.name.setTypeface(tf_reg);
        // Concatenating with "" turns a null name into the text "null" instead of throwing.
        holder.name.setText(""+categories[position].getName());
        
        return v;
    }
 
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
 
    	// Mirrors getView, so the dropdown rows look the same as the closed spinner.
    	View v = convertView;
    	SpinnerCell holder;
    	
        if (v == null) 
        {
            v = mInflater.inflate(R.layout.list_elem_spinner, null);
 
            holder = new SpinnerCell();
 
            holder.name = (TextView)v.findViewById(R.id.tv_name);
 
            v.setTag(holder);

        } 
        else 
        {
        	holder = (SpinnerCell)v.getTag();
        }     
 
        
        holder.name.setTypeface(tf_reg);
        holder.name.setText(""+categories[position].getName());
        
        return v;
    }

  
}
