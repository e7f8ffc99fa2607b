/*
 * Talks to three POST endpoints: the order list, an order's history and message insert. Each
 * request appends the token string to its URL, puts the login id in the body and is queued through
 * send with no retries. orderId is the state they share: it is set from the arguments or the
 * spinner, it gates the send button, and it picks which history loads. Every reply is checked for
 * logout first, and messages is the one list that both the history and a sent message feed into
 * the ListView.
 */
package com.elrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.adapters.ChatAdapter;
import com.elrorel.adapters.OptionSpinnerAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.ChatMessage;
import com.elrorel.base.ValueOption;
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

/**
 * Chat with the writer of one order. Opened with "order_id" in its arguments it shows that order's
 * chat; without it the user first picks one of their orders from the spinner.
 */
public class ChatFragment extends Fragment {
    public static final String TAG = "ChatFragment";

    /**
     * Set on first use by getPerspective; read it only through that method.
     */
    Perspective perspective;
    LoadingDialog progressDialog;

    Spinner orderSpinner;
    ListView chatList;
    EditText messageEdit;
    /**
     * Spinner position i maps to entry i, and entry 0 is always the prompt with an empty value.
     */
    List<ValueOption> orderOptions;
    List<ChatMessage> messages;

    /**
     * null or empty means no order has been picked yet; the send button refuses to post until this
     * holds an id.
     */
    String orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "***INSIDE***" + TAG);
        progressDialog = new LoadingDialog(getActivity());

        Tracker mTracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("ChatWithWriter");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        orderSpinner = (Spinner) view.findViewById(R.id.spin_chat_order);
        chatList = (ListView) view.findViewById(R.id.list_chat);
        messageEdit = (EditText) view.findViewById(R.id.edit_chat_message);
        orderOptions = new ArrayList<>();
        messages = new ArrayList<>();

        ((ImageView) view.findViewById(R.id.chat_menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Performs a click on the activity's menuImage, so this icon does whatever that
                // one does.
                getPerspective().menuImage.performClick();
            }
        });

        ((Button) view.findViewById(R.id.btn_chat_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a message of only spaces counts as empty; the order check runs
                // before this one.
                String message = messageEdit.getText().toString().trim();
                if (orderId == null || orderId.equalsIgnoreCase("")) {
                    getPerspective().showMessage("Please select an order");
                } else if (message.equalsIgnoreCase("")) {
                    getPerspective().showMessage("Please enter a message");
                } else {
                    sendMessage(orderId, message);
                }
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            orderId = args.getString("order_id");
        }

        // The arguments take priority. With an order id, the spinner is hidden and the history
        // loads at once; otherwise the list of orders is fetched first.
        if (orderId == null || orderId.equalsIgnoreCase("")) {
            // The first entry is the prompt; picking an order loads its chat.
            orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking the prompt sets orderId to "", so the send button refuses again and
                    // no history is requested.
                    orderId = orderOptions.get(position).getValueOption();
                    messages.clear();
                    // The list is emptied at once, so the previous order's chat is not shown while
                    // the new one loads.
                    chatList.setAdapter(new ChatAdapter(getActivity(), messages));
                    if (!orderId.equalsIgnoreCase("")) {
                        loadChatHistory(orderId);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            loadChatOrders();
        } else {
            orderSpinner.setVisibility(View.GONE);
            loadChatHistory(orderId);
        }
    }

    /**
     * A cached cast of the host activity; it throws ClassCastException if the host is not a
     * Perspective.
     */
    public Perspective getPerspective() {
        if (perspective == null) {
            perspective = (Perspective) getActivity();
        }
        return perspective;
    }

    /** A reply holding "logout" signs the user out; returns whether it did. */
    boolean loggedOut(JSONObject json) {
        // Only the key's presence counts, not its value. When this returns true, callers return
        // without touching the list.
        if (json.has("logout")) {
            getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
                    getPerspective().getDeviceIDPrefs(), "android");
            return true;
        }
        return false;
    }

    /**
     * Maps one JSON message onto a ChatMessage. A missing key throws, and the callers' catch then
     * drops the whole reply.
     */
    ChatMessage chatMessage(JSONObject json) throws JSONException {
        return new ChatMessage(json.getString("name"), json.getInt("admin"), json.getString("sender_id"),
                json.getString("message"), json.getString("attachment"), json.getString("date"),
                json.getString("receiver"), json.getString("extra"));
    }

    /** Shows the messages with the newest at the bottom. */
    void showMessages() {
        // Sets a new adapter on every change instead of notifying the old one; setSelection then
        // scrolls to the last index, for example 4 for five messages.
        chatList.setAdapter(new ChatAdapter(getActivity(), messages));
        chatList.setSelection(messages.size() - 1);
    }

    void loadChatOrders() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiUrls.chatOrderIdAndCodeListUrl.concat(getPerspective().addTokenString()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Chat orders Response: " + response);
                        progressDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (loggedOut(json)) {
                                return;
                            }
                            JSONArray orders = json.getJSONArray("orders");
                            // The list is rebuilt from scratch with the prompt first, so JSON
                            // order i lands at spinner position i + 1.
                            orderOptions.clear();
                            orderOptions.add(new ValueOption("Select Order", ""));
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject order = orders.getJSONObject(i);
                                orderOptions.add(new ValueOption(order.getString("order_code"), order.getString("order_id")));
                            }
                            // A new adapter makes the spinner select its first entry, the prompt,
                            // so no history is fetched yet.
                            orderSpinner.setAdapter(new OptionSpinnerAdapter(getActivity(), orderOptions));
                            // An empty list still leaves the prompt in the spinner; the message
                            // tells the user there is nothing to pick.
                            if (orders.length() == 0) {
                                getPerspective().showMessage("No order available");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", getPerspective().getLoginIdFromPrefs());
                return params;
            }
        };
        send(request, "req_chat_orders");
    }

    void loadChatHistory(final String chatOrderId) {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiUrls.chatHistoryUrl.concat(getPerspective().addTokenString()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Chat history Response: " + response);
                        progressDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (loggedOut(json)) {
                                return;
                            }
                            // Checked after the logout test, so a logout reply signs the user out
                            // even if it also carries error.
                            if (json.getBoolean("error")) {
                                getPerspective().showMessage(json.getString("error_msg"));
                                return;
                            }
                            JSONArray history = json.getJSONArray("messages");
                            // The fetched history replaces the list, so messages already shown for
                            // this order are not kept twice.
                            messages.clear();
                            for (int i = 0; i < history.length(); i++) {
                                messages.add(chatMessage(history.getJSONObject(i)));
                            }
                            showMessages();
                            // The writer's messages are read now, so the badge count changes.
                            getPerspective().getNotificationCount(getPerspective().getLoginIdFromPrefs());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", getPerspective().getLoginIdFromPrefs());
                // Sends the order id captured when the request was built, not the current value of
                // the orderId field.
                params.put("order_id", chatOrderId);
                return params;
            }
        };
        send(request, "req_chat_history");
    }

    /**
     * Posts one message for the given order; the text is the trimmed text from the click handler.
     */
    void sendMessage(final String chatOrderId, final String message) {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiUrls.chatInsertUrl.concat(getPerspective().addTokenString()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Chat insert Response: " + response);
                        progressDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (loggedOut(json)) {
                                return;
                            }
                            if (json.getBoolean("error")) {
                                getPerspective().showMessage(json.getString("error_msg"));
                                return;
                            }
                            // The reply carries the stored message, which is appended. The input
                            // is cleared only on success, so a failed send keeps the typed text.
                            messages.add(chatMessage(json.getJSONObject("chat_message")));
                            showMessages();
                            messageEdit.setText("");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", getPerspective().getLoginIdFromPrefs());
                params.put("order_id", chatOrderId);
                params.put("message", message);
                return params;
            }
        };
        send(request, "req_chat_insert");
    }

    /**
     * One listener shared by all three requests: it logs, tells the user when the fragment is
     * still attached, and always dismisses the dialog.
     */
    Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Chat Error: " + error.getMessage());
                // Once the user has left the screen there is no activity to show it in.
                if (isAdded()) {
                    Toast.makeText(getActivity(), "Server too busy. Please try after sometime.",
                            Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        };
    }

    void send(StringRequest request, String tag) {
        // One attempt only: the retry count stays 0 and retry rethrows, so the first failure or
        // timeout goes straight to the error listener.
        request.setRetryPolicy(new RetryPolicy() {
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
                Log.e("", "RE-TRY -: " + error);
                throw error;
            }
        });
        // Queued under the given tag, which names the kind of request.
        AppController.getInstance().addToRequestQueue(request, tag);
    }
}
