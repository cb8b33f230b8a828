/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that is not rebuilt here:
 * moves the center and the span that the map view's projection uses.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, mapView.latitudeSpanE6, mapView.longitudeSpanE6);
	}

	/**
	 * Zooms by levels, as the maps do: the span shown is the world's halved a whole number of times,
	 * the smallest that still holds the asked span (no smaller than the view's least span).
	 */
	public boolean zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		int latitude = 180000000;
		int longitude = 360000000;
		while (latitude / 2 >= Math.max(latitudeSpanE6, MapView.MIN_SPAN_E6) && longitude / 2 >= longitudeSpanE6) {
			latitude /= 2;
			longitude /= 2;
		}
		mapView.moveTo(mapView.center, latitude, longitude);
		return true;
	}

	/**
	 * Halves the span, keeping the point under the given pixel where it is.
	 */
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
		GeoPoint center = mapView.center;
		mapView.moveTo(new GeoPoint((center.getLatitudeE6() + fixed.getLatitudeE6()) / 2,
				(center.getLongitudeE6() + fixed.getLongitudeE6()) / 2),
				mapView.latitudeSpanE6 / 2, mapView.longitudeSpanE6 / 2);
		return true;
	}
}
