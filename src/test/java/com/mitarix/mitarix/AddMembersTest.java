/*
 * Tests adding the member Dag by hand through AddMembersActivity, as different logged-in users of
 * groups 10 and 11 from the loaded group data.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mitarix.smsgruppe.R;

import org.junit.Test;

/** Adding members to a group, which admins may, and members when the group allows it. */
public class AddMembersTest extends AppTest {

	/**
	 * Opens the screen for the group id, fills in the manual-entry dialog and presses the action
	 * button that submits the member.
	 */
	private AddMembersActivity addDag(String groupId) throws Exception {
		AddMembersActivity add = start(AddMembersActivity.class, new Intent()
				.putExtra(AddMembersActivity.GROUP_ID, groupId).putExtra(AddMembersActivity.GROUP_NAME, "Group"));
		addByHand(add, "Dag", "0704567890");
		add.findViewById(R.id.actionButton1).performClick();
		return add;
	}

	@Test
	public void adminsAndMembersOfOpenGroupsAddMembers() throws Exception {
		loginAs(ANNA, "secret1");
		AddMembersActivity add = addDag("10");
		// A successful add finishes the screen with RESULT_OK; index 3 means Dag comes after the
		// group's three earlier members.
		waitUntil("the added member", add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("Dag", service.group(10).members.get(3).name);

		// Anna is no admin of the choir, but the choir lets everyone invite
		add = addDag("11");
		waitUntil("the added member", add::isFinishing);
		assertEquals(3, service.group(11).members.size());
	}

	@Test
	public void membersOfClosedGroupsAreRefused() throws Exception {
		loginAs("0702345678", "secret2");
		AddMembersActivity add = addDag("10");
		// A refused add only shows a toast: the screen stays open and the group keeps its three
		// members.
		waitForToast(R.string.members_not_added);
		assertFalse(add.isFinishing());
		assertTrue(service.group(10).members.size() == 3);
	}
}
