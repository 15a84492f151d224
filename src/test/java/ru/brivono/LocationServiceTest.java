/*
 * Drives locationService against the server set up by serve, signed in as user 1, through the
 * Phone helpers: push delivers c2dm messages, fix gives a location, and settle waits for requests
 * to land. Each test starts once the first synchronization has stored the server's four points and
 * one point comment. It then checks the tables, preferences, notifications, broadcasts and server
 * requests that follow.
 */
package ru.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class LocationServiceTest extends Phone {

	locationService service;

	@Before
	public void startTheService() throws Exception {
		serve();
		signIn("1");
		service = startService();
		// Waiting here keeps each test from racing the first synchronization.
		settle(() -> value("select count(*) from cgtl_points").equals("4") && value("select count(*) from cgtl_points_comment").equals("1"));
	}

	@Test
	public void pointSyncStoresUpdatesAndDropsPoints() throws Exception {
		assertEquals("10,11,13,14", value("select group_concat(point_id) from (select point_id from cgtl_points order by point_id)"));
		assertEquals("Open till six", value("select comment from cgtl_points_comment where point_id=10"));
		assertTrue(broadcast("points", "refresh") && broadcast("map", "refresh"));

		// Point 99 exists only locally, with a history row that must go away with it.
		insert("cgtl_points", "point_id", 99, "user_id", 2, "name", "Old");
		insert("cgtl_history", "point_id", 99, "name", "Old");
		server.data.getJSONArray("points").getJSONObject(0).put("name", "New office");
		// Dropping the fourth server entry makes point 13 disappear locally, as the next check
		// shows.
		server.data.getJSONArray("points").remove(3);
		service.makeSynchronization();
		settle(() -> value("select count(*) from cgtl_points").equals("3"));

		assertEquals("10,11,14", value("select group_concat(point_id) from (select point_id from cgtl_points order by point_id)"));
		assertEquals("New office", value("select name from cgtl_points where point_id=10"));
		assertEquals("0", value("select count(*) from cgtl_history"));

		// A non-numeric deleted value changes no points, but a refresh is still broadcast.
		server.data.getJSONArray("points").getJSONObject(0).put("deleted", "x");
		// Cleared so that the refresh found next comes from this synchronization.
		shadowOf(app).clearBroadcastIntents();
		service.makeSynchronization();
		settle(() -> broadcast("points", "refresh"));
		assertEquals("10,11,14", value("select group_concat(point_id) from (select point_id from cgtl_points order by point_id)"));
	}

	@Test
	public void fixIsStoredAndSentAndDroppedOnlyWhenAcknowledged() throws Exception {
		// User 9 is unknown to the server, so sending fails with an error broadcast and the fix
		// stays stored; its accuracy is broadcast as 12.0.
		signIn("9");
		fix(55.0, 37.0);
		settle(() -> broadcast("exception", "error"));
		assertEquals("1", value("select count(*) from cgtl_coordinates"));
		assertTrue(broadcast("accuracy", "12.0"));

		signIn("1");
		fix(55.1, 37.1);
		// Signed in as user 1 again, the stored rows are sent, and the table empties only once the
		// server acknowledges them; the latest fix ends up third in the server's list.
		settle(() -> value("select count(*) from cgtl_coordinates").equals("0"));
		assertEquals(3, server.data.getJSONArray("coordinates").length());
		assertEquals(55.1, server.data.getJSONArray("coordinates").getJSONObject(2).getDouble("lat"), 1e-9);
	}

	@Test
	public void fixNearAnotherUsersPointAlertsOnceAndFarAwayMarksItOut() throws Exception {
		// Hiding point 13 keeps it out of the alerts, leaving only point 10.
		db().execSQL("update cgtl_points set point_hide=1 where point_id=13");
		fix(55.7558, 37.6173);

		assertEquals("10", value("select group_concat(point_id) from cgtl_history"));
		assertEquals("1", value("select point_notification from cgtl_points where point_id=10"));
		assertEquals(1, notifications().size());
		// The notification id is the point id, 10.
		assertEquals("You are near Office", shadowOf(notification(10)).getContentText());
		settle(() -> server.requests.contains("notification_log.php?user=1&id=10"));

		// A second fix close by adds no history row, because point_notification is already 1.
		fix(55.7559, 37.6174);
		assertEquals("1", value("select count(*) from cgtl_history"));

		// Moving far away resets point_notification to 0, so the next approach alerts again.
		fix(56.0, 37.6);
		assertEquals("0", value("select point_notification from cgtl_points where point_id=10"));
	}

	@Test
	public void ownersPointsAlertOnlyWhenShown() throws Exception {
		// With show_user_points set to "1", points 13 and 14 alert as well as 10.
		service.savePreferences("show_user_points", "1");
		fix(55.7555, 37.6165);
		assertEquals("10,13,14", value("select group_concat(point_id) from (select point_id from cgtl_history order by point_id)"));
	}

	@Test
	public void registrationIsSavedAndSentAndErrorsAreSaved() throws Exception {
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG1"));
		assertEquals("registered", preference("com_go_to_location_gcm_type"));
		assertEquals("REG1", preference("com_go_to_location_gcm_id"));
		// A registration is sent with an empty error; an error is sent with an empty id and clears
		// the saved id.
		settle(() -> server.requests.contains("gcm.php?id=REG1&user=1&error="));

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("error", preference("com_go_to_location_gcm_type"));
		assertEquals("", preference("com_go_to_location_gcm_id"));
		settle(() -> server.requests.contains("gcm.php?id=&user=1&error=SERVICE_NOT_AVAILABLE"));

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "ru.brivono"));
		assertEquals("unregistered", preference("com_go_to_location_gcm_type"));
	}

	@Test
	public void requestLinkAndNearPushesLoadTheLinks() throws Exception {
		push("request", "2");
		settle(() -> broadcast("request", "2"));
		// The request push loads that one link with its location, accuracy, in_status, idn and
		// icon.
		assertEquals("Boris|1|55.76|15|10|12|2", value("select user_name || '|' || location_a || '|' || location_lat || '|' || accuracy || '|' || in_status || '|' || idn || '|' || icon from cgtl_contact_links"));

		push("link", "");
		settle(() -> value("select count(*) from cgtl_contact_links").equals("2"));
		// A link without a known location is stored with location_a 0 and latitude 0.
		assertEquals("0|0.0", value("select location_a || '|' || location_lat from cgtl_contact_links where user_id=4"));

		push("near", "{\"id\":\"4\",\"name\":\"Gleb\",\"distance\":\"300\"}");
		// Near notifications use 1000000 plus the contact id, here 1000004.
		assertEquals("Gleb is near you", shadowOf(notification(1000004)).getContentTitle());
	}

	@Test
	public void contactCommentIsStoredUnreadAndNotifiedUnlessItsConversationIsOpen() throws Exception {
		push("contact-comment", "5");
		settle(() -> value("select count(*) from cgtl_contact_comment").equals("1"));
		// An incoming comment is stored with status 2 and notified under 3000000 plus the sender
		// id.
		assertEquals("Boris|Hi Anna|2", value("select user_name || '|' || comment || '|' || comment_status from cgtl_contact_comment"));
		assertEquals("Hi Anna", shadowOf(notification(3000002)).getContentText());

		((android.app.NotificationManager) app.getSystemService("notification")).cancelAll();
		// This screen broadcast marks the conversation with contact 2 as open, so its next comment
		// is stored without a notification.
		app.sendBroadcast(new Intent(CommonUtilities.BROADCAST_ID).putExtra("type", "screen").putExtra("message", "contact").putExtra("id", "2"));
		server.data.getJSONArray("messages").put(new JSONObject("{\"id\":7,\"from\":2,\"to\":1,\"date\":\"2026-12-18 09:10:00\",\"comment\":\"Still there?\"}"));
		push("contact-comment", "7");
		settle(() -> value("select count(*) from cgtl_contact_comment").equals("2"));
		assertEquals(0, notifications().size());

		push("contact-comment", "6");
		// Comment 6 adds no row.
		assertEquals("2", value("select count(*) from cgtl_contact_comment"));
	}

	@Test
	public void deliveredAndReadPushesMarkSentMessages() {
		insert("cgtl_contact_comment", "comment_id", 8, "comment_status", 1, "user_from", 1, "user_to", 2, "comment", "Hello");
		insert("cgtl_contact_comment", "comment_id", 9, "comment_status", 2, "user_from", 2, "user_to", 1, "comment", "Unread");
		// The delivered push carries the comment id.
		push("contact-comment-get", "8");
		assertEquals(CommonUtilities.COMMENT_DELIVERED, value("select comment_status from cgtl_contact_comment where comment_id=8"));
		// The read push carries the reader's id: messages sent to user 2 become read, while the
		// incoming comment 9 stays unread.
		push("contact-comment-read", "2");
		assertEquals(CommonUtilities.COMMENT_READ, value("select comment_status from cgtl_contact_comment where comment_id=8"));
		assertEquals(CommonUtilities.COMMENT_NOTREAD, value("select comment_status from cgtl_contact_comment where comment_id=9"));
	}

	@Test
	public void pointPushFetchesThatPoint() throws Exception {
		server.data.getJSONArray("points").put(new JSONObject("{\"id\":15,\"owner\":2,\"name\":\"Cafe\",\"lat\":55.7,\"lon\":37.5,\"type\":0,\"deleted\":0,\"date\":\"2026-12-18 08:00:00\",\"start_date\":\"\",\"end_date\":\"\"}"));
		push("point", "15");
		settle(() -> value("select count(*) from cgtl_points where point_id=15").equals("1"));
		// Owner id 2 is stored as that owner's name, and the new point starts shown, with
		// point_hide 0.
		assertEquals("Cafe|Boris|0", value("select name || '|' || user_name || '|' || point_hide from cgtl_points where point_id=15"));
	}

	@Test
	public void whereAreaAndSystemPushesNotifyAndForward() throws Exception {
		push("where", "{\"id\":\"2\",\"name\":\"Boris\",\"type\":\"\"}");
		push("area", "{\"id\":\"2\",\"name\":\"Boris\",\"point\":\"10\",\"distance\":\"40\"}");
		assertEquals(2, notifications().size());
		// Where and area notifications use 2000000 and 4000000 plus the contact id.
		assertEquals("Entered the area Office", shadowOf(notification(4000002)).getContentText());
		assertEquals("asks where you are", shadowOf(notification(2000002)).getContentText());
		push("area-out", "{\"id\":\"2\",\"name\":\"Boris\",\"point\":\"10\",\"distance\":\"900\"}");
		// area-out reuses the area notification id, so it replaces the earlier text.
		assertEquals("Left the area Office", shadowOf(notification(4000002)).getContentText());

		push("consume", "item");
		assertTrue(broadcast("consume", "item"));
		push("system", "gcm");
		assertTrue(broadcast("system", "gcm"));
		// The system gcm push also sends the registration again, with an empty id since none was
		// saved in this test.
		settle(() -> server.requests.contains("gcm.php?id=&user=1&error="));
	}
}
