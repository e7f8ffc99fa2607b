/*
 * Shows a full-screen panel that lists referral rewards. onViewCreated first reports a screen view
 * to the analytics tracker. It then reads a parcelable Referal list from the fragment arguments
 * and hands it to RewardsAdapter, which binds one row per entry. Tapping the panel's root layout
 * asks the hosting activity, reached through getPerspective, to close this fragment. The arguments
 * must be set before the fragment is shown, because the list is read from them without a null
 * check.
 */
package com.elrorel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.AppController;
import com.elrorel.base.Referal;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class CheckPointsFragment extends Fragment{
	
	Perspective perspective;
	public static String CHECK_POINTS_KEY = "check_points";
	List<Referal> referals;
	
	RelativeLayout checkPointsLayout;
	ListView rewardsList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_check_points, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Tracker tracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
		tracker.setScreenName("CheckReferalPoints");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		rewardsList = (ListView) view.findViewById(R.id.list_rewards_values);
		
		// The list is read under the key "ref". The adapter holds this same list reference rather
		// than a copy.
		referals = getArguments().getParcelableArrayList("ref");
		
		RewardsAdapter adapter = new RewardsAdapter(getContext(), referals);
		rewardsList.setAdapter(adapter);
		
		checkPointsLayout = (RelativeLayout) view.findViewById(R.id.layout_check_points);
		checkPointsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getPerspective().closeCurrentFragment();
			}
		});
		
	}
	
	/**
	 * Casts the host activity once and caches the result, so the host must be a Perspective or the
	 * cast throws ClassCastException.
	 */
	public Perspective getPerspective(){
		if(perspective == null){
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}
	
	/**
	 * Lists the currency, reward points and value of each referral.
	 */
	public class RewardsAdapter extends BaseAdapter {
		
		Context context;
		private List<Referal> referals;
		private LayoutInflater inflater;
		
		public RewardsAdapter(Context context, List<Referal> referals) {
			this.context = context;
			this.referals = referals;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return referals.size();
		}
		
		@Override
		public Object getItem(int position) {
			return referals.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, so ids follow list order rather than identifying
			// a Referal.
			return position;
		}
		
		/**
		 * Caches the three TextViews of a row, so a recycled row needs no new findViewById
		 * lookups.
		 */
		class ViewHolder {
			TextView currencyText;
			TextView pointsText;
			TextView valuesText;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Only a fresh row is inflated and tagged here. A recycled convertView got its holder
			// from this branch, and the getTag cast below relies on every row being created this
			// way.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.custom_reward_points, parent, false);
				holder.currencyText = (TextView) convertView.findViewById(R.id.txt_reward_currency); 
				holder.pointsText = (TextView) convertView.findViewById(R.id.txt_reward_points); 
				holder.valuesText = (TextView) convertView.findViewById(R.id.txt_reward_values); 
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// All three fields are set on every call, because a recycled row still shows the text
			// of the entry it last displayed.
			holder.currencyText.setText(referals.get(position).getCurr_name());
			holder.pointsText.setText(referals.get(position).getRewards_point());
			holder.valuesText.setText(referals.get(position).getCurr_value());
			return convertView;
		}
	}
}
