/*
 * Shows a list of Referal records in an Android list widget, one row per record with the friend's
 * name, email, mobile and reward points. The adapter keeps the list reference it is given, so
 * getCount and getItem read the caller's list directly. getView inflates each row once and reuses
 * it through a ViewHolder stored in the row's tag.
 */
package com.elrorel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrorel.R;
import com.elrorel.base.Referal;

import java.util.List;

public class ReferralListAdapter extends BaseAdapter {
    Context context;
    private List<Referal> referrals;
    private LayoutInflater inflater;

    public ReferralListAdapter(Context context, List<Referal> referrals) {
        this.context = context;
        this.referrals = referrals;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return referrals.size();
    }

    @Override
    public Object getItem(int position) {
        return referrals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id stays tied to a record only while the list
        // order does not change.
        return position;
    }

    /**
     * Holds the four TextViews of one row so that a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView nameView;
        TextView emailView;
        TextView mobileView;
        TextView bonusView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // convertView is null when the list has no recycled row to offer, so a row is inflated and
        // its holder is saved as the tag; otherwise the holder saved on an earlier call is read
        // back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.custom_referal, parent,
                    false);

            holder.nameView = (TextView) convertView
                    .findViewById(R.id.txt_custom_referal_name);

            holder.emailView = (TextView) convertView
                    .findViewById(R.id.txt_custom_referal_email);

            holder.mobileView = (TextView) convertView
                    .findViewById(R.id.txt_custom_referal_mobile);

            holder.bonusView = (TextView) convertView
                    .findViewById(R.id.txt_custom_referal_bonus);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every row's texts are set on every call, because a reused row still shows the values of
        // the record it showed before.
        holder.nameView.setText(referrals.get(position).getFrnd_name());
        holder.emailView.setText(referrals.get(position).getFrnd_email());
        holder.mobileView.setText(referrals.get(position).getFrnd_mobile());
        holder.bonusView.setText(referrals.get(position).getRwards_point());

        return convertView;
    }
}
