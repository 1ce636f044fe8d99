/*
 * Stand-in for the phone's own SMS store (content://sms, kept by the SMS app) and contacts
 * (content://com.android.contacts), which a device has and Robolectric has not. One in-memory SQLite
 * table per box or list, with the columns of android.provider.Telephony and ContactsContract that the
 * app reads and writes: the inbox (content://sms/ and content://sms/inbox), the sent box
 * (content://sms/sent), the phone numbers (data/phones, looked up by phone_lookup/<number>, and as
 * rows of data by name or number) and the e-mail addresses (data/emails, whose contacts
 * contacts/filter/<address> finds).
 * A runner registers one instance under each authority.
 */
package com.cymenex.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneStore extends ContentProvider {
	SQLiteDatabase db;

	@Override public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String box : new String[]{"inbox", "sent"}) {
			// type: Telephony.Sms.MESSAGE_TYPE_INBOX (1) or MESSAGE_TYPE_SENT (2)
			db.execSQL("CREATE TABLE " + box + " (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT " + (box.equals("inbox") ? 1 : 2) + ")");
		}
		// content://sms itself lists every box
		db.execSQL("CREATE VIEW every AS SELECT * FROM inbox UNION ALL SELECT * FROM sent");
		// data2: Phone.TYPE, mobile (2) unless given
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, data2 INTEGER DEFAULT 2, has_phone_number INTEGER DEFAULT 1, lookup TEXT, photo_id INTEGER, contact_id INTEGER)");
		db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, contact_id INTEGER)");
		// ContactsContract.Data: a name row (data1 = display name) and a phone row (data1 = number) per phone.
		db.execSQL("CREATE VIEW data AS SELECT contact_id, display_name AS data1 FROM phones UNION ALL SELECT contact_id, data1 FROM phones");
		return true;
	}

	static String table(Uri uri) {
		String last = uri.getLastPathSegment();
		return last == null ? "inbox" : last;
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.getPathSegments().isEmpty()) {
			return db.query("every", projection, selection, args, null, null, order);
		}
		if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
			return db.query("phones", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
		}
		if (uri.getPath().startsWith("/contacts/filter/")) {
			return db.query(true, "emails", new String[]{"contact_id AS _id", "display_name"}, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null, null);
		}
		return db.query(table(uri), projection, selection, args, null, null, order);
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), selection, args);
	}

	@Override public String getType(Uri uri) {
		return null;
	}
}
