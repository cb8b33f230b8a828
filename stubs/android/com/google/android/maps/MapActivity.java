/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that is not rebuilt here:
 * the activity that hosts a map view.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
