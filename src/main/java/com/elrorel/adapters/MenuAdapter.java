/*
 * Feeds the drawer list one row per entry. A row is inflated only when the list has none to
 * recycle, and its two views are kept in a holder stored in the row's tag.
 */
package com.elrorel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorel.R;

import java.util.List;

/**
 * Rows of the navigation drawer. Row i shows menuItems entry i with icons[i] beside it, so the
 * two must be in the same order. The list is held by reference, so the caller's later changes to
 * it show on the next layout pass.
 */
public class MenuAdapter extends BaseAdapter {

	Context context;
	private List<String> menuItems;
	private int[] icons;
	private LayoutInflater inflater;

	public MenuAdapter(Context context, List<String> menuItems, int[] icons) {
		this.context = context;
		this.menuItems = menuItems;
		this.icons = icons;
		this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	class MenuViewHolder {
		ImageView icon;
		TextView title;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; the adapter keeps no other key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder holder;
		// A recycled row already carries its holder in the tag.
		if (convertView == null) {
			holder = new MenuViewHolder();
			// Inflated against parent to get its layout params but not attached, because the list
			// adds the row itself.
			convertView = inflater.inflate(R.layout.custom_menu_row, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.img_menu_row_icon);
			holder.title = (TextView) convertView.findViewById(R.id.txt_menu_row_title);
			convertView.setTag(holder);
		} else {
			holder = (MenuViewHolder) convertView.getTag();
		}
		holder.title.setText(menuItems.get(position));
		// An entry without an icon of its own shows none.
		if (icons != null && position < icons.length) {
			holder.icon.setImageResource(icons[position]);
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			// The icon is cleared as well as hidden, since a recycled row may still hold another
			// entry's icon. INVISIBLE keeps the space, so the titles stay aligned.
			holder.icon.setImageDrawable(null);
			holder.icon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
