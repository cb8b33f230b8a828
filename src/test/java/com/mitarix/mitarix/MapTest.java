/*
 * Tests group maps: member and place markers, the balloon a tap opens, adding a place with a long
 * press, and removing one's own place. It also checks places stored per group for use when there
 * is no network, and the zoom when a map has no markers. Touches are sent to the MapView as a down
 * and an up event with idle time between them, so 50 ms acts as a tap and 1000 ms as a long press.
 * In places, AsyncTasks are queued in a list through ShadowPausedAsyncTask, so the test picks when
 * each one runs.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mitarix.smsgruppe.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.mitarix.sms.service.Service;
import se.mitarix.sms.widget.PlaceOverlayItem;
import standin.GroupService;

/** The group map with its markers, balloons and places. */
public class MapTest extends AppTest {

	/**
	 * Set by each test or by openMap; pixels and touch read it, so it must point to the open map
	 * first.
	 */
	private MapView view;

	private Point pixels(OverlayItem item) {
		// Uses the map's projection to turn a marker's position into screen pixels.
		return view.getProjection().toPixels(item.getPoint(), null);
	}

	private void touch(int x, int y, int millis) {
		// Both events share the down time; only the idle time between them sets how long the press
		// lasts.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		idleFor(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + millis, MotionEvent.ACTION_UP, x, y, 0));
	}

	private GroupService.Place place(String label) {
		// Searches the service's places by label and returns null if none matches.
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
		// Places are overlay 0 and people are overlay 1.
		PlacesItemizedOverlay places = (PlacesItemizedOverlay) view.getOverlays().get(0);
		PeopleItemizedOverlay people = (PeopleItemizedOverlay) view.getOverlays().get(1);
		map.refreshLocations(); // as the group screen's map tab does
		// Waits for Anna's and Bert's positions and the two places of group 10.
		waitUntil("the markers", () -> people.size() == 2 && places.size() == 2);
		assertEquals("Anna", people.getItem(0).getTitle());

		// The two places can come in either order, so the test picks Crag by its title.
		OverlayItem crag = places.getItem(0).getTitle().equals("Crag") ? places.getItem(0) : places.getItem(1);
		Point at = pixels(crag);
		// A short tap a little above the point of Crag opens its balloon.
		touch(at.x, at.y - 5, 50);
		assertEquals("Crag", ((TextView) view.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals("Bert", ((TextView) view.findViewById(R.id.balloon_item_snippet)).getText().toString());
		// markers loaded again take the balloon of the tapped one with them
		map.refreshLocations();
		waitUntil("the balloon gone with the reloaded markers", () -> !view.findViewById(R.id.balloon_item_title).isShown());

		// A spot a quarter across and three tenths down: on a 400 by 600 view that is x = 100, y =
		// 180.
		int x = view.getWidth() / 4;
		int y = view.getHeight() * 3 / 10;
		// Taken before the press, so it can be compared with the place that gets stored.
		GeoPoint pressed = view.getProjection().fromPixels(x, y);
		touch(x, y, 1000);
		((EditText) shadowOf(latestDialog()).getView()).setText("Gym");
		List<Runnable> background = new ArrayList<Runnable>();
		// Queued tasks run only when the test takes them from this list.
		ShadowPausedAsyncTask.overrideExecutor(background::add); // the screen's tasks run when the test says
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(20);
		// Runs the first queued task; the place-added toast follows.
		background.remove(0).run();
		waitForToast(R.string.place_added);
		// the new place's marker, long-pressed before the places are loaded again, offers nothing yet
		AlertDialog last = latestDialog();
		touch(x, y - 5, 1000);
		// No new dialog appeared, so the newest dialog is still the one from before.
		assertSame(last, latestDialog());
		// Restores the normal executor before running the queued reload, so tasks it starts run at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.remove(0).run();
		// The third marker is now a PlaceOverlayItem.
		waitUntil("the loaded places", () -> places.size() == 3 && places.getItem(2) instanceof PlaceOverlayItem);
		// E6 coordinates divided by 1e6 are degrees, e.g. 59329300 becomes 59.3293; the tolerance
		// is one millionth of a degree.
		assertEquals(pressed.getLatitudeE6() / 1e6, place("Gym").lat, 1e-6);
		assertEquals(pressed.getLongitudeE6() / 1e6, place("Gym").lon, 1e-6);

		// a long press on someone else's place does nothing; on one's own it offers removal
		touch(at.x, at.y - 5, 1000);
		// Crag belongs to Bert, so Anna's long press on it opens no dialog.
		assertSame(last, latestDialog());
		// Home is Anna's own place, picked by title as the order can vary.
		OverlayItem home = places.getItem(0).getTitle().equals("Home") ? places.getItem(0) : places.getItem(1);
		Point homeAt = pixels(home);
		touch(homeAt.x, homeAt.y - 5, 1000);
		assertEquals(app().getString(R.string.remove_place), shadowOf(latestDialog()).getTitle().toString());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the removed place", () -> place("Home") == null);
		assertNull(place("Home"));
	}

	/** Opens a group's map and loads its markers, running the screen's tasks to their end. */
	private PlacesItemizedOverlay openMap(String groupId) {
		// Leaves the started map in the view field for the caller.
		GroupMapActivity map = start(GroupMapActivity.class, new Intent().putExtra(GroupMapActivity.GROUP_ID, groupId));
		view = (MapView) map.findViewById(R.id.mapView);
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		map.refreshLocations(); // as the group screen's map tab does
		// Runs each queued task and then idles, so tasks that its callbacks queue also run; the
		// loop ends when nothing is left.
		while (!background.isEmpty()) {
			background.remove(0).run();
			idleFor(20);
		}
		// Restores the normal executor so that later tests are not left queuing tasks.
		ShadowPausedAsyncTask.overrideExecutor(null);
		return (PlacesItemizedOverlay) view.getOverlays().get(0);
	}

	@Test
	public void eachGroupsPlacesStayStoredForWhenTheServiceCantBeReached() throws Exception {
		loginAs(ANNA, "secret1");
		Service.getInstance().syncGroups();
		// Group 10 has two places and group 11 has one; each map shows only its own group's.
		assertEquals(2, openMap("10").size());
		assertEquals(1, openMap("11").size());
		// With no active network, the map has to use the places stored from the earlier load.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(2, openMap("10").size());
	}

	@Test
	public void aMapWithoutMarkersIsNotZoomedInOnNothing() throws Exception {
		loginAs(ANNA, "secret1");
		// With no positions for either member and no places left in group 11, the map has no
		// markers.
		service.findUser(ANNA).lat = null;
		service.findUser("0702345678").lat = null;
		service.places.removeIf(place -> place.groupId == 11);
		Service.getInstance().syncGroups();
		assertEquals(0, openMap("11").size());
		// The top edge lies near latitude 90 degrees (90000000 in E6, with a tolerance of 1000000,
		// one degree), so the map stays zoomed out.
		assertEquals(90000000, view.getProjection().fromPixels(view.getWidth() / 2, 0).getLatitudeE6(), 1000000);
	}
}
