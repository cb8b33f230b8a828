/*
 * Tests the groups list: sync on open, a pull to refresh after the service has dropped its
 * sessions and a group has been renamed, opening a group and the add button. It then tests
 * long-press menus, where a plain member can only leave a group while an admin can also delete
 * one, and a deleted group's service number goes back to the service's free numbers.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.mitarix.smsgruppe.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The groups list. */
public class GroupsTest extends AppTest {

	@Test
	public void groupsAreSyncedRefreshedOpenedAndAdded() throws Exception {
		loginAs(ANNA, "secret1");
		GroupsActivity groups = start(GroupsActivity.class, new Intent());
		ListView list = list(groups, R.id.listView1);
		// Waits until both of Anna's groups from the first sync are listed.
		waitUntil("the synced groups", () -> rows(list).contains("Climbers") && rows(list).contains("Practice on Monday"));

		// another member renames the group and the service restarts; a pull to refresh logs in
		// again with the stored hash and shows the new name
		service.expireSessions();
		// The rename happens only in the service, so only a new fetch can show it.
		service.group(11).name = "Chamber choir";
		pull(groups, R.id.listView1, true);
		waitUntil("the refreshed group", () -> rows(list).contains("Chamber choir"));

		clickRow(list, "Climbers");
		Intent open = shadowOf(groups).getNextStartedActivity();
		assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
		// The group's id is passed as the string "10".
		assertEquals("10", open.getStringExtra(GroupActivity.GROUP_ID));

		groups.findViewById(R.id.actionButton1).performClick();
		assertEquals(CreateGroupActivity.class.getName(),
				shadowOf(groups).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void membersLeaveGroupsAndOnlyAdminsDeleteThem() throws Exception {
		loginAs(ANNA, "secret1");
		GroupsActivity groups = start(GroupsActivity.class, new Intent());
		ListView list = list(groups, R.id.listView1);
		waitUntil("the synced groups", () -> rows(list).contains("Choir"));
		String leave = app().getString(R.string.leave_group);
		String delete = app().getString(R.string.delete_group);

		// In Choir, Anna is no admin, so the menu offers only leave.
		assertEquals(Arrays.asList(leave), longPressRow(list, "Choir"));
		shadowOf(latestDialog()).clickOnItem(0);
		// Leaving needs a second confirmation through the positive button.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.left_group);
		assertFalse(rows(list).contains("Choir"));
		// One member is left in group 11 after Anna leaves.
		assertEquals(1, service.group(11).members.size());

		// As Climbers' admin, Anna gets leave and delete, in that order; item 1 below is delete.
		assertEquals(Arrays.asList(leave, delete), longPressRow(list, "Climbers"));
		shadowOf(latestDialog()).clickOnItem(1);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.group_deleted);
		assertFalse(rows(list).contains("Climbers"));
		assertNull(service.group(10));
		// Deleting the group gives its service number back to the pool of free numbers.
		assertTrue(service.freeNumbers.contains("46766000010"));
	}
}
