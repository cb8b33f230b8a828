/*
 * Shows a group's members and saved places as two marker overlays on a map, and lets the user add
 * or remove places by long-pressing. Loading is chained: refreshLocations starts GetLocationsTask,
 * which reads members from the local database into the people overlay and then starts
 * GetPlacesTask. GetPlacesTask syncs places through Service, reads them into the places overlay
 * and can zoom the map to fit both overlays. A long press on empty ground opens a naming dialog
 * and runs AddPlaceTask, while a long press on a place added by this user offers RemovePlaceTask.
 * All tasks use the groupId, mapView and overlay fields that onCreate sets when the intent carries
 * extras.
 */
package com.mitarix.mitarix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.mitarix.mitarix.util.ToastUtil;
import com.mitarix.smsgruppe.R;

import java.util.List;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.Service;
import se.mitarix.sms.widget.PersonOverlayItem;
import se.mitarix.sms.widget.PlaceOverlayItem;

public class GroupMapActivity extends MapActivity {

	/**
	 * Intent extra key for the group id; without any extras the activity finishes at once.
	 */
	public static final String GROUP_ID = "groupId";

	private static final String TAG = "GroupMapActivity";
	/**
	 * Group id used as the parameter of every local query and as the group argument of the service
	 * calls.
	 */
	private String groupId;
	private MapView mapView;
	/**
	 * zoom finds this overlay and the people overlay by their class in the map's overlay list.
	 */
	private PlacesItemizedOverlay places;
	private PeopleItemizedOverlay people;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.mapview);

		// Screen density converts dp to pixels; at density 1.5, 44 dp gives (int)(66 + 0.5) = 66
		// px, and the + 0.5 rounds to the nearest pixel.
		float scale = getResources().getDisplayMetrics().density;

		Bundle extras = null;
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}
		if (extras != null) {
			groupId = extras.getString(GROUP_ID);

			mapView = (MapView) findViewById(R.id.mapView);
			Drawable pin;

			pin = getResources().getDrawable(R.drawable.pin);
			places = new PlacesItemizedOverlay(pin, mapView, R.id.balloon_inner_layout);
			places.setBalloonBottomOffset((int) (44 * scale + 0.5));

			pin = getResources().getDrawable(R.drawable.person_pin);
			people = new PeopleItemizedOverlay(pin, mapView, R.id.balloon_inner_layout);
			people.setBalloonBottomOffset((int) (42 * scale + 0.5));

			// Overlays are drawn in list order, so person pins are drawn above place pins.
			mapView.getOverlays().add(places);
			mapView.getOverlays().add(people);

			// Handles double taps and long presses on the map; it receives events from the touch
			// listener set below.
			detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				public boolean onDoubleTap(MotionEvent e) {
					// Zooms in while keeping the tapped pixel over the same spot on the map.
					mapView.getController().zoomInFixing((int) e.getX(), (int) e.getY());
					return super.onDoubleTap(e);
				}

				@Override
				public void onLongPress(MotionEvent e) {
					// Only the places overlay is hit-tested, so a null result leads to the
					// add-place dialog even when the press is over a person pin.
					OverlayItem pressedItem = places.getItemAt((int) e.getX(), (int) e.getY());

					if (pressedItem != null) {
						// The marker of a place just added is a plain OverlayItem until the places
						// are loaded again; it can't be removed yet.
						final PlaceOverlayItem item = pressedItem instanceof PlaceOverlayItem ? (PlaceOverlayItem) pressedItem : null;
						places.setFocus(null);

						// Only the user who added a place may remove it
						if (item != null && item.isThisUser()) {
							new AlertDialog.Builder(GroupMapActivity.this).setCancelable(true)
									.setIcon(R.drawable.pin).setTitle(R.string.remove_place)
									.setMessage(item.getTitle())
									.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											EasyTracker.getTracker().constructEvent("group", "remove_place", null, 0l);
											// Passes exactly two parameters, group id then item,
											// because RemovePlaceTask checks for two and casts
											// them in that order.
											new RemovePlaceTask(GroupMapActivity.this, R.string.removing_place).execute(groupId,
													item);
										}
									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
									           dialog.dismiss();
									       }
									}).show();
						}
					} else {
						EasyTracker.getTracker().constructEvent("group", "add_place", null, 0l);

						// The pixel is converted to a GeoPoint at press time, so the new place
						// lands where the finger was even if the map moves before the dialog is
						// confirmed.
						GeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());

						final EditText input = new EditText(GroupMapActivity.this);
						input.setHint(R.string.name);

						new AlertDialog.Builder(GroupMapActivity.this).setCancelable(true).setIcon(R.drawable.pin)
								.setTitle(R.string.add_new_location).setView(input)
								.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Parameter order (group id, label, point) must match the
										// casts of params[0], params[1] and params[2] in
										// AddPlaceTask.
										new AddPlaceTask(GroupMapActivity.this, R.string.adding_place).execute(groupId,
												input.getText().toString(), p);
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();

					}

					super.onLongPress(e);
				}
			});

			// Every touch on the map passes through the gesture detector, and its return value
			// decides whether the event counts as consumed.
			mapView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
		} else {
			// Without extras no fields are set up, so the activity closes instead of showing an
			// empty map.
			finish();
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Starts the load chain: members first, then places, ending with a zoom to fit.
	 */
	public void refreshLocations() {
		new GetLocationsTask(this).execute();
	}

	/**
	 * Rebuilds the people overlay from the cursor and closes it. Places load only after this, so
	 * the default zoom in GetPlacesTask sees both overlays filled.
	 */
	private void fillMapMarkersWithPeople(Cursor c) {
		Log.i(TAG, "fillMapMarkersWithPeople");
		people.clear();

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				Double lat;
				Double lon;
				String name;
				String phoneNumber;

				// Degrees from the database become microdegrees for GeoPoint, e.g. 59.3293 becomes
				// 59329300.0; intValue drops any fraction left.
				lat = c.getDouble(c.getColumnIndex("loc_lat")) * 1E6;
				lon = c.getDouble(c.getColumnIndex("loc_long")) * 1E6;
				name = c.getString(c.getColumnIndex("name"));
				phoneNumber = c.getString(c.getColumnIndex("phone_nr"));

				// Null or blank names get the "nameless" text, and other names go through
				// Html.fromHtml so markup and entities show as plain text, e.g. "&amp;" becomes
				// "&".
				if (name == null || name.trim().length() == 0) {
					name = getString(R.string.nameless);
				} else {
					name = Html.fromHtml(name).toString();
				}
				
				// A member whose latitude or longitude is exactly 0 gets no marker.
				if (lat != 0 && lon != 0){
					GeoPoint point = new GeoPoint(lat.intValue(), lon.intValue());
					PersonOverlayItem personOverlayItem = new PersonOverlayItem(point, name, "", phoneNumber);
					people.addOverlay(personOverlayItem);
				}

				c.moveToNext();
			}
		}
		c.close();

		new GetPlacesTask(this).execute();
	}

	/**
	 * Fits the map to the bounding box of every item in both overlays, centred on the box's
	 * middle.
	 */
	private void zoom() {

		// Starting values are the opposite extremes, so the first item sets both the minimum and
		// the maximum.
		int latMax = Integer.MIN_VALUE;
		int lonMax = Integer.MIN_VALUE;
		int latMin = Integer.MAX_VALUE;
		int lonMin = Integer.MAX_VALUE;

		final List<Overlay> mapOverlays = mapView.getOverlays();

		// The overlay list is never empty after onCreate, so the map is left as it is only when
		// both overlays have no items.
		if (people.size() + places.size() != 0) {
			for (final Overlay o : mapOverlays) {
				if (o instanceof PeopleItemizedOverlay) {
					final PeopleItemizedOverlay it = (PeopleItemizedOverlay) o;
					for (int i = 0; i < it.size(); i++) {
						final OverlayItem item = it.getItem(i);
						int lat = item.getPoint().getLatitudeE6();
						int lon = item.getPoint().getLongitudeE6();
						latMax = Math.max(lat, latMax);
						latMin = Math.min(lat, latMin);
						lonMax = Math.max(lon, lonMax);
						lonMin = Math.min(lon, lonMin);
					}
				}
				if (o instanceof PlacesItemizedOverlay) {
					final PlacesItemizedOverlay it = (PlacesItemizedOverlay) o;
					for (int i = 0; i < it.size(); i++) {
						final OverlayItem item = it.getItem(i);
						int lat = item.getPoint().getLatitudeE6();
						int lon = item.getPoint().getLongitudeE6();
						latMax = Math.max(lat, latMax);
						latMin = Math.min(lat, latMin);
						lonMax = Math.max(lon, lonMax);
						lonMin = Math.min(lon, lonMin);
					}
				}

			}
			// E.g. items at latitudes 59000000 and 59500000 give a latitude span of 500000 and a
			// centre latitude of 59250000; with a single item both spans are 0.
			mapView.getController().zoomToSpan(Math.abs(latMax - latMin), Math.abs(lonMax - lonMin));
			mapView.getController().animateTo(new GeoPoint((latMax + latMin) / 2, (lonMax + lonMin) / 2));
		}

	}

	/**
	 * Rebuilds the places overlay from the cursor, closes it, and zooms only when zoomFit is true.
	 */
	private void fillMapMarkersWithPlaces(Cursor c, boolean zoomFit) {
		Log.i(TAG, "fillMapMarkersWithPlaces");

		places.clear();

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				Double lat;
				Double lon;
				String label;
				String name;
				String phoneNumber;
				String timestamp;
				boolean isThisUser;

				lat = c.getDouble(c.getColumnIndex("lat")) * 1E6;
				lon = c.getDouble(c.getColumnIndex("lon")) * 1E6;
				label = c.getString(c.getColumnIndex("label"));
				name = c.getString(c.getColumnIndex("name"));
				phoneNumber = c.getString(c.getColumnIndex("phone_nr"));
				timestamp = c.getString(c.getColumnIndex("timestamp"));
				// Any nonzero is_this_user value marks the place as added by this user, which
				// allows removing it on long press.
				isThisUser = c.getInt(c.getColumnIndex("is_this_user")) == 0 ? false : true;

				// Because of the left join in GetPlacesTask, the name can be null for a place with
				// no matching member; the fallback covers that.
				if (label == null || label.trim().length() == 0) {
					label = getString(R.string.nameless);
				} else {
					label = Html.fromHtml(label).toString();
				}
				
				if (name == null || name.trim().length() == 0) {
					name = getString(R.string.nameless);
				} else {
					name = Html.fromHtml(name).toString();
				}

				if (lat != 0 && lon != 0){
					GeoPoint point = new GeoPoint(lat.intValue(), lon.intValue());
					PlaceOverlayItem placeOverlayItem = new PlaceOverlayItem(point, label, name, phoneNumber, timestamp, isThisUser);
					places.addOverlay(placeOverlayItem);
				}

				c.moveToNext();
			}
		}
		c.close();

		// AddPlaceTask reloads with zoomFit false, so the current view stays put after adding a
		// place.
		if (zoomFit) {
			zoom();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reads the group's members on a background thread; errors go to handleException and a result
	 * leads to fillMapMarkersWithPeople.
	 */
	private class GetLocationsTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Cursor>> {

		public GetLocationsTask(Context context) {
			super(context);
		}

		@Override
		protected AsyncTaskResult<Cursor> doInBackground(Void... params) {
			// Column names here must match those read in fillMapMarkersWithPeople.
			Cursor cursor = ConnectionAdapter.getConnection().rawQuery(
					"select loc_lat, loc_long," + "name, phone_nr " + "from smsgroup_user where group_id=?",
					new String[] { groupId });

			return new AsyncTaskResult<Cursor>(cursor);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Cursor> result) {
			super.onPostExecute(result);

			if (result.isError()) {
				handleException(result);
			} else if (result.getResult() != null) {
				fillMapMarkersWithPeople(result.getResult());
			}
		}
	}

	private class GetPlacesTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Cursor>> {

		/**
		 * Defaults to zooming to fit; the getter for this flag is isZoomToFitMap.
		 */
		private boolean updateMap = true;

		public boolean isZoomToFitMap() {
			return updateMap;
		}

		public void setUpdateMap(boolean updateMap) {
			this.updateMap = updateMap;
		}

		public GetPlacesTask(Context context) {
			super(context);
		}

		@Override
		protected AsyncTaskResult<Cursor> doInBackground(Void... params) {

			// A failed sync still shows the places stored locally
			try{
				Service.getInstance().syncPlaces(groupId);
			} catch(ApplicationException | ConnectionException ex){
			}

			// Left join keeps places whose member row is missing, with null member columns.
			Cursor cursor = ConnectionAdapter.getConnection().rawQuery(
					"select p.lat, p.lon, p.label, p.timestamp, u.phone_nr, u.is_this_user, u.name "
							+ "from place p " + "left join smsgroup_user u on (p.user_id=u.id and p.group_id=u.group_id) "
							+ "where p.group_id=?", new String[] { groupId });

			return new AsyncTaskResult<Cursor>(cursor);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Cursor> result) {
			super.onPostExecute(result);

			if (result.isError()) {
				handleException(result);
			} else if (result.getResult() != null) {
				fillMapMarkersWithPlaces(result.getResult(), isZoomToFitMap());
			}
		}
	}

	/**
	 * Removes a place on the server and, on success, removes its marker without reloading the
	 * overlay.
	 */
	private class RemovePlaceTask extends AsyncTaskWithProgress<Object, Void, AsyncTaskResult<Boolean>> {

        private PlaceOverlayItem item;

		public RemovePlaceTask(Context context, int message) {
			super(context, message);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Object... params) {
			if (params.length == 2) {
                // Kept in a field so onPostExecute can remove this exact marker.
                item = (PlaceOverlayItem) params[1];

				try {
					// The place is identified by the group id and the item's timestamp.
					Boolean result = Service.getInstance().removePlace((String) params[0], item.getTimestamp());
					return new AsyncTaskResult<Boolean>(result);
				} catch (ApplicationException e) {
					return new AsyncTaskResult<Boolean>(e);
				} catch (ConnectionException e) {
					return new AsyncTaskResult<Boolean>(e);
				}
			} else {
				// A wrong parameter count gives a null result, which onPostExecute reports with
				// the no-internet toast.
				return new AsyncTaskResult<Boolean>((Boolean) null);
			}
		}

		@Override
		protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);

			if (result.isError()) {
				handleException(result);
			} else if (result.getResult() == null) {
				ToastUtil.noInternetToast(GroupMapActivity.this);
			} else if (result.getResult()) {
				EasyTracker.getTracker().constructEvent("group", "remove_place_success", null, 0l);
				// Clears focus and redraws so no balloon stays open for the removed marker.
				places.removeOverlay(this.item);
				mapView.clearFocus();
				mapView.invalidate();
			} else {
				ToastUtil.make(getContext(), R.string.place_not_removed);
			}
		}

	}

	/**
	 * Adds a place on given position with given label
	 *
	 */
	private class AddPlaceTask extends AsyncTaskWithProgress<Object, Void, AsyncTaskResult<Boolean>> {

		/**
		 * Kept for onPostExecute, which draws a marker for the new place at once.
		 */
		private String label;
		private GeoPoint point;

		public AddPlaceTask(Context context, int message) {
			super(context, message);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Object... params) {

			AsyncTaskResult<Boolean> result;

			try {
				label = (String) params[1];
				point = (GeoPoint) params[2];
				// Microdegrees go back to degrees for the service, e.g. 59329300 / 1000000.0 =
				// 59.3293.
				result = new AsyncTaskResult<Boolean>(Service.getInstance().addPlace((String) params[0], (String) params[1],
						point.getLatitudeE6() / 1000000.0d, point.getLongitudeE6() / 1000000.0d));
			} catch (ApplicationException e) {
				result = new AsyncTaskResult<Boolean>(e);
			} catch (ConnectionException e) {
				result = new AsyncTaskResult<Boolean>(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);

			if (result.isError()) {
				handleException(result);
			} else if (result.getResult() == null) {
				ToastUtil.noInternetToast(GroupMapActivity.this);
			} else if (result.getResult()) {
				EasyTracker.getTracker().constructEvent("group", "add_place_success", null, 0l);

				// Force download of places
				GetPlacesTask getPlacesTask = new GetPlacesTask(getContext());
				// Reloads without zooming so the map stays where the user was working.
				getPlacesTask.setUpdateMap(false);
				getPlacesTask.execute();

				ToastUtil.make(getContext(), R.string.place_added);

				// This plain marker shows right away; when the reload above finishes on the main
				// thread later, it clears the overlay and replaces the marker with a
				// PlaceOverlayItem.
				OverlayItem oi = new OverlayItem(point, label, "");
				places.addOverlay(oi);
				mapView.invalidate();

			} else {
				ToastUtil.make(getContext(), R.string.place_not_added);
			}
		}

	}

}
