/*
 * Shows a six-page walkthrough of how an order proceeds, with a dot indicator under the pager.
 * When the view is created it sends an analytics screen view, takes an optional country list from
 * the arguments and hides the activity's shared footer. It then fills three parallel lists of
 * titles, tags and images and hands them, with the countries, to HowPagerAdapter. Page changes are
 * only logged.
 */
package com.elrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.adapters.HowPagerAdapter;
import com.elrorel.base.AppController;
import com.elrorel.base.Country;
import com.elrorel.viewpager.CircleIndicator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class HowItWorksFragment extends Fragment {
	public static String logTag = "how";
	private List<View> pageViews;

	private CircleIndicator indicator;
	/**
	 * Tags, drawables and titles are parallel lists: the entries at one index belong to the same
	 * walkthrough page.
	 */
	List<String> tags;
	List<Integer> drawables;
	List<String> titles;
	private ViewPager viewPager;
	/**
	 * Taken from the "countries" argument. It stays null when the fragment was created without
	 * arguments, and null is then what the adapter receives.
	 */
	ArrayList<Country> countries;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_how_it_work, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		createPageViews();
		AppController application = (AppController) getActivity()
				.getApplication();
		Tracker tracker = application.getDefaultTracker();
		tracker.setScreenName("HowItWorks");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		if (getArguments() != null) {
			countries = new ArrayList<Country>();
			countries = getArguments().getParcelableArrayList("countries");
		}
		titles = new ArrayList<String>();
		tags = new ArrayList<String>();
		drawables = new ArrayList<Integer>();
		// footerLayout is a static view on Perspective, so hiding it here affects the whole
		// activity. Nothing in this class shows it again.
		Perspective.footerLayout.setVisibility(View.GONE);
		// Adding at indices 0 to 5 in order is the same as appending. Any new step needs an entry
		// at the same index in all three lists, because the adapter gets the lists together.
		titles.add(0, getResources().getString(R.string.how_1));
		titles.add(1, getResources().getString(R.string.how_2));
		titles.add(2, getResources().getString(R.string.how_3));
		titles.add(3, getResources().getString(R.string.how_4));
		titles.add(4, getResources().getString(R.string.how_5));
		titles.add(5, getResources().getString(R.string.how_6));
		tags.add(0, getResources().getString(R.string.how_tag_1));
		tags.add(1, getResources().getString(R.string.how_tag_2));
		tags.add(2, getResources().getString(R.string.how_tag_3));
		tags.add(3, getResources().getString(R.string.how_tag_4));
		tags.add(4, getResources().getString(R.string.how_tag_5));
		tags.add(5, getResources().getString(R.string.how_tag_6));
		drawables.add(0, R.drawable.how_place_first_order);
		drawables.add(1, R.drawable.how_registration);
		drawables.add(2, R.drawable.how_fees_payment);
		drawables.add(3, R.drawable.how_meeting_expert);
		drawables.add(4, R.drawable.how_quality_analysis);
		drawables.add(5, R.drawable.how_order_dispatched);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new HowPagerAdapter(getActivity(), tags,
				drawables, titles, countries));
		indicator = (CircleIndicator) view
				.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		Log.e("", "***CURRENT PAGE***" + viewPager.getCurrentItem());
		// The only listener work is logging the selected page. The scroll callbacks are left
		// empty.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int pageNumber) {

				Log.d("", "Selected Page Number : " + pageNumber);
			}
		});
	}

	/**
	 * Fills pageViews with five empty Views created against the host activity.
	 */
	private void createPageViews() {
		pageViews = new ArrayList<View>();
		for (int i = 0; i < 5; ++i) {
			View view = new View(getActivity());

			pageViews.add(view);
		}
	}
}
