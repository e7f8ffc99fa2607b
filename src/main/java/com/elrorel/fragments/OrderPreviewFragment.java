/*
 * Shows a read-only summary of an order handed in through the fragment arguments and lets the user
 * confirm it, go back to edit it, or open the host's menu. onViewCreated copies the argument
 * strings into fields, shows or hides the attachment rows, fills the text views and wires the
 * three buttons. Confirming posts the order id with the email and phone stored in the host's
 * preferences. A reply holding "succ_msg" sends the user to a thank-you screen, chosen by login
 * state; other outcomes leave the preview open and show a message. All host calls go through
 * getPerspective(), which needs the activity to be a Perspective.
 */
package com.elrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPreviewFragment extends Fragment {
	/**
	 * Views for the summary fields; the main ones are bound in onViewCreated, and the five
	 * attachment-name views are looked up lazily through their getters.
	 */
	TextView paperTopicView, typeOfPaperView, deliveryDateView, noOfPagesView,
			costPerPageView, totalCostView, attachedDoc1View, attachedDoc2View,
			attachedDoc3View, attachedDoc4View, attachedDoc5View;

	ImageView previewMenu;

	LoadingDialog loadingDialog;

	/**
	 * Values copied from the arguments; the attachment names end up empty strings when no file was
	 * picked.
	 */
	String customOrderId, paperTopic, typeOfPaper, deliveryDate, noPages,
			costPerPage, totalCost, attachedFile1, attachedFile2, attachedFile3,
			attachedFile4, attachedFile5;
	LinearLayout attachLayout1, attachLayout2, attachLayout3, attachLayout4,
			attachLayout5;
	Button confirmButton, editButton;
	Perspective perspective;
	String successMessage;
	
	/**
	 * Static, so it is shared by all instances and still readable after this fragment closes; this
	 * class only ever sets it to true.
	 */
	public static boolean editRequested = false;
	
	public static String TAG = "preview";

	/**
	 * Finds the view on the first call and caches it; getView() is null until onCreateView has
	 * returned a view, so call this only from onViewCreated onward.
	 */
	public Button getBtn_preview_edit() {
		if(editButton==null)
			return editButton = (Button) getView().findViewById(R.id.btn_preview_edit);
		return editButton;
	}

	/**
	 * The five attachment getters below use the same find-once-then-cache pattern as the edit
	 * button getter.
	 */
	public TextView getTxt_preview_attachedDoc_1() {
		if(attachedDoc1View==null)
			return attachedDoc1View = (TextView) getView().findViewById(R.id.txt_preview_attachedDoc_1);

		return attachedDoc1View;
	}

	public TextView getTxt_preview_attachedDoc_2() {
		if(attachedDoc2View==null)
			return attachedDoc2View = (TextView) getView().findViewById(R.id.txt_preview_attachedDoc_2);
		return attachedDoc2View;
	}

	public TextView getTxt_preview_attachedDoc_3() {
		if(attachedDoc3View==null)
			return attachedDoc3View = (TextView) getView().findViewById(R.id.txt_preview_attachedDoc_3);
		return attachedDoc3View;
	}

	public TextView getTxt_preview_attachedDoc_4() {
		if(attachedDoc4View==null)
			return attachedDoc4View = (TextView) getView().findViewById(R.id.txt_preview_attachedDoc_4);
		return attachedDoc4View;
	}

	public TextView getTxt_preview_attachedDoc_5() {
		if(attachedDoc5View==null)
			return attachedDoc5View = (TextView) getView().findViewById(R.id.txt_preview_attachedDoc_5);
		return attachedDoc5View;
	}

	/**
	 * Menu icon lookup, cached the same way as the other lazy getters.
	 */
	public ImageView getPreview_menu() {
		if(previewMenu==null)
			return previewMenu = (ImageView) getView().findViewById(R.id.preview_menu);
		return previewMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_order_preview, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Created here so confirmOrder, reachable only through the confirm button wired below,
		// always has a dialog to show.
		loadingDialog = new LoadingDialog(getActivity());
		// A screen-view hit is sent each time the view is created, so returning to this fragment
		// counts again.
		Tracker t = ((AppController) getActivity().getApplication())
				.getDefaultTracker();
		t.setScreenName("OrderPerview");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		confirmButton = (Button) view
				.findViewById(R.id.btn_preview_confirm);
		// Only row 1 is hidden below; rows 2 to 5 are only ever made visible, so their starting
		// state comes from the layout.
		attachLayout1 = (LinearLayout) view.findViewById(R.id.layout_attach_1);
		attachLayout2 = (LinearLayout) view.findViewById(R.id.layout_attach_2);
		attachLayout3 = (LinearLayout) view.findViewById(R.id.layout_attach_3);
		attachLayout4 = (LinearLayout) view.findViewById(R.id.layout_attach_4);
		attachLayout5 = (LinearLayout) view.findViewById(R.id.layout_attach_5);

		typeOfPaperView = (TextView) getView().findViewById(
				R.id.txt_preview_typeOfPaper);
		deliveryDateView = (TextView) getView().findViewById(
				R.id.txt_preview_deliveryDate);
		paperTopicView = (TextView) getView().findViewById(
				R.id.txt_preview_paperTopic);
		noOfPagesView = (TextView) getView().findViewById(
				R.id.txt_preview_noOfPages);
		costPerPageView = (TextView) getView().findViewById(
				R.id.txt_preview_costPerPage);
		totalCostView = (TextView) getView().findViewById(
				R.id.txt_preview_totalCost);

		// With no arguments every value field stays null and no attachment row changes visibility.
		Bundle bundle = getArguments();

		if (bundle != null) {
			// These keys must match the ones the caller put into the bundle, spelling included.
			customOrderId = bundle.getString("custome_order_id");
			paperTopic = bundle.getString("paperTopic");
			typeOfPaper = bundle.getString("typeOfPaper");
			deliveryDate = bundle.getString("deliveryDate");
			noPages = bundle.getString("noPages");
			costPerPage = bundle.getString("costPerPage");
			totalCost = bundle.getString("totalCost");

			attachedFile1 = bundle.getString("file1");
			attachedFile2 = bundle.getString("file2");
			attachedFile3 = bundle.getString("file3");
			attachedFile4 = bundle.getString("file4");
			attachedFile5 = bundle.getString("file5");

			// The "no file selected" placeholder is shown as an empty slot
			if (attachedFile1.equalsIgnoreCase("no file selected"))
				attachedFile1 = "";
			if (attachedFile2.equalsIgnoreCase("no file selected"))
				attachedFile2 = "";
			if (attachedFile3.equalsIgnoreCase("no file selected"))
				attachedFile3 = "";
			if (attachedFile4.equalsIgnoreCase("no file selected"))
				attachedFile4 = "";
			if (attachedFile5.equalsIgnoreCase("no file selected"))
				attachedFile5 = "";

			Log.e("", "paper Topic " + paperTopic);
			Log.e("", "type Of Paper " + typeOfPaper);
			Log.e("", "delivery Date " + deliveryDate);
			Log.e("", "no Pages " + noPages);
			Log.e("", "cost Per Page " + costPerPage);
			Log.e("", "total Cost " + totalCost);
			Log.e("", "custome order id " + customOrderId);
			Log.e("", "file1 " + attachedFile1);
			Log.e("", "file2 " + attachedFile2);
			Log.e("", "file3 " + attachedFile3);
			Log.e("", "file4 " + attachedFile4);
			Log.e("", "file5 " + attachedFile5);

			// Example: file1 "" hides row 1; file2 "essay.docx" makes row 2 visible; file3 ""
			// leaves row 3 as the layout set it.
			if ((attachedFile1.equalsIgnoreCase(""))
					|| (attachedFile1.equalsIgnoreCase("no file selected"))) {
				attachLayout1.setVisibility(View.GONE);
				attachedFile1 = "";
			}
			if ((!attachedFile2.equalsIgnoreCase(""))) {
				attachLayout2.setVisibility(View.VISIBLE);
			}
			if ((!attachedFile3.equalsIgnoreCase(""))) {
				attachLayout3.setVisibility(View.VISIBLE);
			}
			if ((!attachedFile4.equalsIgnoreCase(""))) {
				attachLayout4.setVisibility(View.VISIBLE);
			}
			if ((!attachedFile5.equalsIgnoreCase(""))) {
				attachLayout5.setVisibility(View.VISIBLE);
			}
		}

		// One exception here skips the remaining setText calls, but the button wiring below still
		// runs.
		try {
			paperTopicView.setText(paperTopic);
			typeOfPaperView.setText(typeOfPaper);
			deliveryDateView.setText(deliveryDate);
			noOfPagesView.setText(noPages);
			costPerPageView.setText(costPerPage);
			totalCostView.setText(totalCost);
			getTxt_preview_attachedDoc_1().setText(attachedFile1);
			getTxt_preview_attachedDoc_2().setText(attachedFile2);
			getTxt_preview_attachedDoc_3().setText(attachedFile3);
			getTxt_preview_attachedDoc_4().setText(attachedFile4);
			getTxt_preview_attachedDoc_5().setText(attachedFile5);

		} catch (Exception e) {
			e.printStackTrace();
		}

		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The email and phone are read from the host's preferences at click time, not when
				// the view is created.
				confirmOrder(customOrderId, getPerspective().getAppEmailFromPrefs(), getPerspective().getAppPhoneFromPrefs());
			}
		});
		
		getBtn_preview_edit().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is set before closing so it is already true by the time the fragment is
				// gone.
				editRequested = true;
				getPerspective().closeCurrentFragment();
			}
		});
		
		getPreview_menu().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Forwards the click to the host's own menu image, so this icon behaves exactly
				// like the host's menu button.
				getPerspective().menuImage.performClick();
			}
		});
	}

	@Override
	public void onResume() {
		Log.e(TAG, "OnResume Called :");
		super.onResume();
	}

	public Perspective getPerspective() {
		// Caches the host cast to Perspective; a host of any other type throws ClassCastException
		// here on first use.
		if (perspective == null)
			perspective = (Perspective) getActivity();
		return perspective;
	}

	/**
	 * Shows the loading dialog, then queues a form POST whose reply is handled on the listeners
	 * below; the dialog is dismissed on both the success and the error path.
	 */
	@SuppressWarnings("deprecation")
	private void confirmOrder(final String customId, final String adminEmail,
			final String adminPhone) {
		loadingDialog.show();
		StringRequest req = new StringRequest(Method.POST,
				ApiUrls.orderConfirmUrl, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, "Preview confirm Response: "
								+ response.toString());
						// Dismissed before parsing, so the dialog closes on every reply, including
						// bodies that fail to parse.
						loadingDialog.dismiss();
						Log.i(TAG, "AppConfig url confirm order "
								+ ApiUrls.orderConfirmUrl);
						try {
							JSONObject jObj = new JSONObject(response);

							// If the body is not JSON or lacks "succ_msg", the order was not confirmed:
							// the preview stays, with a message.
							successMessage = jObj.getString("succ_msg");
						} catch (JSONException e) {
							e.printStackTrace();
							getPerspective().showMessage("Server too busy. Please try after sometime.");
							return;
						}

						try {
							// successMessage was set just above; logged-in users get the screen
							// that also receives the order id, others the login variant.
							if (getPerspective().checkUserLogin()) {
								getPerspective().addThankYouFragment(
										successMessage, customOrderId);
							} else {
								getPerspective().addThanksLoginFragment(
										successMessage);
							}
						} catch (Exception e) {
							getPerspective()
									.showMessage(
											"Unable to fetch data from Server. Check internet connection.");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// When the fragment is no longer added, getActivity() can be null, so the
						// toast and dismissal are skipped.
						if (!isAdded())
							return;
						Log.e(TAG, "Preview confirm Error: " + error.getMessage());
						// A timeout carries no message, so the usual one is shown instead.
						Toast.makeText(getActivity(), error.getMessage() != null ? error.getMessage() : "Server too busy. Please try after sometime.",
								Toast.LENGTH_LONG).show();
						loadingDialog.dismiss();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to the order confirm url
				Map<String, String> params = new HashMap<String, String>();
				params.put("custom_order_id", customId);
				params.put("admin_email", adminEmail);
				params.put("admin_phone", adminPhone);

				return params;

			}
		};
		// Replaces the default policy. The retry count always reads 0, and retry() logs the error
		// and gives it up.
		req.setRetryPolicy(new RetryPolicy() {

			@Override
			public void retry(VolleyError error) throws VolleyError {
				Log.e("", "RE-TRY -: " + error);
				throw error;
			}

			@Override
			public int getCurrentTimeout() {
				// Each attempt waits Volley's default timeout before failing.
				return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
			}

			@Override
			public int getCurrentRetryCount() {
				return 0;
			}
		});
		// The tag labels this request in the shared queue, so the queue can tell it apart from
		// others and find it by that name.
		AppController.getInstance().addToRequestQueue(req, "req_confirm");
	}

}
