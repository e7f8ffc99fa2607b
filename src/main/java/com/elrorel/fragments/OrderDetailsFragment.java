/*
 * Shows the details of one order. onViewCreated binds the views, reads the login and order ids
 * from the fragment arguments, and wires the click handlers, then starts the first load through
 * callOrderDeatils, which the refresh icon also calls. loadOrderDetails posts the ids to the order
 * details endpoint. Its response handler stores the JSON fields, fills the four lists and the two
 * counts, and then updates the views. The click handlers later read those counts and slice lists,
 * so they act on whatever the last successful response left behind. All navigation and messages go
 * through the host activity, cast to Perspective.
 */
package com.elrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.Slices;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsFragment extends Fragment{
	
	/**
	 * Used as the log tag throughout the fragment.
	 */
	public static String ORDER_DETAILS_TAG = "order_details";
	TextView orderCodeView, statusView, typeView, topicView, levelView, dateView, pagesView,referenceView, 
	 descriptionView, uploadedCountView, paidAmountView, dueAmountView, totalCostView, completeCountView;
	LinearLayout completeCountLayout,uploadedCountLayout, chatLayout, levelLayout,
	 referenceLayout, buttonLayout;
	Button paymentSliceButton, deliverySliceButton;
	LoadingDialog progressDialog;
	
	/**
	 * Filled as strings from the JSON reply by loadOrderDetails, except loginId and orderId, which
	 * come from the fragment arguments.
	 */
	String loginId,orderId,orderCode, projectStatus, type, topic, level,
	deliveryDate, pages, orderDescription,style,paidAmount,dueAmount,totalCost,paymentType,
	currencyName, deliveredFilesLink,uploadedFilesLink;
	
	// Count
	int completeCount, uploadedCount ;
	
	// Array list for downloadable Docs
	List<String> fileNames, deliveredFileNames;
	
	// Slice lists
	List<Slices> paymentSlices, deliverySlices;
	
	/**
	 * The host activity after its first cast in getPerspective, kept so later calls reuse it.
	 */
	Perspective perspective;
	ImageView menuImage, refreshImage;
	
	/**
	 * Looks up the image only on the first call and reuses it after that; getView() is null until
	 * onCreateView has returned, so calling this earlier throws a NullPointerException.
	 */
	public ImageView getOdr_dtls_menu(){
		if(menuImage == null){
			menuImage = (ImageView) getView().findViewById(R.id.odr_dtls_menu);
		}
		return menuImage;
	}
	public ImageView getOdr_dtls_refresh(){
		if(refreshImage == null){
			refreshImage = (ImageView) getView().findViewById(R.id.odr_dtls_refresh);
		}
		return refreshImage;
	}
	
	
	/**
	 * Passes false for attachToRoot because the fragment manager attaches the returned view
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
	
		return inflater.inflate(R.layout.fragment_order_detail, container, false);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		Log.e("", "***INSIDE***"+ORDER_DETAILS_TAG);
		// Created here and shown by each loadOrderDetails call, then dismissed by either response
		// callback.
		progressDialog = new LoadingDialog(getActivity());
		
		// Get tracker.
		AppController application = (AppController) getActivity().getApplication();
		// Sends an analytics screen hit each time the view is created, not on each resume.
		Tracker mTracker = application.getDefaultTracker();
		
		// Set screen name.
		mTracker.setScreenName("OrderDetails");
		
		// Send the hit.
		mTracker.send(new HitBuilders.ScreenViewBuilder()
		    .build());
		
		orderCodeView = (TextView) view.findViewById(R.id.txt_detail_code);
		statusView = (TextView) view.findViewById(R.id.txt_detail_status);
		typeView = (TextView) view.findViewById(R.id.txt_detail_type_of_paper);
		topicView = (TextView) view.findViewById(R.id.txt_detail_topic);
		levelView = (TextView) view.findViewById(R.id.txt_detail_level);
		dateView = (TextView) view.findViewById(R.id.txt_detail_date);
		pagesView = (TextView) view.findViewById(R.id.txt_detail_pages);
		referenceView = (TextView) view.findViewById(R.id.txt_detail_refernce);
		descriptionView = (TextView) view.findViewById(R.id.txt_detail_description);
		paidAmountView = (TextView) view.findViewById(R.id.txt_detail_paid_amt);
		dueAmountView = (TextView) view.findViewById(R.id.txt_detail_due_amt);
		totalCostView = (TextView) view.findViewById(R.id.txt_detail_total_amt);
		completeCountView = (TextView) view.findViewById(R.id.txt_complete_count);
		uploadedCountView = (TextView) view.findViewById(R.id.txt_uploaded_count);
		
		completeCountLayout = (LinearLayout) view.findViewById(R.id.layout_complete_count);
		uploadedCountLayout = (LinearLayout) view.findViewById(R.id.layout_uploaded_count);
		chatLayout = (LinearLayout) view.findViewById(R.id.layout_chat);
		levelLayout = (LinearLayout) view.findViewById(R.id.layout_level);
		buttonLayout = (LinearLayout) view.findViewById(R.id.layout_button);
		referenceLayout =(LinearLayout) view.findViewById(R.id.layout_refernce);
		paymentSliceButton = (Button) view.findViewById(R.id.btn_payment_slice);
		deliverySliceButton = (Button) view.findViewById(R.id.btn_delivery_slice);
		
		// Without arguments, loginId and orderId stay null and are still passed on to the request
		// and to the click handlers.
		Bundle mArguments = getArguments();
		if (mArguments != null) {
			loginId = mArguments.getString("login_id");
			orderId = mArguments.getString("order_id");
			Log.e("", "Login id in details : "+loginId);
			Log.e("", "Order id in details : "+orderId);
		}
		
		// The lists must exist before callOrderDeatils clears them and before any response appends
		// to them.
		fileNames = new ArrayList<String>();
		deliveredFileNames = new ArrayList<String>();
		paymentSlices = new ArrayList<Slices>();
		deliverySlices = new ArrayList<Slices>();
		
		// completeCount is 0 until a response sets it, so a tap before the first load shows the
		// message. The documents screen gets mode 0 and the login id stored in preferences, not
		// the one from the arguments.
		completeCountLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(completeCount>0)
				{
					getPerspective().addDetail_DocumentsFragment(0,getPerspective().getLoginIdFromPrefs(),orderId);
				} else {
					getPerspective().showMessage("No data available.");
				}
				
				
			}
		});
		// Same as the delivered-files row, but it uses mode 1 and is guarded by the uploaded file
		// count.
		uploadedCountLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(uploadedCount>0)
				{
					getPerspective().addDetail_DocumentsFragment(1,getPerspective().getLoginIdFromPrefs(),orderId);
				} else {
					getPerspective().showMessage("No data available.");
				}
				
			}
		});
		
		// Forwards the tap to the host activity's own menu image, so its behaviour stays in one
		// place.
		getOdr_dtls_menu().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getPerspective().menuImage.performClick();
			}
		});
		
		getOdr_dtls_refresh().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callOrderDeatils();
			}
		});
		
		
		// Opens the chat for this order and then asks the host to refresh the notification count.
		chatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getPerspective().addChatWithIDFragment(orderId);
				Log.e("", "Order ID in Details  : "+orderId);
				getPerspective().getNotificationCount(getPerspective().getLoginIdFromPrefs());
			}
		});
		
		// Hands the current payment slice list to the slice screen with the kind "pay"; the
		// delivery button does the same with "del".
		paymentSliceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPerspective().addSliceInfoFragment(paymentSlices,"pay");
					
			}
		});
		
		deliverySliceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPerspective().addSliceInfoFragment(deliverySlices,"del");	
			}
		});
		
				
		// Runs last so that every view and list the response handler touches is already set.
		callOrderDeatils();
		
	}
	
/**
 * The response handler only appends, so without these clears each refresh would add duplicates;
 * for example, two loads of an order with 3 payment slices would give 6. The counts are not reset
 * here; each successful response overwrites them.
 */
public void callOrderDeatils(){
	fileNames.clear();
	deliveredFileNames.clear();
	paymentSlices.clear();
	deliverySlices.clear();
	loadOrderDetails(loginId,orderId);
}

	/**
	 * Only logs, so coming back to this screen does not reload the order; the refresh icon does
	 * that.
	 */
	@Override
	public void onResume() {
		Log.e(ORDER_DETAILS_TAG, "OnResume Called :");
		super.onResume();
		
	}
	
/**
 * Casts lazily and caches the result. A host activity that is not a Perspective makes the cast
 * throw a ClassCastException.
 */
public Perspective getPerspective(){
		
		if(perspective == null)
		{
			perspective = (Perspective ) getActivity();
			
		}
		
		return perspective;
	}
	
	/**
	 * Shows the progress dialog and posts the ids to the details URL with the token string
	 * appended. The request goes into the app-wide queue, and Volley calls back on the main
	 * thread, so the handlers can touch views directly.
	 */
	private void loadOrderDetails(final String loginId,final String orderId){
		
		progressDialog.show();
		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.orderDetailsUrl.concat(getPerspective().addTokenString()), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(ORDER_DETAILS_TAG, "Add Order Response: " + response.toString());
						// Dismissed before parsing, so the dialog closes even when the JSON turns
						// out to be bad.
						progressDialog.dismiss();
						
						// Parse the response
						try {
							JSONObject jObj = new JSONObject(response);
							
							// A "logout" key means the server has ended the session; the whole
							// display update is skipped and the user is logged out instead.
							if(!jObj.has("logout")){
							
							// getString throws JSONException for a missing key. The outer catch
							// then shows the error message and leaves the views as they were, but
							// the fields read before the failure keep their new values.
							orderCode  =jObj.getString("order_code");
							projectStatus  =jObj.getString("project_status");
							type  =jObj.getString("type");
							topic  =jObj.getString("topic");
							level  =jObj.getString("level");
							deliveryDate = jObj.getString("ddate");
							pages  =jObj.getString("pages");
							orderDescription  =jObj.getString("discription");
							style  =jObj.getString("style");
							paidAmount = jObj.getString("paid");
							dueAmount = jObj.getString("due");
							totalCost = jObj.getString("cost");
							paymentType = jObj.getString("payment_type");
							currencyName = jObj.getString("curr_name");
							deliveredFilesLink = jObj.getString("delivered_files_downlode_link");
							uploadedFilesLink = jObj.getString("uploded_files_downlode_link");
							
							// Each entry of "file1" is an uploaded file name, and the array length
							// becomes uploadedCount, which gates the uploaded-files row.
							JSONArray fileArray = jObj.getJSONArray("file1");
							for(int i = 0;i<fileArray.length();i++){
								String fileName = fileArray.getString(i);
								Log.e("", "File name -: "+fileName);
								fileNames.add(fileName);
							}
							
							uploadedCount = fileArray.length();
							
							
							// The delivered names sit one level down, under "obj", and their
							// number becomes completeCount.
							JSONObject deliveredFileObject = jObj.getJSONObject("delivered_files");
							JSONArray deliveredFileArray = deliveredFileObject.getJSONArray("obj");
							
							for(int i = 0;i<deliveredFileArray.length();i++){
								String deliveredFileName = deliveredFileArray.getString(i);
								Log.e("", "Delivered name -: "+deliveredFileName);
								deliveredFileNames.add(deliveredFileName);
							}
							
							completeCount = deliveredFileArray.length();
							
							// Analyse the description of delivered files
							
							JSONObject descripationObject = jObj.getJSONObject("delivered_files_description");
								// "obj" may arrive as an array or as an object. Only the object
								// form is read; the array form is just logged.
								Object dObject = descripationObject.get("obj");
								String str = descripationObject.toString();
								Log.d("", "Str : "+str);
								if(dObject instanceof JSONArray)
								 {
									Log.d("", "JSONArray");
								 }else if(dObject instanceof JSONObject) {    

									Log.d("", "JSONOBJECT");

									JSONObject descriptionsByFile = descripationObject.getJSONObject("obj");
									
									// The "obj" value is read as a map from each delivered file
									// name to an array of [description, date], so the loop uses
									// completeCount and deliveredFileArray from above. A delivered
									// name with no entry throws JSONException, and the outer catch
									// then skips the slices and every view update and says so.
									for(int i=0; i<completeCount;i++){
										JSONArray descriptionArray = descriptionsByFile.getJSONArray(deliveredFileArray.getString(i));
										
										Log.d("", " Devlierd file descripation : "+descriptionArray);
										
										// Index 0 holds the short description and index 1 the
										// date; both are only logged.
										String descripattion = descriptionArray.getString(0);
										String date = descriptionArray.getString(1);
										Log.e("", "Sort Desicption : "+descripattion);
										Log.e("", "Date : "+date);
										
									}
									
								}
								
								// Each payment entry becomes a Slices through the six-argument
								// constructor, in the order id, order id, amount, source, date,
								// description.
								JSONArray paymentArray = jObj.getJSONArray("payment_slice");
								
								for(int i = 0 ; i< paymentArray.length(); i++){
									JSONObject paymentObject = paymentArray.getJSONObject(i);
									String id = paymentObject.getString("id");
									// This local orderId hides the method parameter inside the
									// loop body only; getParams still sees the parameter.
									String orderId = paymentObject.getString("order_id");
									String amount = paymentObject.getString("amount");
									String payment_source = paymentObject.getString("payment_source");
									String date  = paymentObject.getString("date");
									String description = paymentObject.getString("description");
									Slices paymentSlice = new Slices(id, orderId, amount, payment_source, date,description);
									paymentSlices.add(paymentSlice);
									
								}
								
								// Delivery Slice
								
								JSONArray deliveryArray = jObj.getJSONArray("delivery_slice");
								
								for(int i = 0 ; i< deliveryArray.length(); i++){
									JSONObject deliveryObject = deliveryArray.getJSONObject(i);
									String id = deliveryObject.getString("id");
									String orderId = deliveryObject.getString("order_id");
									String delivery_date = deliveryObject.getString("delivery_date");
									String description = deliveryObject.getString("description");
									String status = deliveryObject.getString("status");
									// Delivery slices use the five-argument constructor, with the
									// delivery date in place of the amount and a status at the
									// end.
									Slices slice = new Slices(id, orderId, delivery_date,description,status);
									deliverySlices.add(slice);
									
								}
							
								
							
							// Any exception from here on, such as a date that fails to parse,
							// skips the remaining view updates and shows the message. The lists
							// and counts are already filled, though, so the buttons and rows still
							// act on the new data.
							try{
								
								Log.e(ORDER_DETAILS_TAG, "completeCount - : "+completeCount);
								Log.e(ORDER_DETAILS_TAG, "uploadedCount - : "+uploadedCount);
								
								
							// equalsIgnoreCase("") is only an emptiness test here.
							if(orderCode.equalsIgnoreCase(""))
							{
								orderCodeView.setText("Order code not Available");
							} else {
								orderCodeView.setText("ORDER CODE - "+orderCode);
							}
							
							// A status that matches none of these keeps the view's previous text
							// colour.
							if(projectStatus.equalsIgnoreCase("in process")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.in_process));
							}else if(projectStatus.equalsIgnoreCase("delivered")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.delivered));
							}else if(projectStatus.equalsIgnoreCase("pending")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.pending));
							}else if(projectStatus.equalsIgnoreCase("feedback")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.feedback));
							}else if(projectStatus.equalsIgnoreCase("checked")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.checked));
							}else if(projectStatus.equalsIgnoreCase("ready")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.ready));
							}else if(projectStatus.equalsIgnoreCase("delivered draft")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.delivered_draft));
							}else if(projectStatus.equalsIgnoreCase("Payment Refund")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.payment_refund));
							}else if (projectStatus.equalsIgnoreCase("Not Accepted")){
								statusView.setTextColor(ContextCompat.getColor(getActivity(),R.color.black));
							}
							
							
							
							
							statusView.setText(projectStatus);
							typeView.setText(type);
							topicView.setText(topic);
							
							Log.e(ORDER_DETAILS_TAG, "value of level : "+level);
							
							// The level row is only ever made visible here. For "2:2 STANDARD" its
							// visibility is left unchanged.
							if(!level.equalsIgnoreCase("2:2 STANDARD")){
								levelLayout.setVisibility(LinearLayout.VISIBLE);
								levelView.setText(level);
							}else {
								Log.e(ORDER_DETAILS_TAG, "GONE");	
							}
							
							// The reference row is shown only for a non-empty style.
							if(style!=null&&!style.equalsIgnoreCase("")){
								referenceLayout.setVisibility(LinearLayout.VISIBLE);
								referenceView.setText(style);
							}
							
							// Reformats the delivery date from the yyyy-MM-dd pattern to
							// dd-MMM-yyyy, with the month as a short name in the default locale.
							// parse reads only the leading date and ignores trailing text such as
							// a time, but it throws ParseException when no date can be read, which
							// the inner catch handles.
							SimpleDateFormat SdfD = new SimpleDateFormat("yyyy-MM-dd");
							Date d = SdfD.parse(deliveryDate);
							SimpleDateFormat sdfnewformat = new SimpleDateFormat("dd-MMM-yyyy");
							String finaltimestamp = sdfnewformat.format(d);
							
							dateView.setText(finaltimestamp);
							pagesView.setText(pages);
							descriptionView.setText(orderDescription);
							
							// The payment type is used as the amount prefix. With type P, an empty
							// paid value shows "P 00.00" and a paid value of 120 shows "P 120";
							// the due and total amounts below follow the same rule.
							if(paidAmount.equalsIgnoreCase(""))
							{
								paidAmountView.setText(paymentType+" 00.00");
							}else {
								paidAmountView.setText(paymentType+" "+paidAmount);
							}
							
							if(dueAmount.equalsIgnoreCase(""))
							{
								dueAmountView.setText(paymentType+" 00.00");
							}else {
								dueAmountView.setText(paymentType+" "+dueAmount);
							}

							if(totalCost.equalsIgnoreCase("")){
								totalCostView.setText(paymentType+" 00.00");
							}else {
								totalCostView.setText(paymentType+" "+totalCost);
							}
							
							
							 //Check its visibility
					         if(completeCount == 0){
					        	 // A count of zero hides the row, so its click handler's count
					        	 // check only matters before the first response.
					        	 completeCountLayout.setVisibility(LinearLayout.GONE);
					         } else {
					        	 completeCountLayout.setVisibility(LinearLayout.VISIBLE);
					        	 // Set Their values
					        	 completeCountView.setText(String.valueOf(completeCount));
					         }
					         
					        if(uploadedCount == 0 ){
					        	uploadedCountLayout.setVisibility(LinearLayout.GONE);
					         } else {
					        	 uploadedCountLayout.setVisibility(LinearLayout.VISIBLE);
					        	 // Set Their values
					        	 uploadedCountView.setText(String.valueOf(uploadedCount));
					         }
					        
					        // The button row is hidden only when both lists are empty.
					        if(paymentSlices.size()==0&& deliverySlices.size() == 0){
					        	buttonLayout.setVisibility(LinearLayout.GONE);
					        } else {
					        	buttonLayout.setVisibility(LinearLayout.VISIBLE);
					        }
					        
					        if(paymentSlices.size()==0){
					        	// INVISIBLE rather than GONE keeps the button's space in the row,
					        	// so the other button does not shift position.
					        	paymentSliceButton.setVisibility(Button.INVISIBLE);
					        }else {
					        	paymentSliceButton.setVisibility(Button.VISIBLE);
					        }
					        
					        if(deliverySlices.size()==0){
					        	deliverySliceButton.setVisibility(Button.INVISIBLE);
					        } else {
					        	deliverySliceButton.setVisibility(Button.VISIBLE);
					        }

					        
							}catch(Exception e){
							
								// Shown for any failure while filling the views, whatever its
								// cause.
								getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
							
							}
							
							
							}else{
								// Logs out using the login id and device id stored in preferences,
								// with "android" as the platform.
								getPerspective().userLogout
								(getPerspective().getLoginIdFromPrefs(),getPerspective().getDeviceIDPrefs(), "android");
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							// Covers malformed JSON and any missing key or wrong type in the
							// parsing above.
							getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
						}
					
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(ORDER_DETAILS_TAG, "Order detail Error: " + error.getMessage());
						// Once the user has left the screen there is no activity to show it in.
						if (isAdded()) {
							Toast.makeText(getActivity(),
									"Server too busy. Please try after sometime.",
									Toast.LENGTH_LONG).show();
						}
						// Dismissed whether or not the toast could be shown.
						progressDialog.dismiss();
					}
				}) {

			/*
			 * Passing the request parameters
			 */
			@Override
			protected Map<String, String> getParams() {
				// The ids come from the method's final parameters, which the anonymous request
				// captures when it is built.
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginId);
				params.put("order_id", orderId);
				

				return params;

			}
		};

			 // retry() logs the error and gives it up at once; the timeout is Volley's default.
			 strReq.setRetryPolicy(new RetryPolicy() {
			        
			        @Override
			        public int getCurrentTimeout() {
			            return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
			        }
			        
			        @Override
			        public int getCurrentRetryCount() {
			            return 0;
			        }
			         
			        @Override
			        public void retry(VolleyError error) throws VolleyError {
			            Log.e("", "RE-TRY -: "+error);
			        	throw error;
			        }
			    });
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq,
				"req_orderDetail");

	}
	
}
