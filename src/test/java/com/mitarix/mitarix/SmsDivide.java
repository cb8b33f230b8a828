package com.mitarix.mitarix;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host has no SMS service to divide a text into SMS parts: parts of 153 characters, as a
 * multipart GSM SMS holds.
 */
@Implements(SmsManager.class)
public class SmsDivide extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += 153) {
			parts.add(text.substring(i, Math.min(text.length(), i + 153)));
		}
		return parts;
	}
}
