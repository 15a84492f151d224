/*
 * Creates and migrates the app's local SQLite database of contacts, location fixes, points,
 * comments, history and links. On a fresh install onCreate builds all eight tables in the
 * version-10 layout. For an existing older file the framework calls onUpgrade, which runs the
 * chain of step methods from the stored version up to 10. Each step drops and recreates whole
 * tables, so rows in any table it touches are lost, while tables no step touches keep their data.
 * The version constant must agree with the column lists in onCreate and in the last step that
 * rebuilds each table.
 */
package ru.brivono;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Класс для работы с локальной базой данных
 */
public class DbHelper extends SQLiteOpenHelper {

	// Версия базы данных
	// При изменении прописываем миграции, метод onUpgrade
	public static final int DBVERSION = 10;
	// Название базы данных
	public static final String DBNAME = "goto_location";

	/**
	 * A null cursor factory gives standard cursors. The file is opened, and onCreate or onUpgrade
	 * run, only when a readable or writable database is first requested, not here.
	 */
	public DbHelper(Context context) {
		// Конструктор суперкласса
		super(context, DBNAME, null, DBVERSION);
		Log.e("DbHelper", "DbHelper");
	}

	/**
	 * Runs only when the database file does not yet exist; the framework then stores version 10,
	 * so a fresh install never passes through onUpgrade. It runs inside the helper's transaction,
	 * so one failing statement leaves no partial tables.
	 */
	@Override
	// создаем все таблицы
	public void onCreate(SQLiteDatabase db) {
		Log.e("DbHelper", "onCreate");
		db.execSQL("create table cgtl_contacts ("
				+ "id integer primary key autoincrement,"
				+ "name text," 
				+ "phone text"
				+ ");");
		
		// Holds one row per stored location fix with its time, position, accuracy, battery and
		// speed; _9_10 recreates the same layout.
		db.execSQL("create table cgtl_coordinates ("
				+ "id integer primary key autoincrement,"
				+ "coordinate_datetime datetime," 
				+ "coordinate_lat double,"
				+ "coordinate_lon double,"
				+ "accuracy double,"
				+ "battery double,"
				+ "speed double"
				+ ");");
		
		db.execSQL("create table cgtl_points ("
				+ "id integer primary key autoincrement,"
				+ "point_id integer,"
				+ "user_id integer," 
				+ "name text,"
				+ "lat double," 
				+ "lon double," 
				+ "point_datetime datetime,"
				+ "point_create_datetime datetime," 
				+ "user_name text"
				+ ",user_phone text"
				+ ",point_deleted integer"
				+ ",point_hide integer"
				+ ",point_notification integer"
				+ ",point_type integer"
				+ ", point_start_datetime datetime"
				+ ", point_end_datetime datetime"
				+ ");");
		
		// When an insert omits comment_date, it falls back to SQLite's current_timestamp, a UTC
		// text of the form YYYY-MM-DD HH:MM:SS; cgtl_history and cgtl_contact_comment use the same
		// default.
		db.execSQL("create table cgtl_points_comment ("
				+ "id integer primary key autoincrement,"
				+ "comment_id integer,"
				+ "point_id integer,"
				+ "user_id integer,"
				+ "user_name text,"
				+ "comment_date datetime default current_timestamp,"
				+ "comment text"
				+ ");");
		
		// No upgrade step creates cgtl_history or cgtl_points_comment, so both keep their rows and
		// layout across every upgrade.
		db.execSQL("create table cgtl_history ("
				+ "id integer primary key autoincrement,"
				+ "name text," 
				+ "user_name text,"
				+ "lat double," 
				+ "lon double," 
				+ "point_datetime datetime default current_timestamp" 
				+ ",point_id integer"
				+ ");");
		
		// out_status is declared with no type, which SQLite accepts; such a column applies no type
		// conversion and stores each value as given.
		db.execSQL("create table cgtl_contact_links ("
				+ "id integer primary key autoincrement,"
				+ "user_id integer," 
				+ "user_phone text,"
				+ "user_name text,"
				+ "location integer," 
				+ "location_a integer," 
				+ "location_lat double," 
				+ "location_lon double," 
				+ "location_date datetime"
				+ ",notification integer"
				+ ",accuracy integer"
				+ ",in_status integer"
				+ ",out_status"
				+ ",idn integer"
				+ ",icon integer"
				+ ");");
		
		db.execSQL("create table cgtl_contact_comment ("
				+ "id integer primary key autoincrement,"
				+ "comment_id integer," 
				+ "comment_status integer," 
				+ "user_from integer,"
				+ "user_to integer,"
				+ "user_name text,"
				+ "comment_date datetime default current_timestamp,"
				+ "comment text"
				+ ");");
		
		db.execSQL("create table cgtl_point_area_link ("
				+ "id integer primary key autoincrement,"
				+ "user_id integer," 
				+ "point_id integer"
				+ ");");
	}
	
