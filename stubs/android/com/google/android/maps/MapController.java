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

	public boolean zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		mapView.moveTo(mapView.center, latitudeSpanE6, longitudeSpanE6);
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
