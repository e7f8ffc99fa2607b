/*
 * Lists orders in custom_myorder rows and narrows them with a prefix filter. allOrders is the full
 * list given to the constructor, and displayedOrders is what every row reads. Both start as the
 * same list, and the filter later swaps displayedOrders for its result. Each row shows the order
 * code, topic, reformatted date, pay status, a colored project status and an optional chat count.
 * A tap opens either the order's chat or its details through the hosting Perspective activity,
 * depending on source.
 */
package com.elrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.OrderItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter implements Filterable {

	private Context context;
	Perspective perspective;
	private LayoutInflater inflater;
	private List<OrderItem> allOrders;
	private List<OrderItem> displayedOrders;
	/**
	 * Scratch values overwritten on each bind or filter pass. source is the exception: it is fixed
	 * at construction and decides where a row tap leads.
	 */
	String formattedDate,projectStatus,topic,source,payStatus;
	
	public OrderListAdapter(Context context,List<OrderItem> orders,String source) {
		this.context=context;
		this.allOrders=orders;
		// The same list object, not a copy, so getCount reports the full size until a filter
		// publishes results.
		this.displayedOrders=allOrders;
		this.source=source;
		this.inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	class OrderViewHolder
	{
		TextView orderCode,orderTopic,orderDate,statusText,chatCount,payStatusText;
	}
	
	@Override
	public int getCount() {
		return displayedOrders.size();
	}

	@Override
	public Object getItem(int position) {
		return displayedOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrderViewHolder holder=null;

		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.custom_myorder, parent, false);
			holder=new OrderViewHolder();
			holder.orderCode=(TextView)convertView.findViewById(R.id.txt_custom_order_code);
			holder.orderTopic=(TextView)convertView.findViewById(R.id.txt_custom_order_topic);
			holder.orderDate=(TextView)convertView.findViewById(R.id.txt_custom_order_date);
			holder.statusText=(TextView)convertView.findViewById(R.id.txt_custom_order_status);
			holder.chatCount=(TextView)convertView.findViewById(R.id.txt_chat_count);	
			holder.payStatusText=(TextView)convertView.findViewById(R.id.txt_custom_pay_status);
			convertView.setTag(holder);
		}
		else
		{
			holder=(OrderViewHolder)convertView.getTag();
		}
		
		String ddate=displayedOrders.get(position).getDdate();
		// Dates are expected as yyyy-MM-dd and are shown as dd-MMM-yyyy, with the month as a short
		// name in the default locale, for example Mar. Any other text is shown as it came.
		SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = originalFormat.parse(ddate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// When parsing fails, date stays null and the raw string is shown unchanged.
		formattedDate = date == null ? ddate : new SimpleDateFormat("dd-MMM-yyyy").format(date);
		holder.orderCode.setText(displayedOrders.get(position).getOrder_code());
		holder.orderTopic.setText(displayedOrders.get(position).getTopic());
		holder.orderDate.setText(formattedDate);

		payStatus = displayedOrders.get(position).getPay_status();
		// Both an empty string and the literal text "null" are shown as Pending.
		if (payStatus.equalsIgnoreCase("") || payStatus.equalsIgnoreCase("null")) {
			payStatus = "Pending";
		}
		holder.payStatusText.setText(payStatus);

		projectStatus=displayedOrders.get(position).getProject_status();
		Log.d("", "Project status : "+projectStatus);
		//Set status background color
		if(projectStatus.equalsIgnoreCase("in process"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.in_process));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("delivered"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.delivered));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("pending"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.pending));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("feedback"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.feedback));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("checked"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.checked));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("ready"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.ready));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("delivered draft"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.delivered_draft));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("Payment Refund"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.payment_refund));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else if(projectStatus.equalsIgnoreCase("Not Accepted"))
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		else
		{
			holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.text_drak_gray));
			holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
		holder.statusText.setText(displayedOrders.get(position).getProject_status());
		
		// A zero count hides the badge. Any other value is shown as its number, and the code label
		// is then centered vertically.
		if(displayedOrders.get(position).getAdmin_chat_value()==0)
		{
			holder.chatCount.setVisibility(View.GONE);
		}
		else
		{
			holder.chatCount.setVisibility(View.VISIBLE);		
		    holder.chatCount.setText(String.valueOf(displayedOrders.get(position).getAdmin_chat_value()));
		    holder.orderCode.setGravity(Gravity.CENTER_VERTICAL);
		}	
		
	
		/*
		 * Open the chat or the order details on click
		 */
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// A source of "noti" (in any case) opens the order's chat by id; any other source
				// opens its details with the login id kept in preferences.
				if(source.equalsIgnoreCase("noti"))
				{
					getPerspective().addChatWithIDFragment(displayedOrders.get(position).getId());
				}
				else
				{
					getPerspective().addOrderDetailsFragment(getPerspective().getLoginIdFromPrefs(), displayedOrders.get(position).getId());
				}
			}
		});

		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		
		// A new Filter is created on each call, and it works on this adapter's two lists.
		return new Filter() {
				
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread after performFiltering, replacing the displayed list and
				// redrawing the rows.
				displayedOrders = (ArrayList<OrderItem>) results.values;
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results=new FilterResults();
				ArrayList<OrderItem> filteredResults=new ArrayList<OrderItem>();
				
				// If there is no full list, a copy of the displayed one becomes the source to
				// filter.
				if(allOrders==null)
					allOrders = new ArrayList<OrderItem>(displayedOrders);
				
				if(constraint==null || constraint.length()==0)
				{
					results.count=allOrders.size();
					results.values=allOrders;
				}
				else
				{
					// Lower-cased in the default locale, and each field below is lower-cased the
					// same way before the prefix test.
					constraint=constraint.toString().toLowerCase();
					for(int i=0;i<allOrders.size();i++)
					{
						topic=allOrders.get(i).getTopic();
						// Fields are tried in order: topic, then order code, then project status.
						// Because the later tests sit in else branches, an order is added at most
						// once. For example, "ess" matches a topic of "Essay on trade" but not "My
						// essay".
						if(topic.toLowerCase().startsWith(constraint.toString()))
						{
							Log.d("", "data : "+topic);
							filteredResults.add(new OrderItem(allOrders.get(i).getId(), allOrders.get(i).getOrder_code(), allOrders.get(i).getTopic(), allOrders.get(i).getDdate(), allOrders.get(i).getProject_status(), allOrders.get(i).getAdmin_chat_value(),allOrders.get(i).getPay_status()));
						}
						else
						{
							topic=allOrders.get(i).getOrder_code();
							if(topic.toLowerCase().startsWith(constraint.toString()))
							{
								Log.d("", "data : "+topic);
								filteredResults.add(new OrderItem(allOrders.get(i).getId(), allOrders.get(i).getOrder_code(), allOrders.get(i).getTopic(), allOrders.get(i).getDdate(), allOrders.get(i).getProject_status(), allOrders.get(i).getAdmin_chat_value(),allOrders.get(i).getPay_status()));		 
							}
							else
							{
								topic=allOrders.get(i).getProject_status();
								if(topic.toLowerCase().startsWith(constraint.toString()))
								{
									Log.d("", "data : "+topic);
									filteredResults.add(new OrderItem(allOrders.get(i).getId(), allOrders.get(i).getOrder_code(), allOrders.get(i).getTopic(), allOrders.get(i).getDdate(), allOrders.get(i).getProject_status(), allOrders.get(i).getAdmin_chat_value(),allOrders.get(i).getPay_status()));					 
								}
							}
						}
					}
					results.count=filteredResults.size();
					results.values=filteredResults;
					
					// An empty result also asks the activity to show a notice, and the displayed
					// list still becomes empty.
					if (results.count == 0) {
						getPerspective().showMessage("No data found..!!!");
					}
				}
				return results;
			}
		};				
	}
	/**
	 * The context is cast on the first call and the result is kept, so the adapter must be built
	 * with a Perspective activity.
	 */
	public Perspective getPerspective()
	{
		if(perspective==null)
		{
			perspective=(Perspective)context;
		}
		return perspective;
	}
}
