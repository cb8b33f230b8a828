/*
 * Stand-in for Google Analytics v2's Tracker (no analytics service here): events and exceptions
 * are logged, not sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void constructEvent(String category, String action, String label, Long value) {
		Log.d("Tracker", "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void constructException(String description, boolean fatal) {
		Log.d("Tracker", "exception " + description + (fatal ? " (fatal)" : ""));
	}
}
