/*
 * Keeps location fixes in one SQLite table behind a content provider. insert adds a row and
 * returns CONTENT_URI with the new row id appended, query reads the table as asked, and delete
 * removes the matching rows. The uri passed to each call is not read, so every uri reaches the
 * same table. update always throws and getType always gives null.
 */
package com.dorsavia.android.driver.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores location fixes until an upload succeeds.
 */
public class LocationsContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.dorsavia.android.driver.locations/locations");
	private static final String TABLE = "locations";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database is at version 1 and onUpgrade does nothing, so raising the version would
		// leave an existing table's columns as they are.
		helper = new SQLiteOpenHelper(getContext(), "locations.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, acu REAL, bea REAL, time TEXT, booking_pk TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be added, which gives a uri ending
		// in -1 rather than an exception.
		return ContentUris.withAppendedId(CONTENT_URI, helper.getWritableDatabase().insert(TABLE, null, values));
	}

	/** A null selection deletes every row. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
