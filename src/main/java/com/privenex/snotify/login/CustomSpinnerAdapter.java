/*
 * Shows a list of Country values in a spinner, using the bundled regular font. The closed spinner
 * shows only the country code, and the open list shows "name/code". Both views inflate
 * spinner_cell and keep its TextView in a SpinnerCell tag, so a recycled row skips the lookup.
 */
package com.privenex.snotify.login;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privenex.snotify.R;
import com.privenex.snotify.customObjects.Country;

import java.util.ArrayList;

class CustomSpinnerAdapter extends ArrayAdapter<Country> {
	private LayoutInflater mInflater;
	private Typeface tf_reg;
	/**
	 * Rows read this reference rather than the adapter's own items, so it must stay the same list
	 * that was passed to super.
	 */
	private ArrayList<Country> countries;
	private Context context;

	public CustomSpinnerAdapter(Context cont, int resourceId, ArrayList<Country> countries) {
		super(cont, resourceId, countries);
		this.mInflater = LayoutInflater.from(cont);
		// The font is loaded once per adapter instead of once per row.
		this.tf_reg = Typeface.createFromAsset(cont.getAssets(), "ProximaNova-Regular.otf");
		this.countries = countries;
		this.context = cont;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		SpinnerCell holder;
		if (v == null) {

			v = mInflater.inflate(R.layout.spinner_cell, null);
			holder = new SpinnerCell();
			holder.name = (TextView) v.findViewById(R.id.tv_group_name);
			v.setTag(holder);
		}
		else {
			// A recycled view always comes from this adapter, so its tag is a SpinnerCell.
			holder = (SpinnerCell) v.getTag();
		}
		holder.name.setTypeface(this.tf_reg);
		// Concatenation turns the code into text whatever type getCode returns.
		holder.name.setText("" + countries.get(position).getCode());
		return v;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		SpinnerCell holder;
		if (v == null) {

			v = mInflater.inflate(R.layout.spinner_cell, null);
			holder = new SpinnerCell();
			holder.name = (TextView) v.findViewById(R.id.tv_group_name);
			v.setTag(holder);
		}
		else {
			holder = (SpinnerCell) v.getTag();
		}
		holder.name.setTypeface(this.tf_reg);
		// Drop-down rows join name and code with a slash so that countries are easy to tell apart.
		holder.name.setText(countries.get(position).getName() + "/" + countries.get(position).getCode());
		return v;
	}

}
