/*
 * Shows a dialog-style fragment with two buttons, and the "index" argument picks the label and
 * action of the positive button. With 1 the message is dialed as a phone number, with 2 it is used
 * as an email recipient, and otherwise Activity_Confirm_Password is opened with the "email"
 * argument. Each positive path, the negative button and a tap on the background layout all end by
 * popping the back stack immediately. A screen view goes to the analytics tracker when the view is
 * created.
 */
package com.elrorel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.Activity_Confirm_Password;
import com.elrorel.R;
import com.elrorel.base.AppController;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CustomAlertFragment extends Fragment{
	
	public static String CUSTOM_ALERT_KEY = "custom_alert";
	
	// 1 = call, 2 = email, anything else opens the confirm password screen
	int index;
	String message;
	String email;
	
	RelativeLayout layout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.custom_dialog, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Tracker tracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
		tracker.setScreenName("CustomAlert");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		
		layout = (RelativeLayout) view.findViewById(R.id.layout_dialog);
		
		
		// Without arguments, index stays 0 and message and email stay null, so the text is empty
		// and the GO branch applies. Bundle.getInt also returns 0 when the "index" key is missing.
		Bundle bundle = getArguments();
		if(bundle != null){
			index = bundle.getInt("index");
			message = bundle.getString("msg");
			email = bundle.getString("email");
			
			Log.e("", "INDEX   : "+index);
			Log.e("", "MESSAGE : "+message);
			Log.e("", "EMAIL : "+email);
		}
		
		TextView txtMsg = (TextView) view.findViewById(R.id.txt_message);
		txtMsg.setText(message);
		
		// This only sets the label. The click listener below picks the action again from the same
		// index, so both if-chains must change together.
		if(index == 1){
			Button positiveButton = (Button) view.findViewById(R.id.btn_positive);
			positiveButton.setText("Call");
		}else if(index == 2){
			Button positiveButton = (Button) view.findViewById(R.id.btn_positive);
			positiveButton.setText("Email");
		}else{
			Button positiveButton = (Button) view.findViewById(R.id.btn_positive);
			positiveButton.setText("GO");
		}
		
		Button negativeButton = (Button) view.findViewById(R.id.btn_negative);
		negativeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeCurrentFragment();
			}
		});
		
		Button positiveButton = (Button) view.findViewById(R.id.btn_positive);
		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(index == 1){
					makeCall();
					closeCurrentFragment();
				}else if(index == 2){
					sendEmail();
					closeCurrentFragment();
				}else{
					// The confirm password screen receives the address under the extra key
					// "email". The activity is started before the fragment is popped.
					Intent intent = new Intent(getContext(), Activity_Confirm_Password.class);
					intent.putExtra("email", email);
					startActivity(intent);
					closeCurrentFragment();
				}
			}
		});
		
		
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeCurrentFragment();
			}
		});
	}
	
	/**
	 * The message itself is the number, so "5551234" becomes the URI "tel:5551234". The call
	 * intent is wrapped in a chooser and started from the host activity.
	 */
	public void makeCall() { 
		Intent callIntent = new Intent(Intent.ACTION_CALL); 
		callIntent.setData(Uri.parse("tel:"+message)); 
		getActivity().startActivity(Intent.createChooser(callIntent, "Choose a Call client :")); 
    }
	
	public void sendEmail() { 
		// The message is the only recipient in EXTRA_EMAIL, and the subject is fixed with an empty
		// body. The "text/html" type lets the chooser offer any app that accepts that MIME type.
		Intent i = new Intent(Intent.ACTION_SEND); 
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{message}); 
		i.putExtra(Intent.EXTRA_SUBJECT, "Sample Co Feedback"); 
		i.putExtra(Intent.EXTRA_TEXT, ""); 
		startActivity(Intent.createChooser(i, "Send Email")); 
	} 
	
	/**
	 * Pops the top entry of the activity's back stack synchronously. This removes this fragment
	 * only when it was the latest transaction added to the back stack.
	 */
	public void closeCurrentFragment(){
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}
}
