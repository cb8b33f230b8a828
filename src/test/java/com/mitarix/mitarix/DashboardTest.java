/*
 * Checks the dashboard's tiles and menu items, the FAQ screen, logout and feedback. The tile test
 * reads the intents each click queues in Robolectric. The logout test follows the restart intent
 * through the package manager to StartupActivity, on to the start screen and a fresh login, and
 * then waits for the synced groups. The feedback test checks that empty fields are refused before
 * anything reaches the service, then sends a filled form.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.mitarix.smsgruppe.R;

import org.junit.Test;

import se.mitarix.sms.service.Service;

/** The dashboard with its logout, feedback and FAQ. */
public class DashboardTest extends AppTest {

	/**
	 * Returns the class name of the screen that an explicit intent targets.
	 */
	private static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void tilesOpenTheirScreensAndTheFaqGoesBack() throws Exception {
		loginAs(ANNA, "secret1");
		DashboardActivity dashboard = start(DashboardActivity.class, new Intent());
		dashboard.findViewById(R.id.imageView1).performClick();
		assertEquals(GroupsActivity.class.getName(), started(shadowOf(dashboard).getNextStartedActivity()));
		dashboard.findViewById(R.id.imageView2).performClick();
		// Starting for a result queues the intent in Robolectric's for-result list and in its
		// plain started list alike; this reads the for-result list only.
		assertEquals(CreateGroupActivity.class.getName(), started(shadowOf(dashboard).getNextStartedActivityForResult().intent));
		// Drops the same intent from the plain list, so the next read gets the account settings
		// intent rather than this one.
		shadowOf(dashboard).getNextStartedActivity();
		dashboard.findViewById(R.id.imageView3).performClick();
		assertEquals(AccountSettingsActivity.class.getName(), started(shadowOf(dashboard).getNextStartedActivity()));
		// Menu.FIRST + 1 is the feedback item, while Menu.FIRST is logout, as the next test shows.
		shadowOf(dashboard).clickMenuItem(Menu.FIRST + 1);
		assertEquals(FeedbackActivity.class.getName(), started(shadowOf(dashboard).getNextStartedActivity()));

		dashboard.findViewById(R.id.imageView4).performClick();
		FaqActivity faq = next(dashboard, FaqActivity.class);
		assertTrue(texts(faq.getWindow().getDecorView()).contains(app().getString(R.string.faq)));
		// Clicking the logo finishes the FAQ screen and returns to the dashboard.
		faq.findViewById(R.id.smsgroup_logo).performClick();
		assertTrue(faq.isFinishing());
	}

	@Test
	public void logoutClearsTheLoginRestartsAtTheStartScreenAndLogsInAgain() throws Exception {
		loginAs(ANNA, "secret1");
		DashboardActivity dashboard = start(DashboardActivity.class, new Intent());
		shadowOf(dashboard).clickMenuItem(Menu.FIRST);
		// Lets the logout work finish before the login is checked.
		idleFor(100);
		assertFalse(Service.getInstance().isLoginPresent());

		// The restart is started from the application context, so it is read there and not on the
		// dashboard.
		Intent restart = shadowOf(app()).getNextStartedActivity();
		assertEquals(StartupActivity.FRESH_START_ACTION, restart.getAction());
		// Resolves the action through the package manager to show that the fresh-start action maps
		// to StartupActivity.
		String target = app().getPackageManager().resolveActivity(restart, 0).activityInfo.name;
		assertEquals(StartupActivity.class.getName(), target);
		StartupActivity startup = start(StartupActivity.class, restart.setClassName(app(), target));
		StartActivity startScreen = next(startup, StartActivity.class);
		// Startup must open the start screen only once.
		assertNull("the start screen opened twice", shadowOf(startup).getNextStartedActivity());

		startScreen.findViewById(R.id.loginButton1).performClick();
		// Peeking leaves the login request queued for returnResult below.
		LoginActivity login = start(LoginActivity.class, shadowOf(startScreen).peekNextStartedActivityForResult().intent);
		submit(login, ANNA, "secret1");
		waitUntil("the login", login::isFinishing);
		returnResult(login, startScreen);
		// The start screen opens the dashboard, which opens the groups list.
		GroupsActivity groups = next(next(startScreen, DashboardActivity.class), GroupsActivity.class);
		waitUntil("the synced groups", () -> rows(list(groups, R.id.listView1)).contains("Climbers"));
	}

	@Test
	public void feedbackIsCheckedThenSent() throws Exception {
		loginAs(ANNA, "secret1");
		FeedbackActivity feedback = start(FeedbackActivity.class, new Intent());
		// The mail field is filled in from the logged-in account.
		assertEquals("anna@example.com", ((EditText) feedback.findViewById(R.id.editText4)).getText().toString());
		feedback.findViewById(R.id.actionButton1).performClick();
		assertEquals(app().getString(R.string.set_topic), ((EditText) feedback.findViewById(R.id.editText1)).getError().toString());
		assertEquals(app().getString(R.string.set_message), ((EditText) feedback.findViewById(R.id.editText2)).getError().toString());
		// Validation stops the send, so the service has received no feedback.
		assertTrue(service.feedback.isEmpty());

		((EditText) feedback.findViewById(R.id.editText1)).setText("Maps");
		((EditText) feedback.findViewById(R.id.editText2)).setText("Please add routes.");
		feedback.findViewById(R.id.actionButton1).performClick();
		waitForToast(R.string.feedback_sent);
		assertTrue(feedback.isFinishing());
		assertEquals("Please add routes.", service.feedback.get(0).getString("message"));
		assertEquals(1, service.feedback.get(0).getInt("type"));
	}
}
