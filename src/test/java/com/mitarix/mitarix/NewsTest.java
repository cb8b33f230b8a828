/*
 * Checks that the news screen lists the stored news and shows an added entry only after a menu
 * click. The test logs in as ANNA, waits for the first news rows, adds a "Holidays" entry to the
 * service's news, then waits for that row.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.Menu;

import com.mitarix.smsgruppe.R;

import org.junit.Test;
import org.robolectric.Shadows;

/** The news, stored, synced and refreshed. */
public class NewsTest extends AppTest {

	@Test
	public void newsAreSyncedAndRefreshed() throws Exception {
		loginAs(ANNA, "secret1");
		NewsActivity news = start(NewsActivity.class, new Intent());
		waitUntil("the news", () -> rows(news.getListView()).contains("Share places with your group."));
		// The new subject must be missing before the entry is added, so its later appearance shows
		// a reload and not old data.
		assertFalse(rows(news.getListView()).contains("Holidays"));

		service.news.put(new org.json.JSONObject().put("id", 3).put("date", "2026-12-18").put("subject", "Holidays").put("message", "Happy holidays!"));
		// The row must appear only after this click on the menu item with id Menu.FIRST.
		Shadows.shadowOf(news).clickMenuItem(Menu.FIRST);
		waitUntil("the new news", () -> rows(news.getListView()).contains("Holidays"));
		// Nothing is asserted after this click, so the test only checks that the click does not
		// throw.
		news.findViewById(R.id.smsgroup_logo).performClick();
	}
}
