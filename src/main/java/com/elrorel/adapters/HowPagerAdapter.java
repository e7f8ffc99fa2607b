/*
 * Builds the pages of an intro pager from three parallel lists indexed by page position: titles
 * for the heading, tags for the body text, and icon resource ids. The page count is the size of
 * tags, so the other two lists need at least that many entries. Each page either offers an
 * order-now button (position 5) or a skip button (every other position). Both buttons show the
 * footer of the hosting Perspective activity and close the current fragment, and order-now then
 * opens a new-order fragment with the countries list. isViewFromObject and destroyItem cast the
 * page object to VerticalScrollView, so the inflated layout's root has to be that type.
 */
package com.elrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.Country;
import com.elrorel.support.VerticalScrollView;

import java.util.ArrayList;
import java.util.List;

public class HowPagerAdapter extends PagerAdapter {

	Context context;
	Perspective perspective;
	LayoutInflater inflater;
	List<String>tags;
	List<String>titles;
	List<Integer>icons;
	ArrayList<Country>countries;
	
	/**
	 * These fields hold the buttons of the most recently instantiated page. Each instantiateItem
	 * call overwrites them, and the pager also builds pages next to the visible one, so they may
	 * belong to a page that is not showing.
	 */
	public Button orderNowButton, skipButton;
	
	public HowPagerAdapter(Context context,List<String>tags,List<Integer>icons,List<String>titles,ArrayList<Country>countries) {
		this.context=context;
		this.titles=titles;
		this.tags=tags;
		this.icons=icons;
		this.countries=countries;
		inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((VerticalScrollView)object);
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int poistion) {
		// The page view is also the key object returned to the pager, which is why
		// isViewFromObject compares the view with it directly.
		View page=inflater.inflate(R.layout.custom_how_pager, viewGroup, false);
		
		Log.e("", "***POSTION***"+poistion);
		
		TextView headText=(TextView)page.findViewById(R.id.txt_custom_head);
		ImageView img=(ImageView)page.findViewById(R.id.img_how_icon);
		TextView tagText=(TextView)page.findViewById(R.id.txt_custom_tags);
		
		orderNowButton = (Button) page.findViewById(R.id.btn_cust_ordernow);
		skipButton = (Button) page.findViewById(R.id.btn_cust_skip);

		// Only the last page offers ordering; the others can be skipped
		if (poistion != 5) {
			orderNowButton.setVisibility(View.GONE);
			skipButton.setVisibility(View.VISIBLE);
		} else {
			orderNowButton.setVisibility(View.VISIBLE);
			skipButton.setVisibility(View.GONE);
		}

		headText.setText(titles.get(poistion));
		tagText.setText(tags.get(poistion));
		img.setImageResource(icons.get(poistion));
		// The page has to be added to the container here, because the pager expects
		// instantiateItem to attach the view it returns.
		viewGroup.addView(page);
		
		orderNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Perspective.footerLayout.setVisibility(View.VISIBLE);
				getPerspective().closeCurrentFragment();
				getPerspective().addNewOrderFragment(countries);
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Perspective.footerLayout.setVisibility(View.VISIBLE);
				getPerspective().closeCurrentFragment();			
			}
		});

		return page;
	}
	
	@Override
	public void destroyItem(View container, int position, Object viewObj) {
		((ViewGroup) container).removeView((VerticalScrollView) viewObj);
	}
	
	/**
	 * The context is cast on the first call and the result is kept, so the adapter must be built
	 * with a Perspective activity, or the cast throws on the first button tap.
	 */
	public Perspective getPerspective()
	  {
	    if(this.perspective == null)
	    {
	      this.perspective = ((Perspective)this.context);
	    }
	    return this.perspective;
	  }
}
