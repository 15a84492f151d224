/*
 * Follows locationService from a boot broadcast through create and destroy. On create it records
 * "create", has eight cgtl_ tables, asks for c2dm registration and registers a receiver on
 * BROADCAST_ID that requires C2D_MESSAGE. On destroy it records "destroy", marks the registration
 * unregistered, asks to unregister and removes that receiver.
 */
package ru.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class BootTest extends Phone {

	@Test
	public void bootStartsTheServiceWhichCreatesAndDestroysCleanly() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(locationService.class.getName(), started.getComponent().getClassName());

		ServiceController<locationService> service = Robolectric.buildService(locationService.class, started).create();
		assertEquals("create", preference("service"));
		assertEquals("8", value("select count(*) from sqlite_master where type='table' and name like 'cgtl_%'"));
		// Each getNextStartedService call takes the next queued start, so the registration request
		// comes after the service's own start.
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(CommonUtilities.BROADCAST_ID)));
		assertEquals(Manifest.permission.C2D_MESSAGE, permissionOf(CommonUtilities.BROADCAST_ID));

		service.destroy();
		assertEquals("destroy", preference("service"));
		assertEquals("unregistered", preference("com_go_to_location_gcm_type"));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		assertTrue(!shadowOf(app).hasReceiverForIntent(new Intent(CommonUtilities.BROADCAST_ID)));
	}
}