	/**
	 * Step 1 to 2 rebuilds cgtl_points and cgtl_contact_comment with the current columns and
	 * discards their rows. Later steps in the chain drop cgtl_points again, so its final state
	 * comes from the last step that rebuilds it.
	 */
	public void _1_2(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_points;");
		db.execSQL("create table cgtl_points ("
		+ "id integer primary key autoincrement,"
		+ "point_id integer,"
		+ "user_id integer," 
		+ "name text,"
		+ "lat double," 
		+ "lon double," 
		+ "point_datetime datetime,"
		+ "point_create_datetime datetime," 
		+ "user_name text"
		+ ",user_phone text"
		+ ",point_deleted integer"
		+ ",point_hide integer"
		+ ",point_notification integer"
		+ ",point_type integer"
		+ ", point_start_datetime datetime"
		+ ", point_end_datetime datetime"
		+ ");");
		
		db.execSQL("drop table if exists cgtl_contact_comment;");
		db.execSQL("create table cgtl_contact_comment ("
		+ "id integer primary key autoincrement,"
		+ "comment_id integer," 
		+ "comment_status integer," 
		+ "user_from integer,"
		+ "user_to integer,"
		+ "user_name text,"
		+ "comment_date datetime default current_timestamp,"
		+ "comment text"
		+ ");");
	}
	
	
	/**
	 * Step 2 to 3 rebuilds cgtl_points and an early cgtl_contact_links without accuracy,
	 * in_status, out_status, idn and icon. Those columns only appear after _5_6, _7_8 and _8_9
	 * rebuild the table again.
	 */
	public void _2_3(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_points;");
		db.execSQL("create table cgtl_points ("
		+ "id integer primary key autoincrement,"
		+ "point_id integer,"
		+ "user_id integer," 
		+ "name text,"
		+ "lat double," 
		+ "lon double," 
		+ "point_datetime datetime,"
		+ "point_create_datetime datetime," 
		+ "user_name text"
		+ ",user_phone text"
		+ ",point_deleted integer"
		+ ",point_hide integer"
		+ ",point_notification integer"
		+ ",point_type integer"
		+ ", point_start_datetime datetime"
		+ ", point_end_datetime datetime"
		+ ");");
		
		db.execSQL("drop table if exists cgtl_contact_links;");
		db.execSQL("create table cgtl_contact_links ("
		+ "id integer primary key autoincrement,"
		+ "user_id integer," 
		+ "user_phone text,"
		+ "user_name text,"
		+ "location integer," 
		+ "location_a integer," 
		+ "location_lat double," 
		+ "location_lon double," 
		+ "location_date datetime"
		+ ",notification integer"
		+ ");");
	}
	
	/**
	 * Step 3 to 4 repeats the _1_2 rebuild of cgtl_points and cgtl_contact_comment.
	 */
	public void _3_4(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_points;");
		db.execSQL("create table cgtl_points ("
		+ "id integer primary key autoincrement,"
		+ "point_id integer,"
		+ "user_id integer," 
		+ "name text,"
		+ "lat double," 
		+ "lon double," 
		+ "point_datetime datetime,"
		+ "point_create_datetime datetime," 
		+ "user_name text"
		+ ",user_phone text"
		+ ",point_deleted integer"
		+ ",point_hide integer"
		+ ",point_notification integer"
		+ ",point_type integer"
		+ ", point_start_datetime datetime"
		+ ", point_end_datetime datetime"
		+ ");");
		
		db.execSQL("drop table if exists cgtl_contact_comment;");
		db.execSQL("create table cgtl_contact_comment ("
		+ "id integer primary key autoincrement,"
		+ "comment_id integer," 
		+ "comment_status integer," 
		+ "user_from integer,"
		+ "user_to integer,"
		+ "user_name text,"
		+ "comment_date datetime default current_timestamp,"
		+ "comment text"
		+ ");");
	}
	
