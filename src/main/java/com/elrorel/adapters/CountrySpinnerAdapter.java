/*
 * Supplies spinner rows for a list of Country objects, each a custom_spinner view whose single
 * label shows getValueShow(). getItem returns the Country itself and getItemId returns its
 * position, so callers read the selection back by index. A row is inflated only when no recycled
 * view is offered; otherwise the holder kept in the view's tag is reused.
 */
package com.elrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrorel.R;
import com.elrorel.base.Country;

import java.util.ArrayList;

public class CountrySpinnerAdapter extends BaseAdapter {

	Context context;
	private ArrayList<Country> countries;
	private LayoutInflater inflater;
	
	public CountrySpinnerAdapter(Context context,ArrayList<Country> countries) {
		this.context=context;
		this.countries=countries;
		this.inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Caches the label lookup so that recycled rows skip findViewById.
	 */
	class CountryViewHolder 
	{
		TextView label;
	}
	
	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryViewHolder holder=null;
		if(convertView==null)
		{
			holder=new CountryViewHolder();
			convertView=inflater.inflate(R.layout.custom_spinner, parent,false);
			holder.label=(TextView)convertView.findViewById(R.id.txt_custom_spinner);
			convertView.setTag(holder);
		}
		else
		{
			holder=(CountryViewHolder)convertView.getTag();
		}
		// Set on every call because a recycled view still shows the text of its previous country.
		holder.label.setText(countries.get(position).getValueShow());
		return convertView;
	}
}
