/*
 * Drives the main screen of a location-sharing client: one ListView is refilled from local SQLite
 * tables according to currentList, and the map is redrawn from the point and contact tables. Reads
 * go through readColumns, getValue and showMarkers, and each of them opens and closes its own
 * database handle. Changes to contact flags, comments sent and points are first sent to the server
 * by a task_request, and the local row is written only in done, after the server answers ok.
 * Deleting comments, phone book entries and history, and hiding points, stay local. The location
 * service is started in onCreate, its broadcasts reload the list and markers they concern, and
 * sendScreen tells the service which conversation is open.
 */
package ru.brivono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: one list switched between contacts (links), phone book, points, history and a
 * conversation with a contact, and the map with markers for contacts and points.
 */
public class MainActivity extends Activity {

	/**
	 * Base of every server request; a script name and its query string are appended to it.
	 */
	static final String SERVER = "http://tracker.example/location/";

	DbHelper dbHelper;
	SharedPreferences sPref;
	/**
	 * The signed-in user's id from preferences, empty when none was saved; it is sent as the user
	 * parameter of each request.
	 */
	String user_id = "";
	/**
	 * Name of the list on show (links, contacts, points, history or comments); reloadList and the
	 * broadcast receiver dispatch on it.
	 */
	String currentList = "";
	/**
	 * Id of the contact whose conversation is open; adapterLinkComment sets it before the comments
	 * list is shown.
	 */
	String commentUser = "";
	ListView list;
	LinearLayout ll_send;
	EditText et_comment;
	GoogleMap map;
	/**
	 * Contact markers by user id, rebuilt together with the map in showMarkers so that
	 * adapterLinkFocus can find them.
	 */
	HashMap<String, Marker> contactMarkers = new HashMap<String, Marker>();
	BroadcastReceiver serviceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		dbHelper = new DbHelper(this);
		user_id = loadPreferences("id");

		list = (ListView) findViewById(R.id.list);
		ll_send = (LinearLayout) findViewById(R.id.ll_send);
		et_comment = (EditText) findViewById(R.id.et_comment);

