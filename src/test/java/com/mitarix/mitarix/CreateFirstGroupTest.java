/*
 * Follows a user with no login from the start screen through choosing a group type, naming the
 * creator, adding a member by hand and confirming by SMS. It then checks the group the test
 * service stored and the result the screen returned. Midway, a broadcast from another installed
 * package with the creation action and extras is sent, and must not bring up the confirmation
 * question. Results are then handed back screen by screen, and the dashboard, the groups list and
 * the new group's screen are expected to open in turn.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mitarix.smsgruppe.R;

import org.junit.Test;

import se.mitarix.sms.service.Service;
import standin.GroupService;

/** A first group without an account, confirmed by SMS. */
public class CreateFirstGroupTest extends AppTest {

	/**
	 * The national form that the member list shows for the +46706666666 typed in below.
	 */
	private static final String EVA = "0706666666";

	@Test
	public void firstGroupIsConfirmedBySmsAndEndsLoggedInOnThatGroup() throws Exception {
		// The same number is typed in below as the creator's phone.
		phone = "0705555555";
		StartActivity startScreen = start(StartActivity.class, new Intent());
		startScreen.findViewById(R.id.createFirstGroupButton1).performClick();
		CreateGroupDetailsFragmentActivity types = next(startScreen, CreateGroupDetailsFragmentActivity.class);
		types.findViewById(R.id.button1).performClick();
		CreateGroupWithoutLoginActivity create = next(types, CreateGroupWithoutLoginActivity.class);
		// After the first type button, the name field already holds this name.
		assertEquals("Friends", ((EditText) create.findViewById(R.id.groupNameTextEdit1)).getText().toString());

		((EditText) create.findViewById(R.id.editText2)).setText("Frida");
		((EditText) create.findViewById(R.id.editText1)).setText(phone);
		create.findViewById(R.id.button1).performClick();
		// The step change finishes asynchronously, so the test polls until the members step's
		// action button shows.
		waitUntil("the members step", () -> create.findViewById(R.id.actionButton1).isShown());

		addByHand(create, "Eva", "+46706666666");
		LinearLayout members = (LinearLayout) create.findViewById(R.id.membersLinearLayout2);
		// The member list's texts are passed as the assertion message, so a failure shows what was
		// listed.
		assertTrue(texts(members), texts(members).contains("Eva\n" + EVA));

		create.findViewById(R.id.actionButton1).performClick();
		// another app's broadcast in the words of the app's SMS receiver is not taken for the service's SMS
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "com.example.other";
		shadowOf(app().getPackageManager()).installPackage(otherApp);
		// Sending from the other package's context makes that package the sender, while the extras
		// match those a group-creation SMS would carry.
		app().createPackageContext(otherApp.packageName, 0).sendBroadcast(new Intent(CreateGroupWithoutLoginActivity.ACTION_CREATE_GROUP_SMS)
				.putExtra("newGroupValidation", true).putExtra("newGroupNumber", "0709999999"));
		// Gives the receiver time to act before checking that no confirmation question appeared.
		idleFor(100);
		assertNotEquals(app().getString(R.string.click_ok_to_send_confirmation_sms), String.valueOf(shadowOf(latestDialog()).getMessage()));
		waitUntil("the confirmation question", () -> latestDialog() != null
				&& app().getString(R.string.click_ok_to_send_confirmation_sms).equals(shadowOf(latestDialog()).getMessage().toString()));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the created group", create::isFinishing);

		GroupService.Group group = service.groups.get(2);
		assertEquals("Friends", group.name);
		// Two members: the creator Frida and Eva, added by hand.
		assertEquals(2, group.members.size());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The result intent carries the service number the service gave the new group.
		assertEquals(group.serviceNr, shadowOf(create).getResultIntent().getStringExtra("groupNumber"));
		assertTrue(Service.getInstance().isLoginPresent());

		// Each screen's result is passed to the screen that started it, so the start screen can
		// show its toast and open the dashboard.
		returnResult(create, types);
		returnResult(types, startScreen);
		waitForToast(R.string.group_created_info);
		DashboardActivity dashboard = next(startScreen, DashboardActivity.class);
		GroupsActivity groups = next(dashboard, GroupsActivity.class);
		GroupActivity opened = next(groups, GroupActivity.class);
		assertEquals("Friends", texts(opened.findViewById(R.id.groupNameHeader)).trim());
	}
}
