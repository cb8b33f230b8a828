package se.mitarix.sms.service;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Woken by the alarm that Service.setGpsUpdateRate sets: sends the newest last known location to
 * the service, then stops.
 */
public class LocationService extends android.app.Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Location location = getLastKnownLocation();
		// the request must not run on the main thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				Service.getInstance().updateLocation(location);
				stopSelf(startId);
			}
		}, "locationScan").start();
		return START_NOT_STICKY;
	}

	private Location getLastKnownLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
