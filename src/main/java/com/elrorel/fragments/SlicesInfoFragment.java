/*
 * Shows a list of payment or delivery slices handed in through the fragment arguments, then sends
 * a screen view to analytics. The "tag" argument picks the mode in two places: the header and
 * section layouts in onViewCreated, and how each row's four text views are filled in the inner
 * adapter. The slice list is passed by reference from the arguments to the adapter without
 * copying. Tapping the check-points area asks the host Perspective activity to close this
 * fragment.
 */
package com.elrorel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.AppController;
import com.elrorel.base.Slices;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class SlicesInfoFragment extends Fragment {
    /**
     * Used as the analytics screen name for this fragment.
     */
    public static String screenName="slice_info";
    ListView listView;
    List<Slices> slices;
    String tag;
    TextView infoText;
    RelativeLayout checkPointsLayout;

    Perspective perspective;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_slices_info, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get tracker.
        Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName(screenName);
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        listView = (ListView) view.findViewById(R.id.list_rewards_values);
        infoText = (TextView) view.findViewById(R.id.txt_slice_info);

        // Arguments must be present and hold a parcelable list under "slice" and a string under
        // "tag". With no arguments, getArguments() is null and this line throws.
        slices = getArguments().getParcelableArrayList("slice");
        tag = getArguments().getString("tag");
        checkPointsLayout = (RelativeLayout) view.findViewById(R.id.layout_check_points);

        // The adapter keeps a reference to the same list, so later changes to it appear once the
        // adapter is told to refresh.
        listView.setAdapter(new SlicesAdapter(getContext(), slices, tag));

        checkPointsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPerspective().closeCurrentFragment();
            }
        });

        // The match ignores case, so "pay" and "PAY" both select payment mode, and any other value
        // selects delivery. A null tag throws here.
        if (tag.equalsIgnoreCase("pay")) {
            infoText.setText("Payment Slices Info");
            ((LinearLayout) view.findViewById(R.id.layout_payment_slice)).setVisibility(LinearLayout.VISIBLE);
            ((LinearLayout) view.findViewById(R.id.layout_delivery_slice)).setVisibility(LinearLayout.GONE);
        } else {
            infoText.setText("Delivery Slices Info");
            ((LinearLayout) view.findViewById(R.id.layout_payment_slice)).setVisibility(LinearLayout.GONE);
            ((LinearLayout) view.findViewById(R.id.layout_delivery_slice)).setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Adapter that fills one shared row layout in two ways, depending on tag. Row ids are just
     * positions, and a null slice list makes getCount throw.
     */
    public class SlicesAdapter extends BaseAdapter {
        private List<Slices> slices;
        Context context;
        String tag;
        private LayoutInflater inflater;

        public SlicesAdapter(Context c, List<Slices> slices, String tag) {
            this.context = c;
            this.slices = slices;
            this.tag = tag;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } // constructor

        @Override
        public int getCount() {
            return slices.size();
        }

        @Override
        public Object getItem(int position) {
            return slices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up only when a row is first inflated. Recycled rows get their views
            // back from the holder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.custom_reward_points, parent, false);
                holder.currencyText = (TextView) convertView.findViewById(R.id.txt_reward_currency);
                holder.pointsText = (TextView) convertView.findViewById(R.id.txt_reward_points);
                holder.valuesText = (TextView) convertView.findViewById(R.id.txt_reward_values);
                holder.extText = (TextView) convertView.findViewById(R.id.txt_reward_ext);
                holder.rootView = convertView.findViewById(R.id.my_view);
                convertView.setTag(holder);


            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Payment rows show date, payment source, amount and description, with the fourth
            // field visible. Delivery rows show delivery date, description and status, and hide
            // the fourth field. Visibility is set on every bind because rows are reused.
            if (tag.equalsIgnoreCase("pay")) {
                holder.extText.setVisibility(TextView.VISIBLE);
                holder.currencyText.setText(slices.get(position).getDate());
                holder.pointsText.setText(slices.get(position).getPayment_source());
                holder.valuesText.setText(slices.get(position).getAmount());
                holder.extText.setText(slices.get(position).getDescription());
            } else {
                holder.extText.setVisibility(TextView.GONE);
                holder.currencyText.setText(slices.get(position).getDelivery_date());
                holder.pointsText.setText(slices.get(position).getDescription());
                holder.valuesText.setText(slices.get(position).getStatus());
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView does not look them up again for a reused row.
         */
        class ViewHolder {
            TextView currencyText, pointsText, valuesText, extText;
            View rootView;
        }
    }

    /**
     * Casts the host activity once and caches it, so the host must be a Perspective or a
     * ClassCastException is thrown.
     */
    public Perspective getPerspective() {
        if (perspective == null)
            perspective = (Perspective) getActivity();
        return perspective;
    }
}