		findViewById(R.id.b_contacts).setOnClickListener(listButton("links"));
		findViewById(R.id.b_phone_book).setOnClickListener(listButton("contacts"));
		findViewById(R.id.b_points).setOnClickListener(listButton("points"));
		findViewById(R.id.b_history).setOnClickListener(listButton("history"));
		findViewById(R.id.b_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendContactComment();
			}
		});

		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));

		// The service is started on every create; the receiver below only reacts to what it
		// broadcasts.
		startService(new Intent(this, locationService.class));

		serviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String type = intent.getStringExtra("type");

				// Each list reloads only for the broadcast types that touch it, and only while it
				// is on show; markers are redrawn for link, request and map broadcasts.
				if ((type.equals("link") || type.equals("request")) && (currentList.equals("links") || currentList.equals("comments"))) reloadList();
				if (type.equals("points") && currentList.equals("points")) reloadList();
				if (type.equals("history") && currentList.equals("history")) reloadList();
				if (type.equals("link") || type.equals("request") || type.equals("map")) showMarkers();
			}
		};
		// Only senders holding the C2D_MESSAGE permission can deliver to this receiver; it listens
		// on S_BROADCAST_ID, while sendScreen talks to the service on BROADCAST_ID.
		registerReceiver(serviceReceiver, new IntentFilter(CommonUtilities.S_BROADCAST_ID), Manifest.permission.C2D_MESSAGE, null);

		showList("links");
		showMarkers();
	}


	@Override
	protected void onDestroy() {

		// Pairs the registration in onCreate; the activity does not stop the service it started.
		unregisterReceiver(serviceReceiver);
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {

		// Back from a conversation returns to the links list instead of leaving the activity.
		if (currentList.equals("comments")) showList("links");
		else super.onBackPressed();
	}


	public String loadPreferences(String i) {

		// A missing key reads as an empty string, so callers test for "" rather than null.
		sPref = getSharedPreferences("com_go_to_location", MODE_PRIVATE);
		return sPref.getString(i, "");
	}


	public View.OnClickListener listButton(final String name) {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(name);
			}
		};
	}


	public void showList(String name) {

		// leaving a conversation tells the service that no conversation is open
		if (currentList.equals("comments") && !name.equals("comments")) {
			sendScreen("", "");
			// The title was set to the contact's name in adapterLinkComment.
			setTitle(R.string.app_name);
		}

		currentList = name;
		// The send bar is shown only with a conversation.
		ll_send.setVisibility(name.equals("comments") ? View.VISIBLE : View.GONE);
		reloadList();
	}


	public void reloadList() {

		// Any other name leaves the current adapter in place.
		if (currentList.equals("links")) showLinks();
		if (currentList.equals("contacts")) showContacts();
		if (currentList.equals("points")) showPoints();
		if (currentList.equals("history")) showHistory();
		if (currentList.equals("comments")) showComments();
	}


	public String col(Cursor cursor, String column) {

		return cursor.getString(cursor.getColumnIndex(column));
	}


	/**
	 * Reads the rows of a query into one list per named column, in the order the adapters take.
	 */
	public ArrayList<ArrayList<String>> readColumns(String sql, String[] args, String... columns) {

		// One list per column, kept parallel: row k of the result is entry k of every list. For
		// columns id, phone and name with two rows, three lists of two strings come back; no rows
		// gives empty lists.
		ArrayList<ArrayList<String>> lists = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < columns.length; i++) lists.add(new ArrayList<String>());

		// The handle is closed after this read, so every call opens the database afresh.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, args);

		if (cursor.moveToFirst()) {
			do {
				for (int i = 0; i < columns.length; i++) lists.get(i).add(col(cursor, columns[i]));
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return lists;
	}


	public void showLinks() {

		// The column order must match the adapterLinksList constructor; area is the name of the
		// point whose id is in in_status, or an empty string when none matches.
		ArrayList<ArrayList<String>> c = readColumns("select l.*, ifnull(p.name, '') as area from cgtl_contact_links l left join cgtl_points p on p.point_id = l.in_status", null,
				"user_id", "user_phone", "user_name", "location", "location_a", "location_date", "notification", "area", "idn", "icon", "accuracy");

		String time_zone = loadPreferences("time");
		// With no saved time zone, "0" is used.
		if (time_zone.equals("")) time_zone = "0";

		list.setAdapter(new adapterLinksList(this, c.get(0), c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), c.get(6), c.get(7), c.get(8), c.get(9), c.get(10), time_zone));
	}


	public void showContacts() {

		ArrayList<ArrayList<String>> c = readColumns("select * from cgtl_contacts", null, "id", "phone", "name");
		list.setAdapter(new adapterContactsList(this, c.get(0), c.get(1), c.get(2)));
	}


	public void showPoints() {

		// Only the signed-in user's points, deleted ones included, so a deleted point can still be
		// restored from this list.
		ArrayList<ArrayList<String>> c = readColumns("select * from cgtl_points where user_id=?", new String[] { user_id }, "point_id", "name", "point_deleted");
		list.setAdapter(new adapterPointsList(this, c.get(0), c.get(1), c.get(2)));
	}


	public void showHistory() {

		// Newest first, ties broken by id; hide is the point's point_hide, or 0 when the point row
		// is gone.
		ArrayList<ArrayList<String>> c = readColumns("select h.*, ifnull(p.point_hide, 0) as hide from cgtl_history h left join cgtl_points p on p.point_id = h.point_id order by h.point_datetime desc, h.id desc", null,
				"id", "point_id", "name", "point_datetime", "user_name", "hide");
		list.setAdapter(new adapterPointsHistoryList(this, c.get(0), c.get(1), c.get(2), c.get(3), c.get(4), c.get(5)));
	}


	public void showComments() {

		// Both directions of the conversation between the user and commentUser, oldest first.
		ArrayList<ArrayList<String>> c = readColumns("select * from cgtl_contact_comment where (user_from=? and user_to=?) or (user_from=? and user_to=?) order by comment_date, id",
				new String[] { user_id, commentUser, commentUser, user_id }, "comment_id", "comment_date", "user_name", "comment", "user_from", "comment_status");
		list.setAdapter(new adapterContactCommentList(this, c.get(0), c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), user_id));
	}


	/**
	 * Builds the JSON stored as a marker snippet from key/value pairs: fields[0] is a key,
	 * fields[1] its value, and so on, so every caller passes an even count. With org.json a null
	 * value removes its key, so a null column leaves that field out.
	 */
	public String snippet(String... fields) {

		JSONObject json = new JSONObject();

		try {
			for (int i = 0; i < fields.length; i += 2) json.put(fields[i], fields[i + 1]);
		}
		catch (JSONException e) {
			Log.e("MainActivity", "snippet: " + e.toString());
		}

		return json.toString();
	}


	public void showMarkers() {

		// The map and contactMarkers are cleared together so that no entry in contactMarkers
		// refers to a removed marker.
		map.clear();
		contactMarkers.clear();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deleted points are left off; users counts the cgtl_point_area_link rows of each point.
		Cursor cursor = db.rawQuery("select p.*, (select count(*) from cgtl_point_area_link a where a.point_id = p.point_id) as users from cgtl_points p where point_deleted=0", null);

		if (cursor.moveToFirst()) {
			do {
				String snippet;

				// Type 1 is drawn as a zone with its user count; any other type is drawn as a
				// point with its creation date.
				if (cursor.getInt(cursor.getColumnIndex("point_type")) == 1) {
					snippet = snippet("type", "zone", "user", col(cursor, "user_name"), "users", col(cursor, "users"));
				}
				else {
					snippet = snippet("type", "point", "user", col(cursor, "user_name"), "date", col(cursor, "point_create_datetime"));
				}

				LatLng position = new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon")));
				map.addMarker(new MarkerOptions().position(position).title(col(cursor, "name")).snippet(snippet));
			}
			while (cursor.moveToNext());
		}

		cursor.close();

		// Only contacts whose location_a is 1 get a marker, so adapterLinkFocus does nothing for
		// the rest.
		cursor = db.query("cgtl_contact_links", null, "location_a=1", null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				String snippet = snippet("type", "contact", "user", col(cursor, "user_name"), "date", col(cursor, "location_date"), "active", col(cursor, "location_a"), "accuracy", col(cursor, "accuracy"));

				LatLng position = new LatLng(cursor.getDouble(cursor.getColumnIndex("location_lat")), cursor.getDouble(cursor.getColumnIndex("location_lon")));
				// A repeated user_id keeps only its last marker in contactMarkers, though both
				// stay on the map.
				contactMarkers.put(col(cursor, "user_id"), map.addMarker(new MarkerOptions().position(position).title(col(cursor, "user_name")).snippet(snippet)));
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}


	public String getValue(String table, String column, String where, String... args) {

		// Stays empty when no row matches.
		String value = "";

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(table, new String[] { column }, where, args, null, null, null);

		if (cursor.moveToFirst()) value = cursor.getString(0);

		cursor.close();
		db.close();

		return value;
	}


	public void updateRows(String table, ContentValues cv_v, String where, String... args) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(table, cv_v, where, args);
		db.close();
	}


	public void deleteRows(String table, String where, String... args) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(table, where, args);
		db.close();
	}


	public int getUnreadMessagesCount(String id) {

		// count(*) always yields one row, so the string parses; three unread messages from the
		// contact give 3.
		return Integer.valueOf(getValue("cgtl_contact_comment", "count(*)", "user_from=? and comment_status=?", id, CommonUtilities.COMMENT_NOTREAD));
	}


	public Bitmap getContactIcon(String idn, String icon, boolean flag) {

		TypedArray icons = getResources().obtainTypedArray(R.array.contact_icons);
		// The icon number is 1-based: "3" selects entry 2 of contact_icons. Zero, a negative
		// number or one past the array's end gives null, and a non-numeric string throws.
		int number = Integer.valueOf(icon);
		int resource = (number > 0 && number <= icons.length()) ? icons.getResourceId(number - 1, 0) : 0;
		icons.recycle();

		if (resource == 0) return null;
		return BitmapFactory.decodeResource(getResources(), resource);
	}


	public void editContact(final String id, boolean location_flag, boolean notification_flag) {

		View view = getLayoutInflater().inflate(R.layout.edit_link, null);
		final CheckBox cb_location = (CheckBox) view.findViewById(R.id.cb_location);
		final CheckBox cb_notification = (CheckBox) view.findViewById(R.id.cb_notification);
		// The name, the phone and both checkboxes stay at their defaults when the contact has no
		// row.
		String name = "";

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("cgtl_contact_links", null, "user_id=?", new String[] { id }, null, null, null);

		if (cursor.moveToFirst()) {
			name = col(cursor, "user_name");
			((TextView) view.findViewById(R.id.tv_phone)).setText("+" + col(cursor, "user_phone"));
			// Only the string "1" checks a box; null or any other value leaves it clear.
			cb_location.setChecked("1".equals(col(cursor, "location")));
			cb_notification.setChecked("1".equals(col(cursor, "notification")));
		}

		cursor.close();
		db.close();

		// The flags only hide a box; a hidden box still sends the value loaded above.
		cb_location.setVisibility(location_flag ? View.VISIBLE : View.GONE);
		cb_notification.setVisibility(notification_flag ? View.VISIBLE : View.GONE);

		new AlertDialog.Builder(this)
			.setTitle(name)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					final ContentValues cv_v = new ContentValues();
					cv_v.put("location", cb_location.isChecked() ? 1 : 0);
					cv_v.put("notification", cb_notification.isChecked() ? 1 : 0);

					// The local row changes only after the server answers ok, so a failed request
					// leaves the old flags in place.
					new task_request() {
						@Override
						void done(JSONObject json) {
							updateRows("cgtl_contact_links", cv_v, "user_id=?", id);
							reloadList();
						}
					}.execute(SERVER + "edit_link.php?user=" + user_id + "&id=" + id + "&location=" + cv_v.getAsString("location") + "&notification=" + cv_v.getAsString("notification"));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}


	public void adapterLinkFocus(String id) {

		Marker marker = contactMarkers.get(id);

		if (marker != null) {
			map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			marker.showInfoWindow();
		}
	}


	public void sendScreen(String message, String id) {

		// A message of "contact" with an id tells the service which conversation is open; showList
		// sends an empty pair when the conversation closes.
		Intent RootIntent = new Intent(CommonUtilities.BROADCAST_ID);
		RootIntent.putExtra("type", "screen");
		RootIntent.putExtra("message", message);
		RootIntent.putExtra("id", id);
		sendBroadcast(RootIntent);
	}


	public void adapterLinkComment(String id, String name) {

		// Set before showList so that showComments queries this contact.
		commentUser = id;
		setTitle(name);

		ContentValues cv_v = new ContentValues();
		cv_v.put("comment_status", CommonUtilities.COMMENT_READ);
		// The contact's unread messages are marked read before they are shown.
		updateRows("cgtl_contact_comment", cv_v, "user_from=? and comment_status=?", id, CommonUtilities.COMMENT_NOTREAD);

		sendScreen("contact", id);
		showList("comments");
	}


	public void sendContactComment() {

		final String comment = et_comment.getText().toString();
		// Captured now so the reply is stored for this contact even if another conversation opens
		// before the server answers.
		final String to = commentUser;

		// Empty text shows a toast and sends nothing.
		if (comment.equals("")) {
			toastMessage(getString(R.string.empty_message));
			return;
		}

		new task_request() {
			@Override
			void done(JSONObject json) {

				ContentValues cv_v = new ContentValues();
				// The server's id, sender name and date are stored with the local copy, whose
				// status starts at COMMENT_SEND.
				cv_v.put("comment_id", json.optString("id"));
				cv_v.put("comment_status", CommonUtilities.COMMENT_SEND);
				cv_v.put("user_from", user_id);
				cv_v.put("user_to", to);
				cv_v.put("user_name", json.optString("user_name"));
				cv_v.put("comment_date", json.optString("date"));
				cv_v.put("comment", comment);

				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.insert("cgtl_contact_comment", null, cv_v);
				db.close();

				et_comment.setText("");
				reloadList();
			}
		}.execute(SERVER + "send_contact_comment.php?user=" + user_id + "&id=" + to + "&comment=" + Uri.encode(comment));
	}


	public void confirm(String title, String message, DialogInterface.OnClickListener yes) {

		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, yes)
			.setNegativeButton(android.R.string.no, null)
			.show();
	}


	public void deleteContactComment(final String id) {

		// Only the local copy is deleted; no request is sent.
		confirm(null, getString(R.string.delete_message), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRows("cgtl_contact_comment", "comment_id=?", id);
				reloadList();
			}
		});
	}


	public void adapterDeleteContactList(final String id, String name) {

		// Removes the phone book entry locally only.
		confirm(null, getString(R.string.delete_contact, name), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRows("cgtl_contacts", "id=?", id);
				reloadList();
			}
		});
	}


	public void adapterPointDelete(final String id, String name) {

		confirm(null, getString(R.string.delete_point, name), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPointDeleted("delete_point.php", id, "1");
			}
		});
	}


	public void adapterPointRestore(final String id, String name) {

		confirm(null, getString(R.string.restore_point, name), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPointDeleted("restore_point.php", id, "0");
			}
		});
	}


	/**
	 * Soft delete: point_deleted becomes "1" or "0" once the server answers ok. showMarkers then
	 * leaves the point off, while showPoints still lists it.
	 */
	public void setPointDeleted(String script, final String id, final String deleted) {

		new task_request() {
			@Override
			void done(JSONObject json) {

				ContentValues cv_v = new ContentValues();
				cv_v.put("point_deleted", deleted);
				updateRows("cgtl_points", cv_v, "point_id=?", id);

				reloadList();
				showMarkers();
			}
		}.execute(SERVER + script + "?user=" + user_id + "&id=" + id);
	}


	public void adapterPointEdit(final String id) {

		final EditText et_name = new EditText(this);
		// Prefilled with the current name, or left empty when the point has no row.
		et_name.setText(getValue("cgtl_points", "name", "point_id=?", id));

		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_point)
			.setView(et_name)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					final String name = et_name.getText().toString();

					// An empty name shows a toast and sends nothing; the dialog still closes.
					if (name.equals("")) {
						toastMessage(getString(R.string.empty_name));
						return;
					}

					new task_request() {
						@Override
						void done(JSONObject json) {

							ContentValues cv_v = new ContentValues();
							cv_v.put("name", name);
							updateRows("cgtl_points", cv_v, "point_id=?", id);

							reloadList();
							showMarkers();
						}
					}.execute(SERVER + "edit_point.php?user=" + user_id + "&id=" + id + "&name=" + Uri.encode(name));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}


	public void adapterPointDeleteFromHystory(final String point_id, String name, final int action, String title, String message, boolean flag) {

		confirm(title, message + "\n" + name, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Action 1 removes every history row of the point, action 2 flips its point_hide,
				// and any other value only reloads the list.
				if (action == 1) {
					deleteRows("cgtl_history", "point_id=?", point_id);
				}

				// checkPoints alerts only for points whose point_hide is 0
				if (action == 2) {
					ContentValues cv_v = new ContentValues();
					// A stored "1" becomes 0; anything else becomes 1.
					cv_v.put("point_hide", "1".equals(getValue("cgtl_points", "point_hide", "point_id=?", point_id)) ? 0 : 1);
					updateRows("cgtl_points", cv_v, "point_id=?", point_id);
				}

				reloadList();
			}
		});
	}


	public void toastMessage(String message) {

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}


	/**
	 * One request to the server; done runs on the main thread when it answers "responce":"ok".
	 */
	private abstract class task_request extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... urls) {

			try {
				InputStream stream = new URL(urls[0]).openStream();
				// The \A delimiter makes the whole body one token; an empty body gives an empty
				// string.
				Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
				String rjson = scanner.hasNext() ? scanner.next() : "";
				stream.close();
				return rjson;
			}
			catch (IOException e) {
				// On failure the exception's message is passed on in place of a body and goes
				// through the same parsing in onPostExecute.
				return e.getMessage();
			}
		}


		@Override
		protected void onPostExecute(String result) {

			try {
				// A parse error, a missing responce key or a null result is caught and logged, and
				// done is skipped; any answer other than ok is dropped without a log entry.
				JSONObject json = new JSONObject(result);
				if (json.getString("responce").equals("ok")) done(json);
			}
			catch (Exception e) {
				Log.e("MainActivity", "task_request: " + e.toString());
			}
		}


		/**
		 * Each caller writes its local database change here, after the server has accepted it.
		 */
		abstract void done(JSONObject json);
	}
}
