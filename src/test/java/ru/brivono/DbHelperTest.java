/*
 * Checks DbHelper's schema at version 10, for a new database and after an upgrade from version 9.
 */
package ru.brivono;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class DbHelperTest extends Phone {

	@Test
	public void newDatabaseHasTheVersion10Tables() {
		SQLiteDatabase db = db();
		assertEquals(10, db.getVersion());
		assertEquals("8", value("select count(*) from sqlite_master where type='table' and name in ('cgtl_contacts', 'cgtl_coordinates', 'cgtl_points', 'cgtl_points_comment', 'cgtl_history', 'cgtl_contact_links', 'cgtl_contact_comment', 'cgtl_point_area_link')"));
		// The tables are empty, so these counts pass only if the named columns exist.
		assertEquals("0", value("select count(*) from cgtl_contact_links where idn + icon + in_status + out_status + accuracy > 0"));
		assertEquals("0", value("select count(*) from cgtl_coordinates where battery + speed + accuracy > 0"));
	}

	@Test
	public void upgradeFrom9KeepsOtherRowsAndRecreatesCoordinates() {
		// Builds a version 9 file by hand with tables and rows, so that opening it through db()
		// runs the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DbHelper.DBNAME), null);
		new DbHelper(app).onCreate(old);
		old.execSQL("insert into cgtl_contacts (name, phone) values ('Anna', '79001112233')");
		old.execSQL("insert into cgtl_coordinates (coordinate_lat) values (55.7)");
		old.setVersion(9);
		old.close();

		assertEquals(10, db().getVersion());
		assertEquals("Anna", value("select name from cgtl_contacts"));
		// The upgrade keeps contacts but leaves cgtl_coordinates empty.
		assertEquals("0", value("select count(*) from cgtl_coordinates"));
	}
}
