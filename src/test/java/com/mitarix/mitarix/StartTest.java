/*
 * Covers the two paths that a launch of StartupActivity can take. Without a stored login, it leads
 * to StartActivity, whose texts and four buttons are checked. With a stored login, it leads
 * through the dashboard to the groups screen, whose list must fill after a sync.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitarix.smsgruppe.R;

import org.junit.Test;

/** The launcher and the start screen. */
public class StartTest extends AppTest {

	@Test
	public void launchWithoutLoginShowsTheStartScreenAndItsButtons() throws Exception {
		StartupActivity startup = start(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		StartActivity startScreen = next(startup, StartActivity.class);
		String shown = texts(startScreen.getWindow().getDecorView());
		// The whole window's text is the failure message, so a failed check shows what was on
		// screen.
		assertTrue(shown, shown.contains(app().getString(R.string.create_first_group)));
		assertTrue(shown, shown.contains(app().getString(R.string.login)));

		startScreen.findViewById(R.id.createFirstGroupButton1).performClick();
		// Robolectric keeps activities started for a result in a separate queue, so they are read
		// from there. Each getNext call takes the entry, so the following button is checked
		// against its own start.
		assertEquals(CreateGroupDetailsFragmentActivity.class.getName(),
				shadowOf(startScreen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		startScreen.findViewById(R.id.loginButton1).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(startScreen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		startScreen.findViewById(R.id.button2).performClick();
		// The two link buttons start activities whose data is the URL from the string resources.
		// Only that data string is compared.
		assertEquals(app().getString(R.string.read_more_url), shadowOf(startScreen).getNextStartedActivity().getDataString());
		startScreen.findViewById(R.id.imageButton1).performClick();
		assertEquals(app().getString(R.string.watch_video_url), shadowOf(startScreen).getNextStartedActivity().getDataString());
	}

	@Test
	public void launchWithStoredLoginOpensTheGroupsAndLogsInAgain() throws Exception {
		loginAs(ANNA, "secret1");
		StartupActivity startup = start(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		DashboardActivity dashboard = next(startup, DashboardActivity.class);
		// The toast comes from the second login, which runs while the dashboard is showing.
		waitForToast(R.string.logged_in);
		GroupsActivity groups = next(dashboard, GroupsActivity.class);
		// The pull-to-refresh widget wraps a ListView. Its rows are read from the inner
		// refreshable view.
		ListView list = ((PullToRefreshListView) groups.findViewById(R.id.listView1)).getRefreshableView();
		// The groups arrive by an asynchronous sync, so the test polls until both names appear in
		// the list.
		waitUntil("the synced groups", () -> texts(list).contains("Climbers") && texts(list).contains("Choir"));
	}
}