	/**
	 * Step 4 to 5 rebuilds cgtl_points and cgtl_point_area_link, emptying both.
	 */
	public void _4_5(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_points;");
		db.execSQL("create table cgtl_points ("
		+ "id integer primary key autoincrement,"
		+ "point_id integer,"
		+ "user_id integer," 
		+ "name text,"
		+ "lat double," 
		+ "lon double," 
		+ "point_datetime datetime,"
		+ "point_create_datetime datetime," 
		+ "user_name text"
		+ ",user_phone text"
		+ ",point_deleted integer"
		+ ",point_hide integer"
		+ ",point_notification integer"
		+ ",point_type integer"
		+ ", point_start_datetime datetime"
		+ ", point_end_datetime datetime"
		+ ");");
		
		db.execSQL("drop table if exists cgtl_point_area_link;");
		db.execSQL("create table cgtl_point_area_link ("
		+ "id integer primary key autoincrement,"
		+ "user_id integer," 
		+ "point_id integer"
		+ ");");
	}
	
	/**
	 * Step 5 to 6 rebuilds cgtl_contact_links with accuracy as its newest column, still without
	 * the status, idn and icon columns.
	 */
	public void _5_6(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_points;");
		db.execSQL("create table cgtl_points ("
		+ "id integer primary key autoincrement,"
		+ "point_id integer,"
		+ "user_id integer," 
		+ "name text,"
		+ "lat double," 
		+ "lon double," 
		+ "point_datetime datetime,"
		+ "point_create_datetime datetime," 
		+ "user_name text"
		+ ",user_phone text"
		+ ",point_deleted integer"
		+ ",point_hide integer"
		+ ",point_notification integer"
		+ ",point_type integer"
		+ ", point_start_datetime datetime"
		+ ", point_end_datetime datetime"
		+ ");");
		
		db.execSQL("drop table if exists cgtl_contact_links;");
		db.execSQL("create table cgtl_contact_links ("
		+ "id integer primary key autoincrement,"
		+ "user_id integer," 
		+ "user_phone text,"
		+ "user_name text,"
		+ "location integer," 
		+ "location_a integer," 
		+ "location_lat double," 
		+ "location_lon double," 
		+ "location_date datetime"
		+ ",notification integer"
		+ ",accuracy integer"
		+ ");");
	}
	
	/**
	 * Step 6 to 7 empties the saved contacts by recreating cgtl_contacts, and rebuilds cgtl_points
	 * once more.
	 */
	public void _6_7(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_contacts;");
		db.execSQL("create table cgtl_contacts ("
		+ "id integer primary key autoincrement,"
		+ "name text," 
		+ "phone text"
		+ ");");
		
		db.execSQL("drop table if exists cgtl_points;");
		db.execSQL("create table cgtl_points ("
		+ "id integer primary key autoincrement,"
		+ "point_id integer,"
		+ "user_id integer," 
		+ "name text,"
		+ "lat double," 
		+ "lon double," 
		+ "point_datetime datetime,"
		+ "point_create_datetime datetime," 
		+ "user_name text"
		+ ",user_phone text"
		+ ",point_deleted integer"
		+ ",point_hide integer"
		+ ",point_notification integer"
		+ ",point_type integer"
		+ ", point_start_datetime datetime"
		+ ", point_end_datetime datetime"
		+ ");");
	}
	
