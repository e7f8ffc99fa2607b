/*
 * Fetches the user's orders from the server and shows them in a list that the search field
 * filters. onViewCreated wires the views and reads the "chat_list" and "from" arguments, then
 * calls callOrderList. callOrderList clears the shared orders list and calls loadOrders, which
 * posts loginid and chat_list to the order-list URL. A JSON object reply is read only for its
 * "logout" flag. A JSON array reply becomes OrderItems in the orders list, which the fragment and
 * OrderListAdapter share. ordersAdapter stays null until an array with at least one order has
 * arrived.
 */
package com.elrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.adapters.OrderListAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.OrderItem;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyOrdersFragment extends Fragment {

	public static String myOrdersTag = "myorders";

	Perspective perspective;

	LoadingDialog progressDialog;

	OrderListAdapter ordersAdapter;

	ListView ordersList;
	List<OrderItem> orders;

	EditText searchEdit;
	ImageView orderRefreshView;
	ImageView orderMenuView;

	/**
	 * Size of the orders list after the last array reply; zero triggers the "No order available"
	 * message.
	 */
	int orderCount;

	/**
	 * Only the value 1 makes loadOrders send "1"; any other value sends "0".
	 */
	int chatList;

	/**
	 * Handed to each OrderListAdapter; stays null when the fragment has no arguments.
	 */
	String fromScreen;

	/**
	 * This getter and the two below look the view up lazily, so they need getView() to be
	 * non-null, which holds only after onCreateView has returned a view.
	 */
	public EditText getEdit_myOrderSearch() {
		if (searchEdit == null) {
			searchEdit = (EditText) getView().findViewById(R.id.edit_myOrderSearch);
		}
		return searchEdit;
	}

	public ImageView getOrder_refresh() {
		if (orderRefreshView == null) {
			orderRefreshView = (ImageView) getView().findViewById(R.id.order_refresh);
		}
		return orderRefreshView;
	}

	public ImageView getOrder_menu() {
		if (orderMenuView == null) {
			orderMenuView = (ImageView) getView().findViewById(R.id.order_menu);
		}
		return orderMenuView;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_myorder, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.e("", "***INSIDE***" + myOrdersTag);
		// Pans the window instead of resizing it, so the search field stays visible when the
		// keyboard opens.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
		);

		AppController application = (AppController) getActivity().getApplication();
		Tracker mTracker = application.getDefaultTracker();
		mTracker.setScreenName("MyOrders");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		orders = new ArrayList<OrderItem>();
		progressDialog = new LoadingDialog(getActivity());

		ordersList = (ListView) view.findViewById(R.id.list_myOrders);

		((TextView) view.findViewById(R.id.txt_myOrder_OC)).setSelected(true);
		((TextView) view.findViewById(R.id.txt_myOrder_top)).setSelected(true);
		((TextView) view.findViewById(R.id.txt_myOrder_DD)).setSelected(true);
		((TextView) view.findViewById(R.id.txt_myOrder_paySts)).setSelected(true);
		((TextView) view.findViewById(R.id.txt_myOrder_sts)).setSelected(true);

		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getInt gives 0 for a missing key, so a bundle without "chat_list" acts like
			// the no-arguments case.
			chatList = args.getInt("chat_list");
			fromScreen = args.getString("from");
			Log.e(myOrdersTag, "Chat list : " + chatList);
			Log.e(myOrdersTag, "Come From : " + fromScreen);
		} else {
			chatList = 0;
		}

		getEdit_myOrderSearch().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// ordersAdapter is null until orders have loaded, so typing earlier throws a
				// NullPointerException, which this catch swallows.
				try {
					ordersAdapter.getFilter().filter(s.toString().trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});

		getOrder_menu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards the click to the activity's own menu image, so this icon behaves the
				// same as the activity's menu button.
				getPerspective().menuImage.performClick();
			}
		});
		getOrder_refresh().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callOrderList();
			}
		});

		// fetch from server
		callOrderList();
	}

	public void callOrderList() {
		// Cleared first so a refresh replaces the list instead of appending a second copy of each
		// order. The shown adapter reads this list, so it is told at once.
		orders.clear();
		if (ordersAdapter != null) {
			ordersAdapter.notifyDataSetChanged();
		}
		// For example, chat_list 1 posts chat_list "1", while 0 or 2 post "0".
		if (chatList == 1) {
			loadOrders(getPerspective().getLoginIdFromPrefs(), "1");
		} else {
			loadOrders(getPerspective().getLoginIdFromPrefs(), "0");
		}
	}

	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	void loadOrders(final String loginId, final String chatListValue) {

		// Both the success listener and the error listener dismiss this dialog.
		progressDialog.show();

		StringRequest jsonObjReq = new StringRequest(
				Request.Method.POST,
				ApiUrls.orderListUrl.concat(getPerspective().addTokenString()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(myOrdersTag, "Add Order Response: " + response.toString());
						progressDialog.dismiss();
						// The user has left the screen: there is no list to fill.
						if (getActivity() == null) {
							return;
						}

						Log.i(
								myOrdersTag, "AppConfig url my order " + ApiUrls.orderListUrl.concat(getPerspective().addTokenString())
						);

						try {
							String msgResponse = response.toString();

							JSONTokener tokenerObject = new JSONTokener(msgResponse);
							// Peeks at the first JSON value to choose a branch. An object is read
							// only for "logout", and getBoolean throws JSONException when that key
							// is absent. Anything else goes to the JSONArray constructor, which
							// throws for a reply that is not an array.
							Object jobject = tokenerObject.nextValue();
							if (jobject instanceof JSONObject) {
								JSONObject json = new JSONObject(msgResponse);
								boolean logoutBool = json.getBoolean("logout");
								if (logoutBool) {
									getPerspective().userLogout(
											getPerspective().getLoginIdFromPrefs(),
											getPerspective().getDeviceIDPrefs(),
											"android"
									);
								}

							} else {

								JSONArray array = new JSONArray(msgResponse);

								for (int i = 0; i < array.length(); i++) {

									JSONObject jsonObject = array.getJSONObject(i);
									String id = jsonObject.getString("id");
									String order_code = jsonObject.getString("order_code");
									String topic = jsonObject.getString("topic");
									String deadline_date = jsonObject.getString("ddate");

									String project_status = jsonObject.getString("project_status");

									int admin_chat_value = jsonObject.getInt("admin_chat_value");
									String pay_status = jsonObject.getString("pay_status");

									OrderItem item = new OrderItem(
											id, order_code, topic, deadline_date, project_status,
											admin_chat_value, pay_status
									);

									orders.add(item);

									// Builds and sets a new adapter for every element, so after
									// the loop the last adapter covers the whole list. With an
									// empty array no adapter is set, and the old one keeps showing
									// the cleared list.
									ordersAdapter = new OrderListAdapter(getActivity(), orders, fromScreen);
									ordersList.setAdapter(ordersAdapter);
								}

								orderCount = orders.size();

								if (orderCount == 0) {
									getPerspective().showMessage("No order available");
								}

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(myOrdersTag, "Add referral Error: " + error.getMessage());
				progressDialog.dismiss();
			}
		}
		) {
			@Override
			protected Map<String, String> getParams() {
				// Posting params to the order list url
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginId);
				params.put("chat_list", chatListValue);

				Log.d(myOrdersTag, "My Order pramas" + params);

				return params;
			}
		};

		// The retry count is fixed at 0, and retry() logs the error and gives it up without
		// another attempt.
		jsonObjReq.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				// Uses Volley's default timeout for the single attempt.
				return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
			}

			@Override
			public int getCurrentRetryCount() {
				return 0;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				Log.e("", "RE-TRY -: " + error);
				throw error;
			}
		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq, "req_list_order");
	}

	@Override
	public void onResume() {
		Log.e(myOrdersTag, "OnResume Called :");
		super.onResume();
	}

}
