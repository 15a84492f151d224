/*
 * Base for the Robolectric tests, holding the application, a TrackerServer started by serve() and
 * helpers that drive and inspect the phone. The helpers write the sign-in preferences and seed and
 * query the app's SQLite database through DbHelper. They send the battery level, GPS fixes and
 * c2dm pushes, and read back the broadcasts, receivers and notifications. Because start() sets the
 * JVM's proxy properties, stopServer clears them after every test.
 */
package ru.brivono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import tracker.TrackerServer;

/**
 * Plays the phone for the tests and the start: the signed-in user, the battery, location fixes,
 * c2dm pushes, and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected TrackerServer server;

	/** The server stand-in on the tests' data, tracker.json. */
	protected void serve() throws Exception {
		server = TrackerServer.load(getClass().getResource("/tracker.json").getPath());
		server.start();
	}

	@After
	public void stopServer() {
		// Tests that never call serve() leave server null.
		if (server != null) server.stop();
	}

	protected void signIn(String id) {
		// commit() writes synchronously, so an activity or service built afterwards reads this id
		// from the same "com_go_to_location" file that preference() reads.
		app.getSharedPreferences("com_go_to_location", 0).edit().putString("id", id).putString("time", "0").commit();
	}

	protected String preference(String name) {
		return app.getSharedPreferences("com_go_to_location", 0).getString(name, "");
	}

	protected locationService startService() {
		// The sticky battery broadcast at 50 of 100 is sent before the service is created. Any
		// registration for battery changes made while the service is created therefore receives it
		// at once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		return Robolectric.buildService(locationService.class).create().get();
	}

	/** Runs the main looper until done holds, while AsyncTasks answer on their threads. */
	protected void settle(BooleanSupplier done) throws InterruptedException {
		// Gives up after 500 rounds of idle plus 20 ms, a little over 10 seconds in all.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checks after idling, so results that background threads posted to the main looper
			// have already run.
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("not settled");
	}

	/** Delivers a c2dm broadcast to googleBroadcastReceiver and runs googleIntentService as the phone would. */
	protected void deliver(Intent c2dm) {
		app.sendOrderedBroadcast(c2dm, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records started services, so this loop drains them all and runs only
		// the googleIntentService intents by hand. The final idle then runs whatever the service
		// posted.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (started.getComponent() != null && started.getComponent().getClassName().equals(googleIntentService.class.getName())) {
				Robolectric.buildIntentService(googleIntentService.class, started).create().handleIntent();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void push(String type, String message) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("message", message));
	}

	protected void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// simulateLocation reaches every GPS listener on the LocationManager, the LocationClient
		// listener included. The idle runs the callbacks posted to the main looper.
		location.setAccuracy(12);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected boolean broadcast(String type, String message) {
		// Searches every broadcast sent so far, not only the latest.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (CommonUtilities.S_BROADCAST_ID.equals(intent.getAction()) && type.equals(intent.getStringExtra("type")) && message.equals(intent.getStringExtra("message"))) return true;
		}
		return false;
	}

	/** The permission that a sender must hold to reach the receiver registered for action. */
	protected String permissionOf(String action) {
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.intentFilter.hasAction(action)) return receiver.broadcastPermission;
		}
		throw new AssertionError("no receiver for " + action);
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	protected SQLiteDatabase db() {
		// Opens a new helper on each call, so insert and value each work on a fresh database
		// handle.
		return new DbHelper(app).getWritableDatabase();
	}

	protected void insert(String table, Object... pairs) {
		ContentValues values = new ContentValues();
		// Arguments alternate column and value. Each value is stored as its String.valueOf text,
		// for example 55.76 as "55.76", and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		db().insert(table, null, values);
	}

	protected String value(String sql, String... args) {
		// Returns the first column of the first row as text, and throws when the query yields no
		// row.
		return DatabaseUtils.stringForQuery(db(), sql, args);
	}
}