	/**
	 * Step 7 to 8 adds in_status and out_status to cgtl_contact_links by recreating it.
	 */
	public void _7_8(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_contact_links;");
		db.execSQL("create table cgtl_contact_links ("
		+ "id integer primary key autoincrement,"
		+ "user_id integer," 
		+ "user_phone text,"
		+ "user_name text,"
		+ "location integer," 
		+ "location_a integer," 
		+ "location_lat double," 
		+ "location_lon double," 
		+ "location_date datetime"
		+ ",notification integer"
		+ ",accuracy integer"
		+ ",in_status integer"
		+ ",out_status"
		+ ");");
	}
	
	/**
	 * Step 8 to 9 produces the final cgtl_contact_links layout, matching onCreate, with idn and
	 * icon.
	 */
	public void _8_9(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_contact_links;");
		db.execSQL("create table cgtl_contact_links ("
		+ "id integer primary key autoincrement,"
		+ "user_id integer," 
		+ "user_phone text,"
		+ "user_name text,"
		+ "location integer," 
		+ "location_a integer," 
		+ "location_lat double," 
		+ "location_lon double," 
		+ "location_date datetime"
		+ ",notification integer"
		+ ",accuracy integer"
		+ ",in_status integer"
		+ ",out_status"
		+ ",idn integer"
		+ ",icon integer"
		+ ");");
	}
	
	/**
	 * Step 9 to 10 recreates cgtl_coordinates with the layout onCreate uses, so every upgrade to
	 * 10 loses stored location fixes.
	 */
	public void _9_10(SQLiteDatabase db){
		db.execSQL("drop table if exists cgtl_coordinates;");
		db.execSQL("create table cgtl_coordinates ("
				+ "id integer primary key autoincrement,"
				+ "coordinate_datetime datetime," 
				+ "coordinate_lat double,"
				+ "coordinate_lon double,"
				+ "accuracy double,"
				+ "battery double,"
				+ "speed double"
				+ ");");
	}
	

	/**
	 * Runs the step methods in ascending order from oldVersion to 10. The blocks are separate ifs,
	 * but their oldVersion values differ, so at most one block runs. For example, oldVersion 7
	 * runs _7_8, _8_9 and _9_10, which rebuilds cgtl_contact_links twice and then
	 * cgtl_coordinates. An oldVersion outside 1 to 9, or a newVersion other than DBVERSION,
	 * matches no block and leaves the tables untouched. Moving to version 11 needs a _10_11
	 * method, a call to it appended to every block, and a new block for oldVersion 10.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("DbHelper", "onUpgrade");
		Log.e("DbHelper", "oldVersion: " + String.valueOf(oldVersion) + " newVersion:" + String.valueOf(newVersion));
		if (oldVersion == 1 && newVersion == DBVERSION) {
			_1_2(db);
			_2_3(db);
			_3_4(db);
			_4_5(db);
			_5_6(db);
			_6_7(db);
			_7_8(db);
			_8_9(db);
			_9_10(db);
		}
		
		if (oldVersion == 2 && newVersion == DBVERSION) {
			_2_3(db);
			_3_4(db);
			_4_5(db);
			_5_6(db);
			_6_7(db);
			_7_8(db);
			_8_9(db);
			_9_10(db);
		}
		
		if (oldVersion == 3 && newVersion == DBVERSION) {
			_3_4(db);
			_4_5(db);
			_5_6(db);
			_6_7(db);
			_7_8(db);
			_8_9(db);
			_9_10(db);
		}
		
		if (oldVersion == 4 && newVersion == DBVERSION) {
			_4_5(db);
			_5_6(db);
			_6_7(db);
			_7_8(db);
			_8_9(db);
			_9_10(db);
		}
		
		if (oldVersion == 5 && newVersion == DBVERSION) {
			_5_6(db);
			_6_7(db);
			_7_8(db);
			_8_9(db);
			_9_10(db);
		}
		if (oldVersion == 6 && newVersion == DBVERSION) {
			_6_7(db);
			_7_8(db);
			_8_9(db);
			_9_10(db);
		}
		if (oldVersion == 7 && newVersion == DBVERSION) {
			_7_8(db);
			_8_9(db);
			_9_10(db);
		}
		if (oldVersion == 8 && newVersion == DBVERSION) {
			_8_9(db);
			_9_10(db);
		}
		if (oldVersion == 9 && newVersion == DBVERSION) {
			_9_10(db);
		}
		
	}
}
