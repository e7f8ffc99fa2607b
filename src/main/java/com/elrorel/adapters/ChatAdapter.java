/*
 * Shows chat messages as rows of a single layout, downloads a message's attachment when its row is
 * tapped, and reports the download in a notification. getView fills each row with the message
 * rendered from HTML, its age relative to a moment captured once in the constructor, an attachment
 * icon when the attachment string is non-empty, and a background color chosen by the admin value.
 * A tap starts a FileDownloadTask, which saves the attachment URL into a DC_Chat_Download folder
 * under external storage and updates notification 0 with percent progress. When the task finishes,
 * that notification shows the result and, on success, opens the saved file with a MIME type
 * guessed from its extension. filePath and fileExtension are adapter fields, so each task writes
 * into and reads from the same ones.
 */
package com.elrorel.adapters;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorel.R;
import com.elrorel.base.ChatMessage;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

public class ChatAdapter extends BaseAdapter {

	private String logTag = "TestAdapter";
	private Context context;
	private LayoutInflater inflater;
	private List<ChatMessage> items;
	private int count;
	/**
	 * Reference time for every relative age, fixed at construction, so ages shown by this adapter
	 * do not advance while it lives.
	 */
	private DateTime now;
	/**
	 * Root of external storage; downloads are saved in a subfolder of it.
	 */
	private String storageDir;
	private String attachment;
	private int admin;
	/**
	 * Path of the last saved download, written by doInBackground and read by onPostExecute; it
	 * stays empty until a download reaches the write step.
	 */
	private String filePath = "";
	private String fileExtension;

	public ChatAdapter(Context context, List<ChatMessage> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		count = items.size();
		now = new DateTime(Calendar.getInstance().getTimeInMillis());
		storageDir = Environment.getExternalStorageDirectory().toString();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row and holder are built only when the list offers no recycled view; otherwise the
		// holder stored in the view's tag is reused.
		ChatViewHolder holder = null;
		if (convertView == null) {
			holder = new ChatViewHolder();
			convertView = inflater.inflate(R.layout.custom_chat_left_row, parent,
					false);
			holder.leftPicture = (ImageView) convertView
					.findViewById(R.id.img_left_chat_pic);
			holder.attachIcon=(ImageView)convertView.findViewById(R.id.img_left_attach);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.txt_left_message);
			holder.dateText = (TextView) convertView
					.findViewById(R.id.txt_left_date);
			convertView.setTag(holder);
		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}

