/*
 * A ContentProvider registered under the contacts authority, so that code reading contacts, such
 * as ContactImageUtil, finds a single contact. query picks its answer from the URI path: a phone
 * lookup, the contact's photo, the contact row, or the contact's phone rows. Every write method
 * changes nothing and returns null or zero.
 */
package com.mitarix.mitarix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;

/** A contacts provider holding one contact, Eva, who has two numbers and a photo. */
public class ContactsProvider extends ContentProvider {

	static final String EVA = "7";

	static void install() {
		// Must run before the code under test queries contacts, since the resolver finds providers
		// by their authority.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	static Uri eva() {
		return Uri.parse("content://com.android.contacts/contacts/" + EVA);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPath().startsWith("/phone_lookup")) {
			MatrixCursor found = new MatrixCursor(new String[] { "_id" });
			// Non-digits are stripped and only the last nine digits are compared, so 070-666 66
			// 66, 0706666666 and +46706666666 all find Eva.
			if (uri.getLastPathSegment().replaceAll("[^0-9]", "").endsWith("706666666")) {
				found.addRow(new Object[] { EVA });
			}
			return found;
		}
		if (uri.getPath().equals("/contacts/" + EVA + "/photo")) {
			MatrixCursor photo = new MatrixCursor(new String[] { "data15" });
			// An 8x6 ARGB bitmap starts fully transparent; its PNG bytes are served as a blob in
			// column data15.
			Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			photo.addRow(new Object[] { png.toByteArray() });
			return photo;
		}
		// A contact query is matched by its first selection argument, not by the path, so
		// selectionArgs must not be null here.
		if (uri.getPath().startsWith("/contacts") && EVA.equals(selectionArgs[0])) {
			MatrixCursor contact = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			contact.addRow(new Object[] { EVA, "Eva", 1 });
			return contact;
		}
		// Any other query gets an empty phone cursor; only a /data/phones query that selects Eva
		// fills in her two numbers.
		MatrixCursor phones = new MatrixCursor(new String[] { "_id", "contact_id", "data1" });
		if (uri.getPath().startsWith("/data/phones") && EVA.equals(selectionArgs[0])) {
			phones.addRow(new Object[] { 1, EVA, "08-123 456" });
			phones.addRow(new Object[] { 2, EVA, "070-666 66 66" });
		}
		return phones;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
