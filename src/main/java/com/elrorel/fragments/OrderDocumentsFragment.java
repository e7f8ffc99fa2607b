/*
 * Lists the documents of one order: the files delivered for it when the "link" argument is 0, and
 * the files the user uploaded for any other value. onViewCreated reads the login and order ids,
 * sets the headings and calls loadOrderDetail, whose POST response fills the fields and lists that
 * DocumentListAdapter reads. Tapping a row joins the matching download link with the file name and
 * starts DownloadFileTask, which saves the file to external storage, reports progress in a
 * notification and, on success, calls updateFileFlag. A delivered row dated before today first
 * asks for confirmation through showPop. The fields fileName and downloadedFilePath pass values
 * between a row click, the task and its completion.
 */
package com.elrorel.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDocumentsFragment extends Fragment {

	/**
	 * These views are looked up on first use by the getters further down and cached in these
	 * fields.
	 */
	TextView txt_heading_doc, txt_detail_doc_code, txt_complete_count, doc_head;
	ImageView doc_image;
	public static String logTag = "documents";
	ListView listView;
	/**
	 * Filled from the order detail response. The two links are base URLs, and a row click appends
	 * "/" and the file name to them.
	 */
	String orderId, description, orderCode, uploadedLink, deliveredLink,
			downloadedFilePath = "", uploadedFilePath, deliveredFilePath;
	/**
	 * mode 0 means delivered documents and any other value means uploaded documents. Without an
	 * arguments bundle it stays 0.
	 */
	int mode, completeCount, uploadedCount;
	/**
	 * The four delivered lists are parallel by index with deliveredFileNames. The description,
	 * date and info lists are filled only when the response's description "obj" is a JSON object.
	 */
	List<String> uploadedFileNames, deliveredFileNames, deliveredDescriptions,
			deliveredDates, deliveredFileInfo;
	DocumentListAdapter documentAdapter;
	String externalStorageDir;

	String fileExtension, loginId;
	/**
	 * todayDate is today formatted with dateFormat. Row clicks parse both it and a row's date with
	 * that same format, so the two are compared at day precision.
	 */
	SimpleDateFormat dateFormat;
	String todayDate, formattedDate;
	LoadingDialog loadingDialog;
	Perspective perspective;
	String fileName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order_documents, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.e(logTag, "***INSIDE***" + logTag);

		AppController application = (AppController) getActivity()
				.getApplication();
		Tracker tracker = application.getDefaultTracker();
		tracker.setScreenName("DetailsDocument");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// With Locale.ENGLISH, month abbreviations format and parse the same way whatever the
		// device locale.
		dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		todayDate = dateFormat.format(new Date());
		loadingDialog = new LoadingDialog(getActivity());
		uploadedFileNames = new ArrayList<String>();
		deliveredFileNames = new ArrayList<String>();
		deliveredDescriptions = new ArrayList<String>();
		deliveredDates = new ArrayList<String>();
		deliveredFileInfo = new ArrayList<String>();

		listView = (ListView) view.findViewById(R.id.list_doceumnet);

		Bundle bundle = getArguments();

		if (bundle != null) {
			mode = bundle.getInt("link");
			loginId = bundle.getString("loginId");
			orderId = bundle.getString("orderId");

			Log.d(logTag, "Index is : " + mode);
		}
		// This is the root under which DownloadFileTask creates its download folder.
		externalStorageDir = Environment.getExternalStorageDirectory()
				.toString();

		// Both the header and the subheading depend on mode, and mode 0 is the delivered view.
		if (mode == 0) {
			getDoc_head().setText("Delivered Documents");
			getTxt_heading_doc().setText("Complete Solution Delivered");
		} else {
			getTxt_heading_doc().setText("Document Uploaded by You");
			getDoc_head().setText("Uploaded Documents");
		}
		// A tap on this image is forwarded to the activity's menu button.
		getDoc_image().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getPerspective().menuImage.performClick();

			}
		});

		Log.d(logTag, "Current Date : " + todayDate);
		loadOrderDetail(loginId, orderId);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Casts the host activity to Perspective on the first call and keeps it. Later calls return
	 * that instance without calling getActivity() again.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	// Load Order Detail
	private void loadOrderDetail(final String loginId, final String orderId) {

		// The dialog stays up until the response or error listener dismisses it.
		loadingDialog.show();

		// POSTs loginid and order_id, supplied by getParams below, to the order details URL with
		// the activity's token string appended.
		final StringRequest strRequest = new StringRequest(
				Request.Method.POST,
				ApiUrls.orderDetailsUrl
				.concat(getPerspective().addTokenString()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						loadingDialog.dismiss();
						Log.i(logTag, "AppConfig url order detail++ "
								+ ApiUrls.orderDetailsUrl
								.concat(getPerspective().addTokenString()));
						Log.i(logTag, "Response : " + response);

						try {
							// A missing key throws JSONException, which stops parsing at that
							// point. Values already assigned are kept, and the display block below
							// still runs.
							JSONObject jo = new JSONObject(response);

							orderCode = jo.getString("order_code");
							description = jo.getString("discription");

							deliveredLink = jo
									.getString("delivered_files_downlode_link");
							uploadedLink = jo
									.getString("uploded_files_downlode_link");

							// "file1" holds the names of the files the user uploaded, and its
							// length becomes uploadedCount.
							JSONArray jsonArray = jo.getJSONArray("file1");
							for (int i = 0; i < jsonArray.length(); i++) {
								String uploadedFileName = jsonArray.getString(i);
								Log.e(logTag, "File name -: " + uploadedFileName);
								uploadedFileNames.add(uploadedFileName);
							}
							uploadedCount = jsonArray.length();

							// delivered_files.obj holds the names of the delivered files, and its
							// length becomes completeCount.
							JSONObject jo_delivered = jo
									.getJSONObject("delivered_files");

							JSONArray deliveredArray = jo_delivered
									.getJSONArray("obj");

							for (int i = 0; i < deliveredArray.length(); i++) {
								String deliveredFileName = deliveredArray.getString(i);
								Log.e(logTag, "Delivered name -: "
										+ deliveredFileName);
								deliveredFileNames.add(deliveredFileName);
							}
							completeCount = deliveredArray.length();

							JSONObject jo_desc = jo
									.getJSONObject("delivered_files_description");

							// "obj" may be an array or an object. When it is an array, nothing is
							// added to the description, date or info lists, so they stay shorter
							// than deliveredFileNames.
							Object obj = jo_desc.get("obj");
							String str = jo_desc.toString();
							Log.d(logTag, "Str : " + str);

							if (obj instanceof JSONArray) {
								Log.d(logTag, "JSONArray");

							} else {
								if (obj instanceof JSONObject) {
									JSONObject jobj = jo_desc
											.getJSONObject("obj");

									// For each delivered file name, the object holds an array
									// under that name: index 0 is the description, index 1 the
									// date in yyyy-MM-dd and index 2 the value the adapter reads
									// as the "new" flag.
									for (int i = 0; i < completeCount; i++) {
										JSONArray ja = jobj
												.getJSONArray(deliveredArray
														.getString(i));
										String deliverd_desc = ja.getString(0);

										deliveredDescriptions
												.add(deliverd_desc);

										String deliverd_date = ja.getString(1);
										String deliverd_newfile = ja
												.getString(2);
										deliveredFileInfo.add(deliverd_newfile);

										// If the date does not parse, date stays null and format()
										// throws. The date is then kept as it came, so
										// deliveredDates stays as long as deliveredFileNames.
										Date date = null;
										try {
											date = new SimpleDateFormat(
													"yyyy-MM-dd")
											.parse(deliverd_date);
										} catch (ParseException ex) {
											ex.printStackTrace();
										}

										try {

											SimpleDateFormat sdf = new SimpleDateFormat(
													"dd-MMM-yyyy", Locale.ENGLISH);
											formattedDate = sdf.format(date);

											deliveredDates.add(formattedDate);

										} catch (Exception ex) {
											ex.printStackTrace();
											deliveredDates.add(deliverd_date);
										}

									}
								}
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						// A separate try lets the screen update even when parsing stopped part
						// way. If order_code was never read, orderCode is null, and
						// equalsIgnoreCase throws into the catch below, which shows the fetch
						// error message.
						try {

							Log.e(logTag, "completeCount -> : " + completeCount);
							Log.e(logTag, "uploadedCount -> : " + uploadedCount);

							// An empty order code shows a placeholder instead of the "ORDER CODE -
							// " label.
							if (orderCode.equalsIgnoreCase("")) {
								getTxt_detail_doc_code().setText(
										"Order code not Available");

							} else {
								getTxt_detail_doc_code().setText(
										"ORDER CODE - " + orderCode);
							}

							// The delivered view passes its descriptions, dates and flag list, so
							// rows can show dates and the "new" badge.
							if (mode == 0) {

								documentAdapter = new DocumentListAdapter(
										getActivity(), deliveredFileNames,
										deliveredDescriptions, deliveredDates,
										deliveredFileInfo);

								getTxt_complete_count().setText(
										String.valueOf(completeCount));
							} else {
								// The uploaded view is given the delivered descriptions and dates,
								// which are hidden in this mode, and no flags, so no row has a badge.
								documentAdapter = new DocumentListAdapter(
										getActivity(), uploadedFileNames,
										deliveredDescriptions, deliveredDates,
										new ArrayList<String>());

								getTxt_complete_count().setText(
										String.valueOf(uploadedCount));
							}
							Log.d(logTag, "Delivered link : " + deliveredLink);
							Log.d(logTag, "Uploaded link : " + uploadedLink);

							// The list shows rows only once this adapter is set.
							listView.setAdapter(documentAdapter);
						} catch (Exception e) {
							getPerspective()
							.showMessage(
									"Unable to fetch data from Server. Check internet connection.");
						}

					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

					Log.e(logTag, "Add Order Error: " + error.getMessage());
					// Once the user has left the screen there is no activity to show it in.
					if (isAdded()) {
						Toast.makeText(getActivity(),
								"Server too busy. Please try after sometime.",
								Toast.LENGTH_LONG).show();
					}
					loadingDialog.dismiss();

				}
			}) {

			// Sent as form parameters of the POST body.
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("loginid", loginId);
				param.put("order_id", orderId);
				Log.d(logTag, "params : " + param);

				return param;
			}
		};

		// Volley's default timeout and no retries: retry() logs the error and gives it up.
		strRequest.setRetryPolicy(new RetryPolicy() {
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

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strRequest,
				"req_orderDetail");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	/**
	 * Lists one row per entry of files. Rows read mode, deliveredLink and uploadedLink from the
	 * enclosing fragment. Descriptions and dates are read by position only when mode is 0, and
	 * flags only when the flag list is non-empty.
	 */
	public class DocumentListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> files, description, orderDate, flag;
		private Context context;

		public DocumentListAdapter(Context context, List<String> files,
				List<String> description, List<String> orderDate,
				List<String> flag) {

			this.context = context;
			this.files = files;
			this.description = description;
			this.orderDate = orderDate;
			this.flag = flag;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			// The count follows files alone. In mode 0, when the description list is shorter,
			// getView's lookup throws inside its try, the trace is printed, and that row's file
			// name and badge are not set.
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows are reused with their ViewHolder taken from the tag, so findViewById
			// runs only for newly inflated rows.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(
						R.layout.custom_document_details, parent, false);

				holder.number = (TextView) convertView
						.findViewById(R.id.cust_number);
				holder.discription = (TextView) convertView
						.findViewById(R.id.cust_sort_disc);
				holder.date = (TextView) convertView
						.findViewById(R.id.cust_date);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.cust_txt_file_name);

				holder.downloadLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_download);

				holder.nimage = (ImageView) convertView
						.findViewById(R.id.img_new);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// Row numbers are 1-based: position 0 shows "1.".
				holder.number.setText((String.valueOf(position + 1)) + ".");

				if (mode == 0) {

					holder.discription.setVisibility(View.VISIBLE);
					holder.date.setVisibility(View.VISIBLE);

					holder.discription.setText(description.get(position));
					holder.date.setText(orderDate.get(position));
				} else {

					holder.discription.setVisibility(View.GONE);
					holder.date.setVisibility(View.GONE);

				}
				holder.fileName.setText(files.get(position));

				// With an empty flag list, as in the uploaded view, the badge keeps the visibility
				// the layout gives it. Otherwise only the flag "1" shows it.
				if (flag.size() > 0) {
					if (flag.get(position).equalsIgnoreCase("1")) {
						holder.nimage.setVisibility(View.VISIBLE);
					} else {
						holder.nimage.setVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A new listener is set on every getView call, so a recycled row's listener refers to
			// its current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						if (mode == 0) {

							// The row's date text must match dateFormat. A date kept in its raw
							// form makes the parse below throw ParseException, which is caught,
							// and no download starts for that row.
							String rowDateText = orderDate.get(position).trim();

							deliveredFilePath = deliveredLink.concat("/")
									.concat(files.get(position));

							// The download task started next takes this name along, to report it
							// when it ends.
							fileName = files.get(position);

							Date rowDate = new Date();
							Date today = new Date();
							try {
								// A row dated today is not before today, so it downloads at once.
								// Only earlier dates go through showPop.
								today = dateFormat.parse(todayDate);

								rowDate = dateFormat.parse(rowDateText);

								// Older deliveries ask for confirmation first
								if (rowDate.before(today)) {

									showPop(deliveredFilePath);

								} else {
									new DownloadFileTask()
									.execute(deliveredFilePath);

								}
							} catch (ParseException e) {
								e.printStackTrace();
							}

							Log.d(logTag, "Index " + mode
									+ ":File download path  :  "
									+ deliveredFilePath);
						} else {

							// Uploaded files download at once, without a date check or
							// confirmation.
							uploadedFilePath = uploadedLink.concat("/").concat(
									files.get(position));

							fileName = files.get(position);

							new DownloadFileTask().execute(uploadedFilePath);
							Log.d(logTag, "Index " + mode
									+ ":File upload path  :  "
									+ uploadedFilePath);
							Toast.makeText(context,
									"Download start, check at status bar.",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView number, discription, date, fileName;
			ImageView nimage;
			LinearLayout downloadLayout;
		}

	}

	/**
	 * Asks before downloading an older delivered document. "Ok" starts DownloadFileTask on the
	 * given path, and the task takes the fileName field as it stands at that moment. "Cancel" only
	 * closes the dialog.
	 */
	public void showPop(final String filepath) {
		new AlertDialog.Builder(getActivity())
		.setTitle("DC")
		.setMessage(
				"This is old version delivered document. Do you want to download")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getActivity(),
								"Download start, check at status bar.",
								Toast.LENGTH_SHORT).show();
						new DownloadFileTask().execute(filepath);

					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	
	/**
	 * These getters search getView() on first use and cache the result, so they work only once the
	 * view exists. They return null when the layout lacks the id.
	 */
	public TextView getTxt_heading_doc() {
		if (txt_heading_doc == null) {
			txt_heading_doc = (TextView) getView().findViewById(
					R.id.txt_heading_doc);
		}
		return txt_heading_doc;
	}

	public TextView getTxt_detail_doc_code() {
		if (txt_detail_doc_code == null) {
			txt_detail_doc_code = (TextView) getView().findViewById(
					R.id.txt_detail_doc_code);
		}
		return txt_detail_doc_code;
	}

	public TextView getTxt_complete_count() {
		if (txt_complete_count == null) {
			txt_complete_count = (TextView) getView().findViewById(
					R.id.txt_complete_count);
		}
		return txt_complete_count;
	}

	public TextView getDoc_head() {
		if (doc_head == null) {
			doc_head = (TextView) getView().findViewById(R.id.doc_txt_header);
		}
		return doc_head;
	}

	public ImageView getDoc_image() {
		if (doc_image == null) {
			doc_image = (ImageView) getView().findViewById(R.id.doc_menu);
		}
		return doc_image;
	}

	/**
	 * Tells the server that a file of this order was downloaded by POSTing loginid, order_id and
	 * file_name. A false "error" in the reply is only logged, and so are network errors.
	 */
	private void updateFileFlag(final String loginId, final String orderId,
			final String fileName) {

		final StringRequest strRequest = new StringRequest(
				Request.Method.POST,
				ApiUrls.documentDownloadNotifyUrl
				.concat(getPerspective().addTokenString()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(logTag, "Response: " + response);

						Log.d(logTag,
								"Url Details: "
										+ ApiUrls.documentDownloadNotifyUrl
										.concat(getPerspective()
												.addTokenString()));

						try {
							JSONObject jo = new JSONObject(response);

							boolean error = jo.getBoolean("error");

							if (!error) {
								Log.d(logTag, "Flag changed");

							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("Login", "Login Error: " + error.getMessage());

				}
			}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("loginid", loginId);
				param.put("order_id", orderId);
				param.put("file_name", fileName);

				return param;
			}
		};

		// Uses the same single-attempt policy as the order detail request.
		strRequest.setRetryPolicy(new RetryPolicy() {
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
				Log.e(logTag, "RE-TRY -: " + error);
				throw error;
			}
		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strRequest, "req_login");
	}

	/**
	 * Saves the file to DC_Order_Download under external storage and reports progress in the
	 * notification. A download that wrote its file then sends updateFileFlag.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, Void> {

		/**
		 * Created in onPreExecute on the UI thread, which needs the fragment to be attached to an
		 * activity at that point.
		 */
		NotificationManager manager;
		NotificationCompat.Builder builder;
		// The file of the row that started this task, and whether its download failed.
		String name = fileName;
		boolean failed;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			manager = (NotificationManager) getActivity().getSystemService(
					Context.NOTIFICATION_SERVICE);

			builder = new NotificationCompat.Builder(getActivity());

			builder.setContentTitle("File Download")
			.setContentText("Download in progress")
			.setSmallIcon(R.drawable.ic_launcher);

			Toast.makeText(
					getActivity(),
					"Downloading the file... The download progress is on notification bar.",
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				// params[0] is the full file URL built by the row click. A malformed URL marks the
				// task as failed.
				URL url = new URL(params[0]);

				try {
					final File root = new File(externalStorageDir,
							"DC_Order_Download");

					// mkdir creates only the last folder level. The next check, not the result of
					// mkdir, decides whether to download.
					if (!root.exists()) {
						root.mkdir();
					} else {
						Log.e("Error", "Unable to create");
					}
					if (root.exists()) {
						HttpURLConnection connection;
						connection = (HttpURLConnection) url.openConnection();

						InputStream input = connection.getInputStream();

						String path = url.getPath();

						// The file is saved under the last path segment of the URL, so downloading
						// a file with the same name again overwrites it.
						String idStr = path.substring(path.lastIndexOf('/') + 1);

						// This is stored on the fragment so that onPostExecute can build the open
						// intent from it.
						downloadedFilePath = root + "/" + idStr;

						FileOutputStream out = new FileOutputStream(
								downloadedFilePath);

						Log.d(logTag, "File path : " + downloadedFilePath);

						// The file is copied in chunks of up to 1024 bytes.
						byte[] data = new byte[1024];
						long total = 0;
						int count;

						int fileLength = connection.getContentLength();

						while ((count = input.read(data)) != -1) {
							total += count;

							// Percentage of the Content-Length, for example 512 of 2048 bytes
							// gives 25. Without a Content-Length (-1) no progress is shown.
							if (fileLength > 0) {
								publishProgress((int) ((total * 100) / fileLength));
							}

							out.write(data, 0, count);
						}

						input.close();
						out.flush();
						out.close();

					} else {

						Log.e("Error", "Not found: " + externalStorageDir);
						failed = true;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					failed = true;
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				failed = true;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// Every download posts to notification id 0, so one task's progress replaces another's
			// in the same entry.
			builder.setProgress(100, values[0], false);
			manager.notify(0, builder.build());
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed download says so, and the server is not told of it.
			if (failed) {
				builder.setContentText("Download failed").setProgress(0, 0, false);
				manager.notify(0, builder.build());
				return;
			}
			builder.setContentText("Download complete");

			builder.setProgress(0, 0, false);

			// Tapping the finished notification opens the saved file with an app that handles its
			// MIME type.
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Log.e(logTag, "URI PATH" + downloadedFilePath);
			// The extension is the last dot-separated token of the file name. "report.final.pdf"
			// gives "pdf", and a name without a dot has none.
			if (downloadedFilePath != null
					&& !downloadedFilePath.equalsIgnoreCase("")) {
				StringTokenizer tokens = new StringTokenizer(
						new File(downloadedFilePath).getName(), ".");
				String first = tokens.nextToken();
				fileExtension = null;
				while (tokens.hasMoreTokens()) {
					fileExtension = tokens.nextToken();
				}
				Log.e(logTag, "file : " + first);
			}

			myIntent.setDataAndType(Uri.fromFile(new File(downloadedFilePath)),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							fileExtension));
			// getPerspective() keeps the activity once the user has left this screen.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getPerspective(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The notification is posted again so the complete text and tap intent replace the
			// progress bar.
			builder.setContentIntent(pendingIntent);
			manager.notify(0, builder.build());

			// Runs after every download that wrote its file.
			updateFileFlag(loginId, orderId, name);
		}

	}

	
}
