/*
 * Drives MainActivity under Robolectric against a local database seeded in open() and a
 * TrackerServer loaded from tracker.json. The tests cover the contact links, a conversation, map
 * markers, the phone book, the user's own points and the history. Each test reaches list rows
 * through the adapter of R.id.list, clicks their views and confirms the latest AlertDialog with
 * yes(). Where a change goes through an HTTP request, the test waits with settle. Where the change
 * is local, it checks the database and the views at once. open() starts the server, signs in and
 * seeds the rows before it builds the activity, so the activity is created over that state.
 */
package ru.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Phone {

	MainActivity activity;

	@Before
	public void open() throws Exception {
		serve();
		signIn("1");
		// Boris's location is dated the current minute, so the fix is fresh when the list is
		// drawn.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		// Boris is linked with location and notification on, which the edit dialog's two checked
		// boxes reflect. His accuracy of 15 is what the map's info window later shows in
		// R.id.date.
		insert("cgtl_contact_links", "user_id", 2, "user_phone", "79001110002", "user_name", "Boris", "location", 1, "location_a", 1, "location_lat", 55.76, "location_lon", 37.62,
				"location_date", now, "notification", 1, "accuracy", 15, "in_status", 10, "out_status", 0, "idn", 12, "icon", 2);
		// Gleb shares nothing and has an empty date, so his row hides text3 and image1.
		insert("cgtl_contact_links", "user_id", 4, "user_phone", "79001110004", "user_name", "Gleb", "location", 0, "location_a", 0, "location_lat", 0, "location_lon", 0,
				"location_date", "", "notification", 0, "accuracy", 0, "in_status", 0, "out_status", 0, "idn", 14, "icon", 9);
		// Office belongs to Boris (user 2) and Home to the signed-in user 1. The points screen
		// therefore lists only Home, while the map shows both points.
		insert("cgtl_points", "point_id", 10, "user_id", 2, "name", "Office", "lat", 55.7558, "lon", 37.6173, "user_name", "Boris", "point_deleted", 0, "point_hide", 0, "point_type", 1);
		insert("cgtl_points", "point_id", 11, "user_id", 1, "name", "Home", "lat", 55.756, "lon", 37.618, "user_name", "Anna", "point_deleted", 0, "point_hide", 0, "point_type", 0);
		// This area link is what puts "In the area: Office" on Boris's row.
		insert("cgtl_point_area_link", "user_id", 2, "point_id", 10);
		insert("cgtl_history", "point_id", 10, "name", "Office", "user_name", "Boris");
		insert("cgtl_contacts", "name", "Masha", "phone", "79005550000");
		// The message from Boris to user 1 has status 2, which shows as the not-read icon on his
		// row. Opening the conversation turns it into COMMENT_READ.
		insert("cgtl_contact_comment", "comment_id", 5, "comment_status", 2, "user_from", 2, "user_to", 1, "user_name", "Boris", "comment", "Hi Anna");
		// setup() takes the activity through create, start and resume, so its lists and map are
		// filled before any test runs.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Asks the adapter for a view with nothing to reuse, so the view reflects the adapter's data
	 * at the time of the call. Clicks on it reach the listeners the adapter set.
	 */
	View row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	int rows() {
		return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the drawable resource id that the image was created from, so tests can compare it with
	 * R.drawable constants.
	 */
	int image(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Gives the last AlertDialog shown anywhere. If an action opens no dialog, this returns an
	 * older one.
	 */
	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * After the click, idling the main looper runs whatever the dialog's handler posted.
	 */
	void yes() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contactsListShowsTheLinksAndEditsOne() throws Exception {
		View boris = row(0);
		assertEquals("Boris (1)", text(boris, R.id.text1));
		assertEquals("In the area: Office", text(boris, R.id.text3));
		assertEquals(R.drawable.gt_signal_04, image(boris, R.id.image4));
		assertEquals(R.drawable.gt_notread_comment, image(boris, R.id.image2));
		assertEquals(View.VISIBLE, boris.findViewById(R.id.image1).getVisibility());
		View gleb = row(1);
		assertEquals("Gleb", text(gleb, R.id.text1));
		assertEquals(View.INVISIBLE, gleb.findViewById(R.id.text3).getVisibility());
		assertEquals(View.INVISIBLE, gleb.findViewById(R.id.image1).getVisibility());

		// Tapping the name opens the link's edit dialog, which shows the phone with a leading "+".
		boris.findViewById(R.id.text1).performClick();
		assertEquals("+79001110002", ((TextView) dialog().findViewById(R.id.tv_phone)).getText().toString());
		CheckBox location = (CheckBox) dialog().findViewById(R.id.cb_location);
		assertTrue(location.isChecked() && ((CheckBox) dialog().findViewById(R.id.cb_notification)).isChecked());
		location.setChecked(false);
		// Unchecking location and confirming sends edit_link.php with location=0 and
		// notification=1. settle waits because the request answers off the main thread before the
		// row changes.
		yes();
		settle(() -> value("select location from cgtl_contact_links where user_id=2").equals("0"));
		assertTrue(server.requests.contains("edit_link.php?user=1&id=2&location=0&notification=1"));

		// Vera goes straight into the database, so the list still has two rows until the refresh
		// broadcast below makes it reload.
		insert("cgtl_contact_links", "user_id", 3, "user_name", "Vera", "location_a", 0, "accuracy", 0, "in_status", 0, "idn", 13, "icon", 0);
		// The receiver for S_BROADCAST_ID is registered with the C2D_MESSAGE permission, and the
		// broadcast is sent through the app context.
		assertEquals(Manifest.permission.C2D_MESSAGE, permissionOf(CommonUtilities.S_BROADCAST_ID));
		app.sendBroadcast(new Intent(CommonUtilities.S_BROADCAST_ID).putExtra("type", "link").putExtra("message", "refresh"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rows());
	}

	@Test
	public void conversationOpensSendsAndDeletesMessages() throws Exception {
		// Tapping the comment icon opens the conversation with Boris. This titles the screen with
		// his name, marks message 5 read and broadcasts screen/contact/2.
		row(0).findViewById(R.id.image2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Boris", activity.getTitle().toString());
		assertEquals(CommonUtilities.COMMENT_READ, value("select comment_status from cgtl_contact_comment where comment_id=5"));
		Intent screen = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("screen|contact|2", screen.getStringExtra("type") + "|" + screen.getStringExtra("message") + "|" + screen.getStringExtra("id"));
		assertEquals("Hi Anna", text(row(0), R.id.text3));

		// With an empty text, sending only shows a toast.
		activity.findViewById(R.id.b_send).performClick();
		assertEquals("Write a message first", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.et_comment)).setText("Hello Boris & co");
		activity.findViewById(R.id.b_send).performClick();
		settle(() -> rows() == 2);
		assertEquals("7|1|Hello Boris & co", value("select comment_id || '|' || comment_status || '|' || comment from cgtl_contact_comment where user_from=1"));
		assertEquals("Sent", text(row(1), R.id.text4));
		assertEquals(R.drawable.comment_blue, shadowOf(row(1).findViewById(R.id.rl_in).getBackground()).getCreatedFromResId());
		assertEquals("Hello Boris & co", server.data.getJSONArray("messages").getJSONObject(2).getString("comment"));

		// Deleting a message is checked with no settle: the row and the database change as soon as
		// the dialog is confirmed.
		row(0).findViewById(R.id.image1).performClick();
		yes();
		assertEquals(1, rows());
		assertEquals("0", value("select count(*) from cgtl_contact_comment where comment_id=5"));

		// Going back broadcasts a screen message with an empty text and shows the contact list
		// again.
		activity.onBackPressed();
		screen = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("screen|", screen.getStringExtra("type") + "|" + screen.getStringExtra("message"));
		assertEquals("Boris", text(row(0), R.id.text1));
	}

	@Test
	public void mapShowsMarkersAndTheirInfoWindows() {
		// The map view's first child holds one clickable label per marker, in the order the
		// markers were added.
		ViewGroup map = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.map).getView();
		ViewGroup markers = (ViewGroup) map.getChildAt(0);
		assertEquals("Office|Home|Boris", ((TextView) markers.getChildAt(0)).getText() + "|" + ((TextView) markers.getChildAt(1)).getText() + "|" + ((TextView) markers.getChildAt(2)).getText());
		assertEquals(3, markers.getChildCount());

		// Tapping Boris's location icon moves the camera to his latitude and opens his info
		// window, whose date field shows his accuracy of 15.
		row(0).findViewById(R.id.image1).performClick();
		assertEquals(55.76, activity.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals("Boris", text(map, R.id.title));
		assertEquals("15", text(map, R.id.date));

		// Tapping the Office label opens the point's window, with the owner's name as the comment
		// title.
		markers.getChildAt(0).performClick();
		assertEquals("Office|Boris|1", text(map, R.id.title) + "|" + text(map, R.id.tv_point_comment_title) + "|" + text(map, R.id.date));
	}

	@Test
	public void phoneBookDeletesAContact() {
		activity.findViewById(R.id.b_phone_book).performClick();
		assertEquals("Masha", text(row(0), R.id.text1));
		row(0).findViewById(R.id.image1).performClick();
		assertEquals("Delete Masha?", shadowOf(dialog()).getMessage().toString());
		yes();
		assertEquals(0, rows());
		assertEquals("0", value("select count(*) from cgtl_contacts"));
	}

	@Test
	public void pointsListDeletesRestoresAndRenamesOwnPoints() throws Exception {
		activity.findViewById(R.id.b_points).performClick();
		assertEquals(1, rows());
		// Deleting and restoring each go to the server, so the test waits for point_deleted to
		// change. The icon then switches to the restore drawable and back.
		row(0).findViewById(R.id.image1).performClick();
		yes();
		settle(() -> value("select point_deleted from cgtl_points where point_id=11").equals("1"));
		assertEquals(R.drawable.gt_restore, image(row(0), R.id.image1));

		row(0).findViewById(R.id.image1).performClick();
		yes();
		settle(() -> value("select point_deleted from cgtl_points where point_id=11").equals("0"));
		assertEquals(0, server.data.getJSONArray("points").getJSONObject(1).getInt("deleted"));

		row(0).findViewById(R.id.image2).performClick();
		EditText name = (EditText) shadowOf(dialog()).getView();
		assertEquals("Home", name.getText().toString());
		// An empty name is refused with a toast before any request is made.
		name.setText("");
		yes();
		assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());

		row(0).findViewById(R.id.image2).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("Dacha");
		yes();
		settle(() -> value("select name from cgtl_points where point_id=11").equals("Dacha"));
		assertEquals("Dacha", text(row(0), R.id.text2));
		assertTrue(server.requests.contains("edit_point.php?user=1&id=11&name=Dacha"));
	}

	@Test
	public void historySwitchesNotificationsAndDeletes() {
		activity.findViewById(R.id.b_history).performClick();
		assertEquals("Office", text(row(0), R.id.text1));
		// Switching notifications changes point_hide as soon as the dialog is confirmed, and the
		// icon follows it.
		row(0).findViewById(R.id.image2).performClick();
		yes();
		assertEquals("1", value("select point_hide from cgtl_points where point_id=10"));
		assertEquals(R.drawable.gt_notification_off, image(row(0), R.id.image2));
		row(0).findViewById(R.id.image2).performClick();
		yes();
		assertEquals("0", value("select point_hide from cgtl_points where point_id=10"));

		row(0).findViewById(R.id.image1).performClick();
		yes();
		assertEquals(0, rows());
	}
}
