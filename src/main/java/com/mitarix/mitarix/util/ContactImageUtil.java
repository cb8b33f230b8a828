/*
 * Finds the photo of the contact that owns a phone number and decodes it into a Bitmap, and draws
 * any bitmap again with rounded corners. getContactImage first resolves the number to a contact id
 * through PhoneLookup, then opens that contact's photo stream; each way of failing ends in null
 * rather than an exception. getRoundedCornerBitmap does not depend on it and works on any bitmap.
 */
package com.mitarix.mitarix.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.mitarix.smsgruppe.SMSGroup;

import java.io.IOException;
import java.io.InputStream;

public class ContactImageUtil {

	private static final String TAG = "ContactImageUtil";

	/**
	 * The photo of the contact that has this phone number, or null when there is none.
	 */
	public static Bitmap getContactImage(String number) {
		// A blank or whitespace-only number is never sent to the provider; it gives null at once.
		if (number == null || number.trim().length() == 0) {
			return null;
		}
		ContentResolver resolver = SMSGroup.getAppContext().getContentResolver();
		// Uri.encode escapes characters such as '+' or spaces, so the number stays a single path
		// segment of the filter URI.
		Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = null;
		try {
			cursor = resolver.query(lookup, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			// Only the first match is used when several contacts share the number.
			Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
			InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
			if (photo == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(photo);
			} finally {
				// The stream is closed even when decoding throws; data that decodeStream cannot
				// decode gives null.
				photo.close();
			}
		} catch (IOException e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		} finally {
			// Runs on every path, so the early returns inside the try also close the cursor.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * A copy of the bitmap with its corners rounded by the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// The rounded rectangle drawn first acts as a mask: SRC_IN keeps the bitmap's pixels only
		// where the mask is opaque, so the corners stay transparent. For example, a 100x100 bitmap
		// with radius 10 loses a quarter circle of radius 10 at each corner.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