		// Any exception while binding is printed, and the row is returned with whatever was set
		// before the failure.
		try {

			String message = items.get(position).getMessage();

			Log.e(logTag, "Message  : " + message);

			// Html.fromHtml turns markup in the message into styled text, so tags show as
			// formatting rather than as raw characters.
			holder.messageText.setText(Html.fromHtml(message));
			holder.dateText.setText(formatRelativeTime(items.get(position)
					.getDateTime()));

			attachment=items.get(position).getAttachment();
			// Both branches set the visibility because rows are recycled, so a row must not keep
			// the icon of the message it showed before.
			if (!attachment.equalsIgnoreCase("")) {
				holder.attachIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.attachIcon.setVisibility(View.GONE);
			}
			// A fresh listener replaces the recycled row's old one, and it reads the attachment
			// again at tap time for the captured position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						attachment=items.get(position).getAttachment();
						if (!attachment.equalsIgnoreCase(""))
						{
							new FileDownloadTask().execute(attachment);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			admin=items.get(position).getAdmin();
			// Both branches set a color so that a recycled row never keeps the previous message's
			// background.
			if(admin!=0)
			{
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.user_chat));
			}
			else
			{
				convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.admin_chat));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ChatViewHolder {
		private ImageView leftPicture, attachIcon;
		private TextView messageText, dateText;
	}

	/**
	 * Picks the largest non-zero field of the period from the message time to now and prints only
	 * that field with its suffix. For example, 10 days gives a period of 1 week and 3 days, so the
	 * weeks branch prints "1 weeks ago". Because of printZeroNever, a period under one second
	 * prints an empty string. A message time later than now gives negative fields, such as "-2
	 * hours ago".
	 */
	private String formatRelativeTime(DateTime messageTime) {

		Period delta = new Period(messageTime, now);

		PeriodFormatter formatter;
		if (delta.getYears() != 0) {
			formatter = new PeriodFormatterBuilder().appendYears()
					.appendSuffix(" years ago").printZeroNever()
					.toFormatter();
		} else if (delta.getYears() == 0 && delta.getMonths() != 0) {
			formatter = new PeriodFormatterBuilder().appendMonths()
					.appendSuffix(" months ago").printZeroNever()
					.toFormatter();
		} else if (delta.getYears() == 0 && delta.getMonths() == 0
				&& delta.getWeeks() != 0) {
			formatter = new PeriodFormatterBuilder().appendWeeks()
					.appendSuffix(" weeks ago").printZeroNever()
					.toFormatter();
		} else if (delta.getYears() == 0 && delta.getMonths() == 0
				&& delta.getWeeks() == 0 && delta.getDays() != 0) {
			formatter = new PeriodFormatterBuilder().appendDays()
					.appendSuffix(" days ago").printZeroNever()
					.toFormatter();
		} else if (delta.getYears() == 0 && delta.getMonths() == 0
				&& delta.getWeeks() == 0 && delta.getDays() == 0
				&& delta.getHours() != 0) {
			formatter = new PeriodFormatterBuilder().appendHours()
					.appendSuffix(" hours ago").printZeroNever()
					.toFormatter();
		} else if (delta.getYears() == 0 && delta.getMonths() == 0
				&& delta.getWeeks() == 0 && delta.getDays() == 0
				&& delta.getHours() == 0 && delta.getMinutes() != 0) {
			formatter = new PeriodFormatterBuilder().appendMinutes()
					.appendSuffix(" minutes ago").printZeroNever()
					.toFormatter();
		} else {
			formatter = new PeriodFormatterBuilder().appendSeconds()
					.appendSuffix(" seconds ago").printZeroNever()
					.toFormatter();
		}

		return formatter.print(delta);
	}

	/**
	 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread, and doInBackground
	 * runs on a worker thread. Every update posts notification id 0, so each one replaces the one
	 * before.
	 */
	private class FileDownloadTask extends AsyncTask<String, Integer, Void>{

		NotificationCompat.Builder notificationBuilder;
		NotificationManager notificationManager;
		// Set when the file could not be fetched or written.
		boolean failed;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder=new NotificationCompat.Builder(context);
			notificationBuilder.setContentTitle("File Download").setContentText("Download in progress").setSmallIcon(R.drawable.ic_launcher);
			Toast.makeText(context, "Downloading the file... The download progress is on notification bar.", Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				
				try {
					// The folder is created only if it is absent. The log below fires whenever it
					// already exists.
					File file = new File(storageDir,"DC_Chat_Download");
					if(!file.exists())
					{
						file.mkdir();
					}
					else
					{
						Log.e("Error", "Unable to create");
					}
					// Checked again so that a folder that could not be created is reported as a
					// failure instead of being written into.
					if (file.exists()) {
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						InputStream inputStream = connection.getInputStream();
						
						String path=url.getPath();
						// The saved name is the last segment of the URL path, without any query.
						// For example, a path of /files/report.pdf gives report.pdf, and an
						// existing file with that name is overwritten.
						String filenameWithExtenstion = path.substring(path.lastIndexOf('/') + 1);
						
						filePath=file+"/"+filenameWithExtenstion;
						FileOutputStream outputStream =  new FileOutputStream(filePath);
						
						int totalLength=connection.getContentLength();
						long downLength=0;

						// The body is copied in chunks of 1024 bytes, and progress is published
						// after each chunk.
						byte[] buffer = new byte[1024];

						int bufferSize = 0;

						while ((bufferSize = inputStream.read(buffer)) != -1) {
							downLength += bufferSize;
							// The 100L forces long arithmetic. For a 30,000,000-byte file, 100 *
							// 30,000,000 = 3,000,000,000, which would overflow an int. Without a
							// Content-Length (-1) no progress is shown.
							if(totalLength>0)
							{
								int progress= (int)(100L*downLength/totalLength);
								publishProgress(progress);
							}
							outputStream.write(buffer, 0, bufferSize);
						}

						inputStream.close();
						outputStream.flush();
						outputStream.close();
						
					}
					else
					{
						Log.e("Error", "Not found: "+storageDir);
						failed=true;
					}

				} catch (Exception e) {
					e.printStackTrace();
					failed=true;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				failed=true;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] runs from 0 to 100 and drives a determinate bar whose maximum is 100.
			notificationBuilder.setProgress(100, values[0], false);
			notificationManager.notify(0, notificationBuilder.build());
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A failed download says so and opens nothing.
			if(failed)
			{
				notificationBuilder.setContentText("Download failed").setProgress(0,0,false);
				notificationManager.notify(0, notificationBuilder.build());
				return;
			}
			notificationBuilder.setContentText("Download complete");
			// A progress of (0,0,false) removes the bar from the notification.
			notificationBuilder.setProgress(0,0,false);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			        Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Log.e(logTag, "URI PATH"+filePath);
			if(filePath!=null && !filePath.equalsIgnoreCase(""))
			{
				// The extension is the last '.'-separated token of the file name. For example,
				// .../DC_Chat_Download/report.final.pdf gives "pdf", and a name without a dot has none.
				StringTokenizer tokens=new StringTokenizer(new File(filePath).getName(), ".");
				// The first token is the base name; it is used only for logging.
				String file=tokens.nextToken();
				// Reset before scanning, so a name with only one token leaves no extension from an
				// earlier download.
				fileExtension=null;
				while(tokens.hasMoreTokens())
				{
					fileExtension=tokens.nextToken();
				}
				Log.e(logTag, "file : "+file);
			}
			i.setDataAndType(
			        Uri.fromFile(new File(filePath)),
			        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension));
			// Tapping the finished notification launches this view intent for the saved file.
			PendingIntent pIntent=PendingIntent.getActivity(context, 0, i,   PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pIntent);
			notificationManager.notify(0, notificationBuilder.build());
		}
	}
}
