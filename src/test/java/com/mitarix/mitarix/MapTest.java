package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mitarix.smsgruppe.R;

import org.junit.Test;

import se.mitarix.sms.service.Service;
import standin.GroupService;

/** Job 13: the group map with its markers, balloons and places. */
public class MapTest extends AppTest {

	private MapView view;

	private Point pixels(OverlayItem item) {
		return view.getProjection().toPixels(item.getPoint(), null);
	}

	private void touch(int x, int y, int millis) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		idleFor(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + millis, MotionEvent.ACTION_UP, x, y, 0));
	}

	private GroupService.Place place(String label) {
		for (GroupService.Place place : service.places) {
			if (place.label.equals(label)) {
				return place;
			}
		}
		return null;
	}

	@Test
	public void markersShowMembersAndPlacesAndLongPressesAddAndRemovePlaces() throws Exception {
		loginAs(ANNA, "secret1");
		Service.getInstance().syncGroups();
		GroupMapActivity map = start(GroupMapActivity.class, new Intent().putExtra(GroupMapActivity.GROUP_ID, "10"));
		view = (MapView) map.findViewById(R.id.mapView);
		PlacesItemizedOverlay places = (PlacesItemizedOverlay) view.getOverlays().get(0);
		PeopleItemizedOverlay people = (PeopleItemizedOverlay) view.getOverlays().get(1);
		map.refreshLocations(); // as the group screen's map tab does
		waitUntil("the markers", () -> people.size() == 2 && places.size() == 2);
		assertEquals("Anna", people.getItem(0).getTitle());

		OverlayItem crag = places.getItem(0).getTitle().equals("Crag") ? places.getItem(0) : places.getItem(1);
		Point at = pixels(crag);
		touch(at.x, at.y - 5, 50);
		assertEquals("Crag", ((TextView) view.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals("Bert", ((TextView) view.findViewById(R.id.balloon_item_snippet)).getText().toString());

		int x = view.getWidth() / 4;
		int y = view.getHeight() * 3 / 10;
		GeoPoint pressed = view.getProjection().fromPixels(x, y);
		touch(x, y, 1000);
		((EditText) shadowOf(latestDialog()).getView()).setText("Gym");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.place_added);
		assertEquals(pressed.getLatitudeE6() / 1e6, place("Gym").lat, 1e-6);
		assertEquals(pressed.getLongitudeE6() / 1e6, place("Gym").lon, 1e-6);

		// a long press on someone else's place does nothing; on one's own it offers removal
		touch(at.x, at.y - 5, 1000);
		assertEquals(app().getString(R.string.add_new_location), shadowOf(latestDialog()).getTitle().toString());
		OverlayItem home = places.getItem(0).getTitle().equals("Home") ? places.getItem(0) : places.getItem(1);
		Point homeAt = pixels(home);
		touch(homeAt.x, homeAt.y - 5, 1000);
		assertEquals(app().getString(R.string.remove_place), shadowOf(latestDialog()).getTitle().toString());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the removed place", () -> place("Home") == null);
		assertNull(place("Home"));
	}
}
