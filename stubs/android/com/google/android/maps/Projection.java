/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that is not rebuilt here:
 * converts between points on the map and pixels of the view.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint point, Point out);

	GeoPoint fromPixels(int x, int y);
}
