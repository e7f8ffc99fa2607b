/*
 * Supplies spinner rows for a list of ValueOption objects, each a custom_spinner view whose single
 * label shows getValueShow(). getItem returns the option itself and getItemId returns its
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
import com.elrorel.base.ValueOption;

import java.util.List;

public class OptionSpinnerAdapter extends BaseAdapter {

	Context context;
	private List<ValueOption> options;
	private LayoutInflater inflater;
	
	public OptionSpinnerAdapter(Context context,List<ValueOption> options) {
		this.context=context;
		this.options=options;
		this.inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Caches the label lookup so that recycled rows skip findViewById.
	 */
	class OptionViewHolder 
	{
		TextView label;
	}
	
	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionViewHolder holder=null;
		if(convertView==null)
		{
			holder=new OptionViewHolder();
			convertView=inflater.inflate(R.layout.custom_spinner, parent,false);
			holder.label=(TextView)convertView.findViewById(R.id.txt_custom_spinner);
			convertView.setTag(holder);
		}
		else
		{
			holder=(OptionViewHolder)convertView.getTag();
		}
		
		// Set on every call because a recycled view still shows the text of its previous option.
		holder.label.setText(options.get(position).getValueShow());
		return convertView;
	}

}
