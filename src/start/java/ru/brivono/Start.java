/*
 * Uses the Phone base class helpers and prints what it finds instead of asserting anything. Steps
 * follow a fixed order: the service is created before any push or location fix is delivered. After
 * asynchronous work, settle is handed conditions on broadcasts and table counts, and the main
 * looper is idled.
 */
package ru.brivono;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import tracker.TrackerServer;

/**
 * The start (mvn -B test -Dtest=Start): plays the phone around the app and nothing more. It runs
 * the server stand-in on stubs/server/tracker/data.json, signs in as Anna (id 1), boots the
 * service, delivers a push registration and a "link" push, gives one location fix, opens the main
 * screen, prints the rows of each list and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Phone {

	@Test
	public void start() throws Exception {
		server = TrackerServer.load("stubs/server/tracker/data.json");
		server.start();
		signIn("1");

		// The broadcast is sticky, so a level of 80 out of 100 is there for any later query of
		// battery state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot broadcast only queues a start; building the service from that queued intent
		// runs its create.
		Robolectric.buildService(locationService.class, shadowOf(app).getNextStartedService()).create();
		settle(() -> broadcast("points", "refresh"));

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "start-registration"));
		push("link", "");
		fix(55.7518, 37.6179);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the links are refreshed and the stored fix has been sent, which leaves
		// cgtl_coordinates empty.
		settle(() -> broadcast("link", "refresh") && value("select count(*) from cgtl_coordinates").equals("0"));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		// The links button comes last so that the screenshot and the focused marker below show the
		// links list.
		for (int button : new int[] { R.id.b_phone_book, R.id.b_points, R.id.b_history, R.id.b_contacts }) {
			activity.findViewById(button).performClick();
			System.out.println("== " + ((TextView) activity.findViewById(button)).getText());
			ListView list = (ListView) activity.findViewById(R.id.list);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("   " + texts(list.getAdapter().getView(i, null, list)));
			}
		}
		activity.adapterLinkFocus("2");

		View screen = activity.getWindow().getDecorView();
		// The decor view has no real window here, so it is measured and laid out at 480 by 800
		// before drawing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/start.png");
	}

	static String texts(View view) {
		// Walks depth-first, and each visible TextView adds its text and a space. A hidden group's
		// TextViews still count, since only TextView visibility is checked.
		if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
		String texts = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
