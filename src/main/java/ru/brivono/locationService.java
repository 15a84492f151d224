/*
 * Runs as a long-lived Android service that follows the device position through a Play services
 * location client and keeps a local SQLite copy of points, contact links and comments in step with
 * an HTTP server. Each location fix is checked against stored points of other users, which may
 * raise a notification, and is then saved to cgtl_coordinates; all saved rows are posted to the
 * server, and the rows it acknowledges are deleted. A three-hour timer and push messages arriving
 * through a broadcast receiver start AsyncTask fetches, whose results rewrite local tables and are
 * announced to the app as broadcasts. State is shared through instance fields (user_id, log_data,
 * the intent fields, check_point_id) and through the "com_go_to_location" preferences. onCreate
 * must run before anything else, because it builds the database helper, the receiver, the timer
 * and the location client that every other method relies on.
 */
package ru.brivono;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service is its own connection callback, failure listener and location listener, so
 * startListener passes this instance three times to the LocationClient, and fixes arrive in
 * onLocationChanged.
 */
public class locationService extends Service implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,
LocationListener {

	/**
	 * Static so other classes can read the latest fix without binding to the service; -1 is the
	 * start value, and onLocationChanged skips all work while either coordinate equals -1.
	 */
	public static double locationLatitude = -1;
	public static double locationLongitude = -1;
	/**
	 * Re-read from the "show_user_points" preference on every checkPoints call; only the exact
	 * value "1" turns it on.
	 */
	boolean show_user_points = false;
	/**
	 * Accuracy and speed of the most recent fix; saveLog and sendLocation both send them to the
	 * server.
	 */
	float locationAccuracy = 0;
	float locationSpeed = 0;
	/**
	 * Set by a "screen" push message; when it is "contact" and currentUser equals a comment's
	 * sender, task_getContactComment skips that notification.
	 */
	String currentScreen = "";
	String currentUser = "";
	/**
	 * Gates showLog and therefore initLog; while false, those calls write nothing, but
	 * savePreferences and sendBroadcastMessage still log directly.
	 */
	boolean sLog = false;
	/**
	 * JSON body built by sendLog and read later by log_downloadUrl on the task's background
	 * thread, so the body posted is whatever sendLog built most recently.
	 */
	String log_data = "";
	final Context context = this;
	/**
	 * Filled once in onCreate from checkCell, which reports whether the network location provider
	 * is enabled.
	 */
	boolean cellStatus = false;
	DbHelper dbHelper;
	SharedPreferences sPref;
	/**
	 * Reloaded from the "id" preference by every userExist call, so methods that call userExist
	 * first always use the stored value.
	 */
	String user_id = "";
	/**
	 * Ids from the last get_points response; task_getPoints compares every local point against
	 * this list to decide which points to delete.
	 */
	ArrayList<String> check_point_id = new ArrayList<String>();
	
	/**
	 * Created by startListener and replaced by a fresh instance each time rebootLocationListener
	 * runs.
	 */
	LocationClient mLocationClient;
	Location mCurrentLocation;
	LocationRequest mLocationRequest;
	
	/**
	 * Details of the last push message; sendGCM puts intentId and intentError into its request.
	 */
	String intentString = "";
	String intentType = "";
	String intentId = "";
	String intentError = "";
	
	/**
	 * Cancelled and set to null in onDestroy, since a cancelled Timer cannot schedule again.
	 */
	Timer synchronizationTimer = new Timer();
	/**
	 * Built during service construction on the main thread, so runnables posted to it run there
	 * instead of on the Timer thread.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * Created lazily by registerBroadcastReceiver and unregistered in onDestroy.
	 */
	private googleBroadcastReceiver gcmBroadcastReceiver;
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// Stores "destroy" under the "service" key so the rest of the app can see that the service
		// has stopped.
		savePreferences("service", "destroy");
		
		hideNotification();
		unregisterGooglePush();
		// Teardown follows the reverse of onCreate: notification, push registration, receiver,
		// timer, then the location client.
		unregisterBroadcastReceiver();
		
		
		// Needs a null check because this block sets the field to null after cancelling.
		if (synchronizationTimer != null) {
			synchronizationTimer.cancel();
			synchronizationTimer = null;
		}
				
		// The receiver was unregistered just above, so a later "unregistered" broadcast would not
		// reach it; the state is stored here instead.
		intentType = "unregistered";
		intentId = "";
		savePreferences("com_go_to_location_gcm_type", intentType);
		savePreferences("com_go_to_location_gcm_id", intentId);
		
		// Runs last; stopListener calls mLocationClient directly, so startListener must already
		// have run in onCreate.
		stopListener();	
	}

	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Must run first, because every database method in this class goes through dbHelper.
		dbHelper = new DbHelper(this);
		// Opening and closing a writable database makes the helper create or upgrade the schema
		// now, before any query needs it.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.close();
		
		savePreferences("service", "create");
		
		cellStatus = checkCell();
		
		user_id = loadPreferences("id");
		
		// Registered before the push request is sent, so push broadcasts are already handled when
		// registration replies come in.
		registerBroadcastReceiver();
		registerGooglePush();
		
		// The timer's first run has zero delay, so a point sync is queued right away when a user
		// id is stored.
		initSynchronizationTimer();
		// Started last; the connection is asynchronous, and location updates begin only in
		// onConnected.
		startListener();		
	}

	
	/**
	 * Reads from the private "com_go_to_location" preferences and returns "" when the key is
	 * missing, which is why callers test for "" and not null.
	 */
	public String loadPreferences(String i) {

		sPref = getSharedPreferences("com_go_to_location", MODE_PRIVATE);
		return sPref.getString(i, "");
		
	}
	
	
	/**
	 * Sends the C2DM REGISTER intent to the services framework package, with a PendingIntent that
	 * names this app and the sender id; the registration id is not returned here but comes back as
	 * a "registered" push handled by the receiver.
	 */
	public void registerGooglePush() {  
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
	    registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
	    registrationIntent.putExtra("sender", CommonUtilities.SENDER_ID);
		startService(registrationIntent);
	}  
	
	
	/**
	 * C2DM UNREGISTER counterpart of registerGooglePush; it names the app but needs no sender id.
	 */
	public void unregisterGooglePush() {  
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.setPackage("com.google.android.gsf");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); 
		startService(unregIntent);
	}  
	
    /**
     * Returns null, so components cannot bind; they read the static coordinates or listen for the
     * broadcasts this service sends.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
        
    
    /**
     * Period is 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours, starting at once; the Timer
     * thread only posts to uiHandler, so the sync and the AsyncTask it starts are both set off
     * from the main thread.
     */
    public void initSynchronizationTimer() {
		
    	synchronizationTimer.schedule(new TimerTask() { 
    		public void run() {
    			uiHandler.post(new Runnable() {  
    				@Override
    				public void run() {
    					makeSynchronization();
    				}
    			});
    		}
    	}, 
    		0L, 3 * 60 * 60 * 1000);
	}

    
    /**
     * Runs only when a user id is stored; getPoints repeats the same check before it builds its
     * request.
     */
    public void makeSynchronization() {
    	
    	if (userExist()) {
    		showLog("TAG", "makeSynchronization");
    		getPoints();
    	}
	}
    
    
    /**
     * Requests the full point list for user_id; task_getPoints handles the answer on the main
     * thread.
     */
    public void getPoints() {
    	
    	if (userExist()) {
    		Log.e("locationService", "getPoints");
			String request_url = "http://tracker.example/location/get_points.php?user=" + user_id;
			showLog("TAG", request_url);
			new task_getPoints().execute(request_url);
    	}
	}

	
    /**
     * Makes local cgtl_points match the server list: each listed point is inserted or updated and
     * its comments are fetched, local points missing from the list are deleted, and refresh
     * broadcasts follow.
     */
    private class task_getPoints extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			// On a network failure the exception message is returned in place of JSON; readJson
			// cannot parse it and yields "", so onPostExecute ignores the result.
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			// Cleared on every result, so ids from an earlier response can never keep a point that
			// the server no longer lists.
			check_point_id.clear();
			
			// readJson yields "" on any parse error or missing key, so only a parsed "responce" of
			// "ok" goes on to change the database.
			String http_responce = readJson(rjson, "responce");
			
			if (http_responce.equals("ok")) {
				
				// listAmount stays 0 when "points" is missing or not an array; the loop is then
				// skipped, but pointsRead stays true and check_point_id is empty, so the deletion
				// pass below removes every local point.
				int listAmount = 0;
				boolean pointsRead = true;
                try{
                	JSONObject jsonObject = new JSONObject(rjson);
                    JSONArray jArray = jsonObject.getJSONArray("points");
                    listAmount = jArray.length();
                }
                catch(Exception e){
                    initLog("Json", "JsonReader: " + e.toString());
                }
				
                if (listAmount > 0) {
                	try {
                		
                		// Parses again inside its own try, so a failure here can set pointsRead to
                		// false, while a failure in the counting parse above cannot.
                		JSONObject jsonObject = new JSONObject(rjson);
                        JSONArray jArray = jsonObject.getJSONArray("points");
                        
                         // Extract data.
                         for (int i = 0; i < jArray.length(); i++) {
                        	 
                             JSONObject json_data = jArray.getJSONObject(i);
                             
                             String gp_id = json_data.getString("id");
                             String gp_user_id = json_data.getString("user_id");
                             String gp_lat = json_data.getString("lat");
                             String gp_lon = json_data.getString("lon");
                             String gp_name = json_data.getString("name");
                             String gp_deleted = json_data.getString("deleted");
                             String gp_user_phone = json_data.getString("user_phone");
                             String gp_user_name = json_data.getString("user_name");
                             String gp_date = json_data.getString("date");
                             String gp_start_date = json_data.getString("start_date");
                             String gp_end_date = json_data.getString("end_date");
                             String gp_type = json_data.getString("type");
                             
                             // Added before the upsert; if any item throws, pointsRead turns false
                             // and the whole deletion pass is skipped, so a half-read list never
                             // causes deletions.
                             check_point_id.add(gp_id);
                             
                             // updatePoint leaves user_id, phone, type, hide and notification
                             // columns alone, so a point's entered flag from checkPoints survives
                             // every sync.
                             if (pointExist(gp_id)) {
                            	 // Integer.valueOf throws NumberFormatException on a non-numeric
                            	 // "deleted" value; the catch below ends the loop and turns off
                            	 // deletion.
                            	 updatePoint(gp_id, gp_name, Integer.valueOf(gp_deleted), gp_lat, gp_lon, gp_user_name, gp_start_date, gp_end_date);
                             }
                             else {
                             	insertPoint(gp_id, gp_user_id, gp_lat, gp_lon, gp_name, Integer.valueOf(gp_deleted), gp_user_phone, gp_user_name, gp_date, gp_start_date, gp_end_date, gp_type);
                             }
                             
                             // Starts one separate AsyncTask request for each point in the list.
                             getPointComment(gp_id);
                         }                        
                    }
                    catch(Exception e){
                        initLog("Json", "JsonReader: " + e.toString());
                        pointsRead = false;
                    }
                }

                // Ids to delete are gathered while the cursor is open, and deletion waits until
                // the cursor and database are closed, because deletePoint opens and closes its own
                // handle.
                ArrayList<String> drop_point_id = new ArrayList<String>();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
  				Cursor cursor = db.query("cgtl_points", null, null, null, null, null, null);
  				
  				// таблица точек
  					
  				if (pointsRead && cursor.moveToFirst()) {
  				
  					int colindexPointId = cursor.getColumnIndex("point_id");	
  						
  					do {
  							
  						String colpointid = cursor.getString(colindexPointId);

						// Example: response ids "4" and "7" with local points 4, 7 and 9 give
						// indexOf("9") == -1, so only point 9 is deleted.
						int p_index = check_point_id.indexOf(colpointid);
						
						if (p_index == -1) {
							drop_point_id.add(colpointid);
						}
						
  					}
  					while (cursor.moveToNext());
  				}
				
  				cursor.close();
  				db.close();
  				
  				for (String colpointid : drop_point_id) deletePoint(colpointid);
 
                // Sent even when nothing changed, so both screens reload after every successful
                // sync.
                sendBroadcastMessage("points", "refresh");
                sendBroadcastMessage("map", "refresh");
			}
		}
    }
    

	public void onConnected(Bundle bundle) {
		
		if (mLocationClient != null) {
			// Updates are requested only after the connection succeeds, using the priority and
			// intervals set in startListener.
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
			
			// The last known location is only stored; it does not go through onLocationChanged, so
			// it triggers no point check or upload.
			mCurrentLocation = mLocationClient.getLastLocation();
		}
	}

	public void onDisconnected() {
		
	}


	/**
	 * For each fix: store accuracy, speed and coordinates, check nearby points, save and upload
	 * the coordinate log, then broadcast the accuracy to the app.
	 */
	public void onLocationChanged(Location location) {

		mCurrentLocation = location;
		
		if (mCurrentLocation != null) {
			
			locationAccuracy = mCurrentLocation.getAccuracy();
			locationSpeed = mCurrentLocation.getSpeed();
			
			locationLatitude = mCurrentLocation.getLatitude();
			locationLongitude = mCurrentLocation.getLongitude();
			
			// -1 is the start value of both static fields, meaning no fix yet.
			if (locationLatitude != -1 && locationLongitude != -1) {
				
				checkPoints(locationLatitude, locationLongitude);
				
				saveLog(String.valueOf(locationLatitude), String.valueOf(locationLongitude), String.valueOf(locationAccuracy), String.valueOf(locationSpeed));
				sendBroadcastMessage("accuracy", String.valueOf(locationAccuracy));
			}	
		}
	}
	

	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}
	

	public void requestLocation() {
		
	}
	
	
	/**
	 * Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
	 * anything; the result is a fraction, e.g. level 45 with scale 100 gives 0.45.
	 */
	public float getBatteryLevel() {
	    Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	    return ((float)level / scale);
	}
	
	
	/**
	 * Sends the current position only when a user id is stored and at least one row in
	 * cgtl_contact_links has location=1; the counting cursor is closed before the request is
	 * built.
	 */
	public void sendLocation() {
		
		float battery = getBatteryLevel();
		
		String signal = "";		

		if (userExist()) {
			  
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.query("cgtl_contact_links", null, "location=1", null, null, null, null);
				
			int count_comment = cursor.getCount( );
				
			cursor.close();	
			db.close();
		
			if (count_comment > 0) {
			
				// Nine fixed decimals with English symbols always give a dot separator, e.g. 55.75
				// becomes "55.750000000" under any device locale.
				String formatString = "0.000000000";
			
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
				DecimalFormat form = new DecimalFormat(formatString, otherSymbols);
			
				String lat = form.format(locationLatitude);
				String lon = form.format(locationLongitude);
		
				String d = getDateTime();
				try {
					// URL-encodes the "yyyy-MM-dd HH:mm:ss" time, so the space becomes "+" and
					// each colon becomes "%3A".
					d = URLEncoder.encode(d, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			
				// signal is always "" here, so the cell parameter is sent empty.
				String request_url = "http://tracker.example/location/location.php?user=" + user_id +
									 "&lat=" + lat + 
									 "&lon=" + lon + 
									 "&accuracy=" + String.valueOf(locationAccuracy) + 
									 "&speed=" + String.valueOf(locationSpeed) +
									 "&battery=" + String.valueOf(battery) +
									 "&cell=" + signal + 
									 "&date=" + d;	
					
				new task_sendLocation().execute(request_url);
			}
		}
	}
	
	
	/**
	 * Reports the upload outcome to the app as an "exception" broadcast carrying "ok" or "error";
	 * on an IOException the message is also broadcast from the background thread.
	 */
	private class task_sendLocation extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls) {
			
			try {	
					return loadTask(urls[0]);
				} 
				catch (IOException e) {
					sendBroadcastMessage("exception", e.getMessage());		
					return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			String http_responce = readJson(rjson, "responce");
			if (http_responce.equals("ok")) {
				sendBroadcastMessage("exception", "ok");
			}
			else {
				sendBroadcastMessage("exception", "error");
			}
		}
    }
	
	
	/**
	 * Sets point_notification to 0, which lets checkPoints notify again the next time the device
	 * comes within 500 m.
	 */
	public void setPointOut(String id) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("point_notification", 0);
		db.update("cgtl_points", cv_v, "point_id=?", new String[] { id });
		
		db.close();	
	}

	
	/**
	 * Sets point_notification to 1, which makes checkPoints skip this point until setPointOut
	 * clears it.
	 */
	public void setPointIn(String id) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("point_notification", 1);
		
		db.update("cgtl_points", cv_v, "point_id=?", new String[] { id });
		
		db.close();	
	}
	
	
	/**
	 * Uses two thresholds: a point counts as entered below 500 m when its flag is not 1, and is
	 * re-armed only beyond 10,000 m; between them nothing changes. Example: 320 m with flag 0
	 * notifies and sets 1, 2,000 m keeps 1, and 12,000 m resets it to 0.
	 */
	public void checkPoints(Double lat, Double lon) {
		
		boolean play_sound = false;

		// Missing, "" or any value other than "1" all leave user points switched off.
		String s = loadPreferences("show_user_points");

		if (s.equals("")) {
			show_user_points = false;
		}
		else if (s.equals("1")) {
			show_user_points = true;
		}
		else {
			show_user_points = false;
		}

		if (userExist()) {
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Only points owned by other users that are neither hidden nor deleted are checked.
			Cursor cursor = db.query("cgtl_points", null, "user_id<>? and point_hide=0 and point_deleted=0", new String[] { user_id }, null, null, null);
		
			if (cursor.moveToFirst()) {
				
				int colindexPointId = cursor.getColumnIndex("point_id");
				int colindexLat = cursor.getColumnIndex("lat");
				int colindexLon = cursor.getColumnIndex("lon");
				int colindexName = cursor.getColumnIndex("name");
				int colindexUserName = cursor.getColumnIndex("user_name");
				int colindexType = cursor.getColumnIndex("point_type");
				int colindexNotification = cursor.getColumnIndex("point_notification");
			
				do {
				
					String colpointid = cursor.getString(colindexPointId);
					Double collat = cursor.getDouble(colindexLat);
					Double collon = cursor.getDouble(colindexLon);
					String colname = cursor.getString(colindexName);
					String colusername = cursor.getString(colindexUserName);
					String coltype = cursor.getString(colindexType);
					String colnotification = cursor.getString(colindexNotification);

					// Math.round on the float distance gives whole metres, e.g. 499.6 rounds to
					// 500, which does not pass the < 500 test.
					float d = Math.round(getDistance(lat, lon, collat, collon));
				
					// A missing or text-null flag is treated as "0", so Integer.valueOf below does
					// not throw and the point counts as not yet entered.
					if (colnotification == null || colnotification.equals("null") || colnotification.equals("")) colnotification = "0";
				
					// Type 0 points are checked only when user points are switched on; type 1
					// points below are always checked and also send a notification log entry to
					// the server.
					if (Integer.valueOf(coltype) == 0 && show_user_points) {
					
						if (d < 500 && Integer.valueOf(colnotification) != 1) {
							setPointIn(colpointid);
							savePointIn(colpointid, colname, colusername, collat, collon);
							// The point id doubles as the notification id, so entering the same
							// point again replaces its earlier notification instead of adding one.
							showNotification(colusername + " " + getString(R.string.notification_about_point_01), getString(R.string.notification_about_point_02) + " " + colname, "notification", Integer.valueOf(colpointid), R.drawable.ic_launcher, "edit", "");
							play_sound = true; 
						}
						if (d > 10000) {
							setPointOut(colpointid);
						}
					}

					if (Integer.valueOf(coltype) == 1) {

						if (d < 500 && Integer.valueOf(colnotification) != 1) {
							setPointIn(colpointid);
							// Only type 1 entries are reported to the server; both types are
							// written to history.
							sendNotificationLog(colpointid);
							savePointIn(colpointid, colname, colusername, collat, collon);
							showNotification(colusername + " " + getString(R.string.notification_about_point_01), getString(R.string.notification_about_point_02) + " " + colname, "notification", Integer.valueOf(colpointid), R.drawable.ic_launcher, "edit", "");
							play_sound = true; 
						}
						if (d > 10000) {
							setPointOut(colpointid);
						}
					}
				}
				while (cursor.moveToNext());
			}
		
			cursor.close();
			db.close();
		}
		
		// Sound and vibration play once per call, however many points were entered on this fix.
		if (play_sound) {
			managerOfSound("notification");
			initVibrator(300);
		}
	}
	
	
	/**
	 * Returns true when at least one cgtl_point_area_link row matches both ids; the user_id
	 * parameter hides the field of the same name.
	 */
	public boolean checkLink(String point_id, String user_id) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("cgtl_point_area_link", null, "point_id=? and user_id=?", new String[] { point_id, user_id }, null, null, null);
	
		int count_bd = cursor.getCount( );
		
		cursor.close();
		db.close();
		
		if (count_bd == 0) return false;
		else return true;
	}
	
	
	/**
	 * Tells the server this user was notified about the point; no user check is made here, so the
	 * field's last loaded user_id is used.
	 */
	public void sendNotificationLog(String id) {
		
    	String request_url = "http://tracker.example/location/notification_log.php?user=" + user_id + "&id=" + id;			
    	new task_sendNotificationLog().execute(request_url);
	}
	
	
    /**
     * The server reply is parsed but not acted on; even an "ok" changes nothing.
     */
    private class task_sendNotificationLog extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			String http_responce = readJson(rjson, "responce");
				
			if (http_responce.equals("ok")) {
				
			}
		}
    }
	
	
	/**
	 * Adds a history row each time a point is entered, stamped with local time, then tells the app
	 * to refresh its history view.
	 */
	public void savePointIn(String point_id, String colname, String colusername, Double collat, Double collon) {
			
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("point_id", Integer.valueOf(point_id));	
		cv_v.put("name", colname);
		cv_v.put("user_name", colusername);
		cv_v.put("lat", collat);
		cv_v.put("lon", collon);
		cv_v.put("point_datetime", getDateTime());
			
		db.insert("cgtl_history", null, cv_v);	
		
		db.close();
		

		sendBroadcastMessage("history", "refresh");
	}
	
	
	/**
	 * Maps the action to a raw sound resource of the package; for an unknown action the Uri stays
	 * null, and any exception during lookup or playback is printed and swallowed, so sound never
	 * breaks the caller.
	 */
	protected void managerOfSound(String action){
		
		Uri notification = null;
		
		try{
			
			if (action.equals("notification")) notification = Uri.parse("android.resource://ru.brivono/"+R.raw.notification);
			if (action.equals("message")) notification = Uri.parse("android.resource://ru.brivono/"+R.raw.message);
			if (action.equals("contact")) notification = Uri.parse("android.resource://ru.brivono/"+R.raw.contact);

			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play(); 
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	
	/**
	 * mId is both the PendingIntent request code and the notification id, so each id keeps its own
	 * intent and FLAG_UPDATE_CURRENT refreshes the extras when the same id is shown again. The
	 * "type" extra carries the extra argument, not the type argument.
	 */
	public void showNotification(String title, String text, String type, int mId, int icon, String extra, String additional) {
		
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.putExtra("additional", additional);
		notificationIntent.putExtra("type", extra);
		notificationIntent.putExtra("id", String.valueOf(mId));
		// CLEAR_TOP with SINGLE_TOP makes a running MainActivity on top receive the intent instead
		// of a new copy being stacked.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		   
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), mId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		   
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				        .setSmallIcon(icon)
				        .setContentTitle(title)
				        .setContentText(text);
		
		// "notification" makes the entry dismissible and removes it on tap; "ongoing" pins it; any
		// other type keeps the builder defaults.
		if (type.equals("notification")) {
			mBuilder.setOngoing(false);
			mBuilder.setAutoCancel(true);
		}

		if (type.equals("ongoing")) {
			mBuilder.setOngoing(true);
			mBuilder.setAutoCancel(false);
		}
		
		mBuilder.setContentIntent(pendingNotificationIntent);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
	
	public void hideNotification() {
		
	}

	
	/**
	 * The argument is a duration in milliseconds; every caller here passes 300.
	 */
	public void initVibrator(int delay) {
		
	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    v.vibrate(delay);	
	}


	public String getTime() {
		
	    // Like the two methods below, formats the current time with the default locale and time
	    // zone.
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	    return sdf.format(new Date());
	}
	
	
	public String getDate() {
		
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    return sdf.format(new Date());
	}
	
	
	public String getDateTime() {
		
	    // This "yyyy-MM-dd HH:mm:ss" text is what gets stored in the history and coordinate
	    // tables.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return sdf.format(new Date());
	}
	
	
	/**
	 * Turns the string values back into numbers for the row, adds the battery fraction and local
	 * time, then calls sendLog, which uploads every stored row, not just the new one.
	 */
	public void saveLog(String lat, String lon, String accuracy, String speed) {
		
		float battery = getBatteryLevel();
		
    	String c_date = getDateTime();
    	
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		
		cv_v.put("coordinate_lat", Double.valueOf(lat));
		cv_v.put("coordinate_lon", Double.valueOf(lon));
		cv_v.put("coordinate_datetime", c_date);
    	cv_v.put("accuracy", Double.valueOf(accuracy));
    	cv_v.put("speed", Double.valueOf(speed));
    	cv_v.put("battery", Double.valueOf(battery));
    	
    	db.insert("cgtl_coordinates", null, cv_v);
		
		db.close();
		
		sendLog();
	}
	
	
	/**
	 * Builds the upload body by hand as {"responce":"ok","z":<"time" preference>,"c":[...]}, with
	 * every value quoted as a string. Rows are removed only after the server lists their ids, so
	 * rows it does not acknowledge are sent again on the next fix.
	 */
	public void sendLog() {

		log_data = "";

		int i = 0;
		
		String time_zone = loadPreferences("time");
		
		log_data = log_data + "{";
		log_data = log_data + "\"responce\":\"ok\"";
		log_data = log_data + ",\"z\":\"" + time_zone + "\"";
		log_data = log_data + ",\"c\": [";
		
		SQLiteDatabase db_link = dbHelper.getWritableDatabase();
		Cursor cursor_link = db_link.query("cgtl_coordinates", null, null, null, null, null, null);
		
		int count_db = cursor_link.getCount( );
		
		if (cursor_link.moveToFirst()) {
			
			int colindexId = cursor_link.getColumnIndex("id");
			int colindexDate = cursor_link.getColumnIndex("coordinate_datetime");
			int colindexLat = cursor_link.getColumnIndex("coordinate_lat");
			int colindexLon = cursor_link.getColumnIndex("coordinate_lon");
			int colindexAccuracy = cursor_link.getColumnIndex("accuracy");
			int colindexBattery = cursor_link.getColumnIndex("battery");
			int colindexSpeed = cursor_link.getColumnIndex("speed");
				
			do {
				
				String id = cursor_link.getString(colindexId);
				String date = cursor_link.getString(colindexDate);
				Double lat = cursor_link.getDouble(colindexLat);
				Double lon = cursor_link.getDouble(colindexLon);
				Double accuracy = cursor_link.getDouble(colindexAccuracy);
				Double battery = cursor_link.getDouble(colindexBattery);
				Double speed = cursor_link.getDouble(colindexSpeed);
				
				log_data = log_data + "{\"id\":\"" + id + "\", \"lat\":\"" + lat + "\", \"lon\":\"" + lon + "\", \"date\":\"" + date + "\", \"accuracy\":\"" + accuracy + "\", \"battery\":\"" + battery + "\", \"speed\":\"" + speed + "\"}";
				
				i++;
				// The comma is added while i is below the row count, e.g. with two rows i=1 adds
				// one and i=2 adds none, which keeps the array valid.
				if (i < count_db) log_data = log_data + ",";
			}
			while (cursor_link.moveToNext());
		}
		
		cursor_link.close();
		db_link.close();
	
		log_data = log_data + "]";
		log_data = log_data + "}";
		
		// The body is built even without a user, but it is posted only when a user id is stored.
		if (userExist()) {

			String request_url = "http://tracker.example/location/location_n.php?user=" + user_id;
			showLog("TAG", request_url);
			new task_refreshLog().execute(request_url);
		}
	}

	
	/**
	 * Posts log_data and then deletes each local coordinate row whose id the server returns under
	 * "ids"; any other reply is broadcast as "error".
	 */
	private class task_refreshLog extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... urls) {
			
			try {	
				return log_loadTask(urls[0]);
			} 
			catch (IOException e) {
				sendBroadcastMessage("exception", e.getMessage());
				return e.getMessage();
			}
	}
		
		
		@Override
		protected void onPostExecute(String rjson) {

			String http_responce = readJson(rjson, "responce");

			if (http_responce.equals("ok")) {
				
				sendBroadcastMessage("exception", "ok");
				
				int listAmount = 0;
                try{
                    JSONObject jsonObject = new JSONObject(rjson);
                    JSONArray jArray = jsonObject.getJSONArray("ids");
                    listAmount = jArray.length();
                }
                catch(Exception e){
                    showLog("Json", "JsonReader: " + e.toString());
                }
                
                if (listAmount > 0) {
                	try {
                	
                		JSONObject jsonObject = new JSONObject(rjson);
                        JSONArray jArray = jsonObject.getJSONArray("ids");
                        
                    	for (int i = 0; i < jArray.length(); i++) {

                    		JSONObject json_data = jArray.getJSONObject(i);
                    		
                    		String gp_log_id = json_data.getString("id");
                    		// Deletes one row per acknowledged id, each with its own database open
                    		// and close.
                    		deletLog(gp_log_id);
                    	}
                    }
                    catch(Exception e){
                        showLog("Json", "JsonReader: " + e.toString());
                    }
                }
			}
			else {
				sendBroadcastMessage("exception", "error");
			}
		}
    }
	
	
	public void deletLog(String id) {

		SQLiteDatabase db_delete = dbHelper.getWritableDatabase();
		db_delete.delete("cgtl_coordinates", "id=?", new String[] { id });
		db_delete.close();
	}
	
	
	/**
	 * Same as loadTask except that it posts log_data; the stream is closed in finally even when
	 * reading fails.
	 */
	private String log_loadTask(String urlString) throws IOException {
		
	    InputStream stream = null;
	    String rjson;

	    try {
	        stream = log_downloadUrl(urlString);        
	        rjson = convertInputStreamToString(stream);
	   	} 
	    finally {
	        if (stream != null) {
	            stream.close();
	        } 
	    }
	    
	    return rjson;
	}


	/**
	 * Uses 40 s connect and read timeouts; getting the output stream opens the connection, and
	 * writeBytes keeps only the low eight bits of each char of log_data.
	 */
	private InputStream log_downloadUrl(String urlString) throws IOException {
		
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    
		conn.setReadTimeout(40000);
		conn.setConnectTimeout(40000);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		
		
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
	    out.writeBytes(log_data);
	    out.flush();
	    out.close();
		
		
	    return conn.getInputStream();
	}
	
	
	/**
	 * Counts sqlite_master rows of type "table" with the given name; a null name, a null database
	 * or a closed database gives false.
	 */
	public boolean isTableExisting(SQLiteDatabase db, String tableName) {
		
		if (tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		
		boolean return_status = false;
		
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName });
		
		if (cursor.moveToFirst()) {
		
			int count = cursor.getInt(0);
			cursor.close();
			
			return_status = count > 0;
		}

		return return_status;
	}
	
	
	/**
	 * Reuses one receiver instance; passing Manifest.permission.C2D_MESSAGE means only senders
	 * holding that permission can deliver broadcasts to it.
	 */
	public void registerBroadcastReceiver() {
		
		if (gcmBroadcastReceiver == null) {
			gcmBroadcastReceiver = new googleBroadcastReceiver();
		}
		
		IntentFilter intentFilter = new IntentFilter(CommonUtilities.BROADCAST_ID); 
		registerReceiver(gcmBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	
	public void unregisterBroadcastReceiver() {
		
		// Checks for null only; the instance stays assigned after unregistering.
		if (gcmBroadcastReceiver != null) {
			unregisterReceiver(gcmBroadcastReceiver);
		}
	}
	
	
	/**
	 * Dispatches push broadcasts on the "type" extra; every branch is a separate if, and since the
	 * types differ, at most one runs. Notification ids get offsets (near 1,000,000, where
	 * 2,000,000, contact comment 3,000,000, area 4,000,000), which keep the kinds apart while ids
	 * stay below 1,000,000.
	 */
	private class googleBroadcastReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(CommonUtilities.BROADCAST_ID)){

				// Every broadcast overwrites intentType, including "screen" ones, so the field
				// always holds the last type received.
				intentType = intent.getStringExtra("type");
				
				// A missing type, the text "null" or an empty string is ignored.
				if (intentType != null && !intentType.equals("null") && !intentType.equals("")) {
					
					Log.e("TAG", "[" + intentType + "]");
				
					if (intentType.equals("request")) {	
					
						intentString = intent.getStringExtra("message");
						// The message is a user id; getLink reloads that user's link rows and then
						// broadcasts "request".
						getLink(intentString);
					
						Log.e("TAG", "[" + intentString + "]");
					}	
					
					if (intentType.equals("location")) {	
						
						intentString = intent.getStringExtra("message");
						rebootLocationListener();
					}	
					
					// The message is the push registration id; it is stored and reported to the
					// server through sendGCM.
					if (intentType.equals("registered")) {	
						
						savePreferences("service", "registered");
						intentString = intent.getStringExtra("message");
						
						intentId = intentString;
						intentError = "";
			
						savePreferences("com_go_to_location_gcm_type", intentType);
						savePreferences("com_go_to_location_gcm_id", intentId);
						
						sendGCM();
					}
					
					if (intentType.equals("unregistered")) {	
						
						savePreferences("service", "unregistered");
						
						intentId = "";
			
						savePreferences("com_go_to_location_gcm_type", intentType);
						savePreferences("com_go_to_location_gcm_id", intentId);
					}
					
					// Records which screen and which user the app is showing, which is used to
					// suppress contact comment notifications.
					if (intentType.equals("screen")) {	
						
						currentScreen = intent.getStringExtra("message");
						currentUser = intent.getStringExtra("id");
						
						Log.e("TAG", "[" + intentType + "][" + currentScreen + "][" + currentUser + "]");
					}
					
					if (intentType.equals("link")) {	
						
						intentString = intent.getStringExtra("message");
						getLinks();
					}
					
					// Forwarded to the app unchanged.
					if (intentType.equals("consume")) {	
						
						intentString = intent.getStringExtra("message");
						sendBroadcastMessage("consume", intentString);
					}
					
					if (intentType.equals("where")) {	
						
						intentString = intent.getStringExtra("message");
						
						// The message is itself JSON; readJson gives "" for any missing key.
						String http_id = readJson(intentString, "id");
						String http_name = readJson(intentString, "name"); 
						String http_type = readJson(intentString, "type"); 
					
						String n_title = http_name;
						String n_message = getString(R.string.where_are_you_message);
					
						String additional = "";
						// For type "noname" the name also goes into the "additional" extra of the
						// opening intent.
						if (http_type.equals("noname")) additional = http_name;
					
						// Example: id 15 gives notification id 2,000,015, so repeated requests
						// from the same sender replace one another.
						showNotification(n_title, n_message, "notification", Integer.valueOf(http_id) + 2000000, R.drawable.ic_launcher, "where", additional);
									
						managerOfSound("message");
						initVibrator(300);
					}

					if (intentType.equals("contact-comment")) {	
						
						intentString = intent.getStringExtra("message");
						
						getContactComment(intentString);
					}

					if (intentType.equals("contact-comment-read")) {	
						
						intentString = intent.getStringExtra("message");
			
						getContactComment_READ(intentString);
					}

					if (intentType.equals("contact-comment-get")) {	
						
						intentString = intent.getStringExtra("message");
			
						getContactComment_GET(intentString);
					}

					if (intentType.equals("area")) {	
						
						intentString = intent.getStringExtra("message");
						
						String http_id = readJson(intentString, "id");
						String http_name = readJson(intentString, "name"); 
						String http_point = readJson(intentString, "point"); 

						// The point name is looked up locally and is "" when the point is not in
						// cgtl_points.
						String point_name = getPointName(http_point);
						
						String n_title = http_name;
						String n_message = getString(R.string.area_01) + " " + point_name;
					
						showNotification(n_title, n_message, "notification", Integer.valueOf(http_id) + 4000000, R.drawable.ic_launcher, "area", "");
									
						managerOfSound("message");
						initVibrator(300);
					}

					if (intentType.equals("area-out")) {	
						
						intentString = intent.getStringExtra("message");
						
						String http_id = readJson(intentString, "id");
						String http_name = readJson(intentString, "name"); 
						String http_point = readJson(intentString, "point"); 
						
						String point_name = getPointName(http_point);
						
						String n_title = http_name;
						String n_message = getString(R.string.area_02) + " " + point_name;
					
						// Uses the same 4,000,000 offset as "area", so leaving replaces the
						// entering notification for the same id.
						showNotification(n_title, n_message, "notification", Integer.valueOf(http_id) + 4000000, R.drawable.ic_launcher, "area", "");	
							
						managerOfSound("message");
						initVibrator(300);
					}
					
					if (intentType.equals("near")) {	
						
						intentString = intent.getStringExtra("message");
						
						// Reloads the whole links table before notifying.
						getLinks();
						
						String http_id = readJson(intentString, "id");
						String http_name = readJson(intentString, "name"); 
					
						String n_title = http_name + " " + getString(R.string.near_01);
						String n_message = getString(R.string.near_02);
					
						showNotification(n_title, n_message, "notification", Integer.valueOf(http_id) + 1000000, R.drawable.ic_launcher, "near", "");
									
						managerOfSound("message");
						initVibrator(300);
					}

					if (intentType.equals("point")) {	
						
						intentString = intent.getStringExtra("message");						
						// The message is a point id; getPoint fetches and stores just that point.
						getPoint(intentString);
					}
					
					if (intentType.equals("system")) {	
						
						intentString = intent.getStringExtra("message");
						
						// Forwarded to the app first, then acted on: "gcm" resends registration
						// state and "location" restarts location updates.
						sendBroadcastMessage(intentType, intentString);
								
						if (intentString.equals("gcm")) {
							sendGCM();
						}
				
						if (intentString.equals("location")) {
							rebootLocationListener();
						}
				
						if (intentString.equals("position")) {
						}				
					}
					
					// The message is the error text; the id is cleared and the error is reported
					// to the server through sendGCM.
					if (intentType.equals("error")) {	
						
						savePreferences("service", "error");	
						intentId = "";
						intentString = intent.getStringExtra("message");
				
						intentError = intentString;
				
						savePreferences("com_go_to_location_gcm_type", intentType);
						savePreferences("com_go_to_location_gcm_id", intentId);
				
						sendGCM();
						
						if (intentString.equals("PHONE_REGISTRATION_ERROR")) {
							
						}
					
						if (intentString.equals("AUTHENTICATION_FAILED")) {
							
						}
					
						if (intentString.equals("ACCOUNT_MISSING")) {
							
						}
					
						if (intentString.equals("SERVICE_NOT_AVAILABLE")) {
						
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Full reload of cgtl_contact_links through task_getLinks.
	 */
	public void getLinks() {
		
		if (userExist()) {
			
        	String request_url = "http://tracker.example/location/get_links.php?user=" + user_id;
			Log.e("TAG", request_url);
			new task_getLinks().execute(request_url);
		}
	}
	
	
	/**
	 * Reload of one user's rows in cgtl_contact_links through task_getLink.
	 */
	public void getLink(String id) {
		
		if (userExist()) {
			
        	String request_url = "http://tracker.example/location/get_link.php?user=" + user_id + "&id=" + id;
			new task_getLink().execute(request_url);
		}
	}
	
	
	/**
	 * Sets comment_status to CommonUtilities.COMMENT_DELIVERED for the comment with this id, then
	 * asks the app to refresh its link views.
	 */
	public void getContactComment_GET(String id) {
		
		showLog("TAG", "getContactComment_GET");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("comment_status", Integer.valueOf(CommonUtilities.COMMENT_DELIVERED));
		
		db.update("cgtl_contact_comment", cv_v, "comment_id=?", new String[] { id });
		
		db.close();	
		
		sendBroadcastMessage("link", "refresh");
	}
	
	
	/**
	 * Sets COMMENT_READ on every comment with status 3 exchanged between this user and the given
	 * id, in either direction.
	 */
	public void getContactComment_READ(String id) {
		
		showLog("TAG", "getContactComment_READ");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("comment_status", Integer.valueOf(CommonUtilities.COMMENT_READ));
		
		db.update("cgtl_contact_comment", cv_v, "comment_status=3 and ((user_from=? and user_to=?) or (user_from=? and user_to=?))", new String[] { user_id, id, id, user_id });
		
		db.close();	
		
		sendBroadcastMessage("link", "refresh");
	}
	
	
	/**
	 * No userExist check here; the request uses user_id as last loaded.
	 */
	public void getContactComment(String id) {
		
        String request_url = "http://tracker.example/location/get_contact_comment.php?user=" + user_id + "&id=" + id;
       
        new task_getContactComment().execute(request_url);
	}

	
    /**
     * Stores one fetched contact comment, with delete then insert acting as an upsert by
     * comment_id, marks it unread and notifies, unless the app is showing the contact screen for
     * that sender; sound and vibration play in both cases.
     */
    private class task_getContactComment extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			String http_responce = readJson(rjson, "responce");

			if (http_responce.equals("ok")) {
				
				String http_id = readJson(rjson, "id");
				
				String http_user_from = readJson(rjson, "user_from");
				String http_user_to = readJson(rjson, "user_to");
				String http_comment = readJson(rjson, "comment");
				String http_date = readJson(rjson, "date");
				
				String http_user_name = readJson(rjson, "user_name"); 
				
				execute_deleteContactComment(http_id);
				insertContactComment(http_id, http_user_from, http_user_to, http_user_name, http_date, http_comment, CommonUtilities.COMMENT_NOTREAD);
				
				sendBroadcastMessage("link", "refresh");
				
				String n_title = http_user_name;
				String n_message = http_comment;
				
				if (currentScreen.equals("contact")) {
				
					if (!currentUser.equals(http_user_from)) {
						// The notification id is 3,000,000 plus the sender id, so comments from
						// one sender replace each other.
						showNotification(n_title, n_message, "notification", 3000000 + Integer.valueOf(http_user_from), R.drawable.ic_launcher, "contact-comment", "");
					}
				}
				else {
					showNotification(n_title, n_message, "notification", 3000000 + Integer.valueOf(http_user_from), R.drawable.ic_launcher, "contact-comment", "");
				}

				managerOfSound("contact");
				initVibrator(300);
			}
		}
    }
	
	
	/**
	 * Deletes every row but keeps the table itself.
	 */
	public void deleteTable(String table) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(table, null, null);
		db.close();
	}
		
	
	/**
	 * Deletes only the link rows of one user id.
	 */
	public void deleteLinkTable(String id) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("cgtl_contact_links", "user_id=?", new String[] { id });
		db.close();
	}
	
	
	/**
	 * All numeric fields go through Integer.valueOf or Double.valueOf; a non-numeric value throws
	 * into the caller's catch, and the rest of that response is not inserted.
	 */
	public void insertLink(String user_id, String user_phone, String user_name, String location, String location_a, String lat, String lon, String date, String notification, String accuracy, String in_status, String out_status, String idn, String icon) {
		
		showLog("TAG", "insertLink");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("user_id", Integer.valueOf(user_id));	
		cv_v.put("user_phone", user_phone);
		cv_v.put("user_name", user_name);
	    cv_v.put("icon", Integer.valueOf(icon));
		cv_v.put("accuracy", Integer.valueOf(accuracy));
		cv_v.put("location", Integer.valueOf(location));
		cv_v.put("location_a", Integer.valueOf(location_a));
		cv_v.put("location_lat", Double.valueOf(lat));
		cv_v.put("location_lon", Double.valueOf(lon));
		cv_v.put("location_date", date);
		cv_v.put("notification", Integer.valueOf(notification));
		cv_v.put("idn", Integer.valueOf(idn));
		cv_v.put("in_status", Integer.valueOf(in_status));
		cv_v.put("out_status", Integer.valueOf(out_status));
			
		db.insert("cgtl_contact_links", null, cv_v);
		
		db.close();
	}
	
	
	/**
	 * Returns the name of the last matching row, or "" when there is none.
	 */
	public String getPointName(String id) {
		
		String colname = "";
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("cgtl_points", null, "point_id=?", new String[] { id }, null, null, null);
	
		if (cursor.moveToFirst()) {
		
			int colindexName = cursor.getColumnIndex("name");	
				
			do {
			
				colname = cursor.getString(colindexName);
			}
			while (cursor.moveToNext());
		}
	
		cursor.close();
		db.close();
			
		return colname;
	}
	
	
	/**
	 * Replaces the whole links table: rows are deleted once the reply is "ok" and before parsing,
	 * so an "ok" reply without a "links" array leaves the table empty.
	 */
	private class task_getLinks extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			showLog("TAG", rjson);
			
			String http_responce = readJson(rjson, "responce");
			
			if (http_responce.equals("ok")) {
				
				deleteTable("cgtl_contact_links");
				
				int listAmount = 0;
                try{
                	JSONObject jsonObject = new JSONObject(rjson);
                    JSONArray jArray = jsonObject.getJSONArray("links");
                    listAmount = jArray.length();
                }
                catch(Exception e){
                    showLog("Json", "JsonReader: " + e.toString());
                }
				
                if (listAmount > 0) {
                	try {
                	
                		JSONObject jsonObject = new JSONObject(rjson);
                        JSONArray jArray = jsonObject.getJSONArray("links");
                        
                    	for (int i = 0; i < jArray.length(); i++) {

                    		JSONObject json_data = jArray.getJSONObject(i);
                    		String gp_user_id = json_data.getString("user_id");
                    		String gp_user_phone = json_data.getString("user_phone");
                    		String gp_user_name = json_data.getString("user_name");
                    		String gp_location = json_data.getString("location");
                    		String gp_notification = json_data.getString("notification");
                    		String gp_location_a = json_data.getString("location_a");
                    		String gp_location_lat = json_data.getString("lat");
                    		String gp_location_lon = json_data.getString("lon");
                    		String gp_location_date = json_data.getString("date");
                    		String gp_location_in_status = json_data.getString("in");
                    		String gp_location_out_status = json_data.getString("out");
                    		String gp_idn = json_data.getString("idn");
                    		String gp_location_accuracy = json_data.getString("accuracy");
                    		String gp_icon = json_data.getString("icon");
                    		
                    		insertLink(
                    		gp_user_id, 
                    		gp_user_phone, 
                    		gp_user_name, 
                    		gp_location, 
                    		gp_location_a, 
                    		gp_location_lat, 
                    		gp_location_lon, 
                    		gp_location_date, 
                    		gp_notification, 
                    		gp_location_accuracy, 
                    		gp_location_in_status, 
                    		gp_location_out_status, 
                    		gp_idn,
                    		gp_icon);
                    	}
                    }
                    catch(Exception e){
                        showLog("Json", "JsonReader: " + e.toString());
                    }
                }

                sendBroadcastMessage("link", "refresh");
			}
		}
    }
	
	
	/**
	 * Replaces the link rows of the user given by the reply's "id", then broadcasts "request" with
	 * that id.
	 */
	private class task_getLink extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			showLog("TAG", rjson);
			
			String http_responce = readJson(rjson, "responce");
			
			if (http_responce.equals("ok")) {
				
				String http_id = readJson(rjson, "id");
				
				deleteLinkTable(http_id);
				
				int listAmount = 0;
                try{
                    JSONObject jsonObject = new JSONObject(rjson);
                    JSONArray jArray = jsonObject.getJSONArray("links");
                    listAmount = jArray.length();
                }
                catch(Exception e){
                    showLog("Json", "JsonReader: " + e.toString());
                }
				
                if (listAmount > 0) {
                	try {
                	
                		JSONObject jsonObject = new JSONObject(rjson);
                        JSONArray jArray = jsonObject.getJSONArray("links");
                        
                    	for (int i = 0; i < jArray.length(); i++) {

                    		JSONObject json_data = jArray.getJSONObject(i);
                    		String gp_user_id = json_data.getString("user_id");
                    		String gp_user_phone = json_data.getString("user_phone");
                    		String gp_user_name = json_data.getString("user_name");
                    		String gp_location = json_data.getString("location");
                    		String gp_notification = json_data.getString("notification");
                    		String gp_location_a = json_data.getString("location_a");
                    		String gp_location_lat = json_data.getString("lat");
                    		String gp_location_lon = json_data.getString("lon");
                    		String gp_location_date = json_data.getString("date");
                    		String gp_location_in_status = json_data.getString("in");
                    		String gp_location_out_status = json_data.getString("out");
                    		String gp_idn = json_data.getString("idn");
                    		String gp_location_accuracy = json_data.getString("accuracy");
                    		String gp_icon = json_data.getString("icon");
                    		
                    		insertLink(
                    		gp_user_id, 
                    		gp_user_phone, 
                    		gp_user_name, 
                    		gp_location, 
                    		gp_location_a, 
                    		gp_location_lat, 
                    		gp_location_lon, 
                    		gp_location_date, 
                    		gp_notification, 
                    		gp_location_accuracy, 
                    		gp_location_in_status, 
                    		gp_location_out_status, 
                    		gp_idn,
                    		gp_icon);
                    	}
                    }
                    catch(Exception e){
                        showLog("Json", "JsonReader: " + e.toString());
                    }
                }

                sendBroadcastMessage("request", http_id);
			}
		}
    }
	
	
	/**
	 * Numeric columns are parsed with Integer.valueOf, so a non-numeric id, status or user throws
	 * to the caller.
	 */
	public void insertContactComment(String id, String user_from, String user_to, String user_name, String date, String comment, String status) {
		
		showLog("TAG", "insertContactComment");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("comment_id", Integer.valueOf(id));	
		cv_v.put("comment_status", Integer.valueOf(status));
		cv_v.put("user_from", Integer.valueOf(user_from));
		cv_v.put("user_to", Integer.valueOf(user_to));
		cv_v.put("user_name", user_name);
		cv_v.put("comment_date", date);
		cv_v.put("comment", comment);
			
		db.insert("cgtl_contact_comment", null, cv_v);
		
		db.close();
	}
	
	
	/**
	 * Comment fetch for one point, called after each point is stored.
	 */
	public void getPointComment(String id) {
		
		if (userExist()) {
			
        	String request_url = "http://tracker.example/location/get_points_comment.php?id=" + id + "&user=" + user_id;
			
			new task_getPointComment().execute(request_url);
		}
	}
	
	
    /**
     * Each comment is stored by deleting any row with the same comment_id and inserting the new
     * one, so repeated fetches do not duplicate rows.
     */
    private class task_getPointComment extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {

			String http_responce = readJson(rjson, "responce");
			
			if (http_responce.equals("ok")) {
				
				int listAmount = 0;
                
                try{
                    JSONObject jsonObject = new JSONObject(rjson);
                    JSONArray jArray = jsonObject.getJSONArray("comments");
                    listAmount = jArray.length();
                }
                catch(Exception e){
                    showLog("Json", "JsonReader: " + e.toString());
                }
				
                if (listAmount > 0) {
                
                	try {
                		
                		JSONObject jsonObject = new JSONObject(rjson);
                        JSONArray jArray = jsonObject.getJSONArray("comments");
                    	
                         // Extract data.
                         for (int i = 0; i < jArray.length(); i++) {
                        	 
                             JSONObject json_data = jArray.getJSONObject(i);

                             String gp_id = json_data.getString("id");
                             String gp_point_id = json_data.getString("point_id");
                             String gp_user_id = json_data.getString("user_id");
                             String gp_user_phone = json_data.getString("user_phone");
                             String gp_user_name = json_data.getString("user_name");
                             String gp_date = json_data.getString("date");
                             String gp_comment = json_data.getString("comment");
                               
                             execute_deleteComment(gp_id);
                             insertComment(gp_id, gp_point_id, gp_user_id, gp_user_name, gp_date, gp_comment);
                         }                        
                    }
                    catch(Exception e){
                        showLog("Json", "JsonReader: " + e.toString());
                    }
                }
			}
		}
    }
    
    
    /**
     * Same endpoint as getPoints with an id parameter; the reply describes one point at the top
     * level of the JSON.
     */
    public void getPoint(String point_id) {
		
		if (userExist()) {
        	String request_url = "http://tracker.example/location/get_points.php?id=" + point_id + "&user=" + user_id;
			showLog("TAG", request_url);
			new task_getPoint().execute(request_url);
		}
	}
	
	
    /**
     * Inserts or updates a single point and fetches its comments; unlike task_getPoints, it never
     * deletes other points.
     */
    private class task_getPoint extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			String http_responce = readJson(rjson, "responce");
			
			if (http_responce.equals("ok")) {
				
                 String gp_id = readJson(rjson, "id");
                 String gp_user_id = readJson(rjson, "user_id");
                 String gp_lat = readJson(rjson, "lat");
                 String gp_lon = readJson(rjson, "lon");
                 String gp_name = readJson(rjson, "name");
                 String gp_deleted = readJson(rjson, "deleted");
                 String gp_user_phone = readJson(rjson, "user_phone");
                 String gp_user_name = readJson(rjson, "user_name");
                 String gp_date = readJson(rjson, "date");
                 String gp_start_date = readJson(rjson, "start_date");
                 String gp_end_date = readJson(rjson, "end_date");
                 String gp_type = readJson(rjson, "type");
                 
            	 if (pointExist(gp_id)) {
                	 updatePoint(gp_id, gp_name, Integer.valueOf(gp_deleted), gp_lat, gp_lon, gp_user_name, gp_start_date, gp_end_date);
                 }
                 else {
                 	insertPoint(gp_id, gp_user_id, gp_lat, gp_lon, gp_name, Integer.valueOf(gp_deleted), gp_user_phone, gp_user_name, gp_date, gp_start_date, gp_end_date, gp_type);
                 }
                 
                 getPointComment(gp_id);        
			}
		}
    }
	
    
	/**
	 * Updates only name, position, owner name, deleted flag and start and end times; hide and
	 * notification flags stay as they are.
	 */
	public void updatePoint(String point_id, String name, int deleted, String lat, String lon, String user_name, String start_date, String end_date) {
		
		Double lat_d = Double.valueOf(lat);
		Double lon_d = Double.valueOf(lon);

		showLog("TAG", "updatePoint [" + point_id + "]");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("name", name);	
		cv_v.put("lat", lat_d);
		cv_v.put("lon", lon_d);
		cv_v.put("user_name", user_name);
		cv_v.put("point_deleted", deleted);
		cv_v.put("point_start_datetime", start_date);
		cv_v.put("point_end_datetime", end_date);
		
		db.update("cgtl_points", cv_v, "point_id=?", new String[] { point_id });
		
		db.close();	
	}
	
	
	/**
	 * A new point starts visible and not yet entered, with point_datetime set to a fixed
	 * start-of-epoch text.
	 */
	public void insertPoint(String id, String user_id, String lat, String lon, String name, int deleted, String user_phone, String user_name, String point_date, String point_start_date, String point_end_date, String point_type) {
		
		Double lat_d = Double.valueOf(lat);
		Double lon_d = Double.valueOf(lon);

		showLog("TAG", "insertPoint");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("point_id", Integer.valueOf(id));	
		cv_v.put("user_id", Integer.valueOf(user_id));
		cv_v.put("name", name);
		cv_v.put("lat", lat_d);
		cv_v.put("lon", lon_d);
		cv_v.put("point_deleted", deleted);
		cv_v.put("point_hide", 0);
		cv_v.put("point_notification", 0);
		cv_v.put("point_datetime", "1970-01-01 00:00:00");
		cv_v.put("point_create_datetime", point_date);
		cv_v.put("user_name", user_name);
		cv_v.put("user_phone", user_phone);
		cv_v.put("point_type", Integer.valueOf(point_type));
		cv_v.put("point_start_datetime", point_start_date);
		cv_v.put("point_end_datetime", point_end_date);
		
		db.insert("cgtl_points", null, cv_v);
		
		db.close();
	}
	
	
	/**
	 * Also removes the point's comments and history rows, so nothing that references the deleted
	 * point is left behind.
	 */
	public void deletePoint(String point_id) {
		
		showLog("TAG", "deletePoint");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("cgtl_points", "point_id=?", new String[] { point_id });
		db.delete("cgtl_points_comment", "point_id=?", new String[] { point_id });
		db.delete("cgtl_history", "point_id=?", new String[] { point_id });
		db.close();
	}
	
	
	/**
	 * Used before insertContactComment so that storing a comment works as an upsert.
	 */
	public void execute_deleteContactComment(String id) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("cgtl_contact_comment", "comment_id=?", new String[] { id });
		db.close();
	}
	
	
	/**
	 * Used before insertComment for the same upsert pattern on point comments.
	 */
	public void execute_deleteComment(String id) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("cgtl_points_comment", "comment_id=?", new String[] { id });
		db.close();
	}
	
	
	public void insertComment(String id, String point_id, String user_id, String name, String date, String comment) {
		
		showLog("TAG", "insertComment");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv_v = new ContentValues();
		cv_v.put("comment_id", Integer.valueOf(id));	
		cv_v.put("point_id", Integer.valueOf(point_id));
		cv_v.put("user_id", Integer.valueOf(user_id));
		cv_v.put("user_name", name);
		cv_v.put("comment_date", date);
		cv_v.put("comment", comment);
			
		db.insert("cgtl_points_comment", null, cv_v);
		
		db.close();
	}
	
	
	/**
	 * commit writes synchronously on the calling thread; every write is logged at error level
	 * whatever sLog says.
	 */
	public void savePreferences(String i, String v) {
		
		sPref = getSharedPreferences("com_go_to_location", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString(i, v);
		ed.commit();
		
		Log.e("savePreferences", "[" + i + "]" + "[" + v + "]");
	}
	
	
	/**
	 * Sends a broadcast on CommonUtilities.S_BROADCAST_ID with "type" and "message" extras; the
	 * parameters hide the fields of the same names.
	 */
	public void sendBroadcastMessage (String intentType, String intentString) {
		
		Log.e("locationService", "sendBroadcastMessage: [" + intentType + "]" + "[" + intentString + "]");
		
		Intent RootIntent = new Intent(CommonUtilities.S_BROADCAST_ID);  
		RootIntent.putExtra("type", intentType);
		RootIntent.putExtra("message", intentString);    
		sendBroadcast(RootIntent); 
	}
	
	
	/**
	 * Reloads user_id from preferences as a side effect; a missing value, "" or the text "null"
	 * count as no user.
	 */
	public boolean userExist() {
		
		user_id = loadPreferences("id");
		
		if (user_id == null || user_id.equals("null") || user_id.equals("")) return false;
		else return true;
	}
	
	
	/**
	 * Reports the current push id and error to the server; both come from the receiver's fields
	 * and are put into the URL as they are.
	 */
	public void sendGCM() {
		
		if (userExist()) {
        	String request_url = "http://tracker.example/location/gcm.php?id=" + intentId + "&user=" + user_id + "&error=" + intentError;
			new task_sendGCM().execute(request_url);
		}
	}
	
	
    /**
     * The reply is parsed but not acted on.
     */
    private class task_sendGCM extends AsyncTask<String, Void, String>
	{
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				return loadTask(urls[0]);
			} 
			catch (IOException e) {
				return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String rjson) {
			
			String http_responce = readJson(rjson, "responce");
			
			if (http_responce.equals("ok")) {
				
			}
		}
    }
	
	
	/**
	 * getString also turns non-string values into text, e.g. a number 5 becomes "5"; any failure,
	 * including null or non-JSON input, gives "".
	 */
	public String readJson(String rjson, String bTag) {
		
		String responce = "";
		
	    try {
	        JSONObject obj = new JSONObject(rjson);
	        responce = obj.getString(bTag);
	    } 
	    catch (Exception e) {
	    }
	    
	    return responce;
	}
	
	
	/**
	 * The stream is closed in finally even when reading fails; IOExceptions reach the calling
	 * task.
	 */
	private String loadTask(String urlString) throws IOException {
			
		InputStream stream = null;
	    String rjson;

	    try {
	        stream = downloadUrl(urlString);        
	        rjson = convertInputStreamToString(stream);
	   	} 
	    finally {
	        if (stream != null) {
	            stream.close();
	        } 
	    }
	    
	    return rjson;
	}


	/**
	 * A GET with 40 s connect and read timeouts; getInputStream throws an IOException for an HTTP
	 * error status, which the tasks turn into an unparseable result.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    
		conn.setReadTimeout(40000);
		conn.setConnectTimeout(40000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		
	    return conn.getInputStream();
	}
	
	
	/**
	 * Joins the lines without line breaks, which is harmless for JSON; read errors are swallowed,
	 * so whatever text was read so far is returned.
	 */
	public String convertInputStreamToString(InputStream string) {
		
		String responce = "";
		
		try {
			
		    BufferedReader reader = new BufferedReader(new InputStreamReader(string));
		    while(true) {
		    	
		    	String line = reader.readLine();
		        if (line != null) {
		        	responce = responce + line;
		        } else {
		        	break;
		        }
		    }
		    reader.close();
		    
		}
		catch (Exception e) {
		}
		
		return responce;
	}

	
	/**
	 * True when at least one cgtl_points row has this point_id.
	 */
	public boolean pointExist(String point_id) {
		
		boolean point_exist = false;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("cgtl_points", null, "point_id=?", new String[] { point_id }, null, null, null);	
				
		if (cursor.getCount() > 0) point_exist = true;
		else point_exist = false;
						
		cursor.close();
		db.close();
				
		return point_exist;
	}
	
	
	/**
	 * Reports whether the Wi-Fi network is connected right now.
	 */
	public boolean checkWiFi() {
		
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
		return mWifi.isConnected();
	}
	
	
	/**
	 * Despite its name, reports whether the network location provider is enabled.
	 */
	public boolean checkCell() {
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		return isNetworkEnabled;
	}
    
	
	public void toastMessage(String message) {
	  	
	  	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	
    /**
     * Returns seconds between a "yyyy-MM-dd HH:mm" time and now: direction 0 gives date minus now,
     * 1 gives now minus date, and any other value gives 0. Example: direction 0 with a time one
     * hour ahead gives about 3600. An empty or "null" date uses the current minute, so direction 0
     * then gives 0 to -59.
     */
    public long dTime(String date, int direction) {
  	  
    	long dTime1 = 0;
  	  
    	Calendar c = Calendar.getInstance();

    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
    	String formattedDate = formatter.format(c.getTime());  
    	    	
    	if (date == null || date.equals("null") || date.equals("")) date = formattedDate;
    	  
    	Date d = null;
    	
		try {
			d = formatter.parse(date);
		}
		catch (ParseException e) {
		}
		
		long t1 = d.getTime()/1000;  
    	long t2 = System.currentTimeMillis()/1000;  
    	  
    	if (direction == 0) {
    		dTime1 = t1 - t2;  
    	}
    	
    	if (direction == 1) {
    		dTime1 = t2 - t1;  
    	}
    	
    	return dTime1;
	}
    
	
	/**
	 * Thin wrapper, so it is also silent while sLog is false.
	 */
	public void initLog(String tag, String str) {
		
		showLog(tag, str);
	}
	
	
	public void showLog(String tag, String message) {
		
		if (sLog) {
			Log.e(tag, message);
		}
	}
	
	
	/**
	 * Returns the first result of Location.distanceBetween, the distance in metres between the two
	 * points on the WGS84 ellipsoid.
	 */
	public float getDistance(Double latitudeFrom, Double longitudeFrom, Double latitudeTo, Double longitudeTo) {

		float [] dist = new float[1];
		Location.distanceBetween(latitudeFrom, longitudeFrom, latitudeTo, longitudeTo, dist);
		
	    return dist[0];
	}
	
	
	/**
	 * Asks for high accuracy with a 6 * 60 * 1000 = 360,000 ms interval and accepts fixes as often
	 * as every 60,000 ms; connect returns at once, and updates are requested in onConnected.
	 */
	public void startListener() {
		
		mLocationClient = new LocationClient(this, this, this);
		
		mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                
        mLocationRequest.setInterval(6 * 60 * 1000);
        mLocationRequest.setFastestInterval(1 * 60 * 1000);
        
        mLocationClient.connect();
	}
	
	
	/**
	 * Updates are removed only while connected, since removal needs a connected client; disconnect
	 * is called in both cases.
	 */
	public void stopListener() {
		
		if (mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
		
		mLocationClient.disconnect();
	}
	
	
	public void rebootLocationListener() {
		
        // Stops the old client and builds a new one with the same request settings.
        stopListener();
        startListener();	
	}
}
