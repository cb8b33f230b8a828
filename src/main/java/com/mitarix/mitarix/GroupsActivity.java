/*
 * Shows the groups stored in the local database in a pull-to-refresh list, and lets the user open,
 * create, leave or delete them. onCreate starts a background sync and binds the list to a fresh
 * query at once. Every later sync, successful create, leave or delete rebuilds the adapter from a
 * new query through fillGroupsList(getGroups()). The remote calls run in inner tasks that wrap
 * either a value or the caught exception in AsyncTaskResult, and their onPostExecute picks the
 * toast and decides whether to reload. A forwarding intent that carries a group id or number is
 * passed straight on to GroupActivity.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.Service;

public class GroupsActivity extends Activity {
	private static final String TAG = "ShowGroupsActivity";
	private static final boolean DEBUG = false;

	/**
	 * Extra keys shared with GroupActivity. Ids travel as strings, so the long row id from the
	 * list is converted with String.valueOf before it is put in an intent.
	 */
	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NUMBER = "groupNumber";
	public static final String ACTION_FORWARD_TO_GROUP = "forwardToGroup";

	/**
	 * Request code that onActivityResult checks to reload the list after a group is created.
	 */
	public static final int ACTIVITY_CREATE_GROUP = 0;

	// Menu
	private static final int ADD_ID = Menu.FIRST;
	private static final int REFRESH_ID = Menu.FIRST + 1;
	private static final int LOGOUT_ID = Menu.FIRST + 2;

	// Context menu
	private static final int LEAVE_GROUP = Menu.FIRST;
	/**
	 * These reuse the values of ADD_ID and REFRESH_ID. They stay apart because context selections
	 * arrive in onContextItemSelected and option selections arrive in onOptionsItemSelected.
	 */
	private static final int DELETE_GROUP = Menu.FIRST + 1;

	SimpleCursorAdapter mGroups;

	private PullToRefreshListView mListView;
	private ImageView header;
	private Button action;
	private Toaster toast;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		toast = new Toaster(this);

		// The sync starts before the layout is set. Its onPostExecute uses mListView, which is
		// assigned further down in this method.
		new SyncGroupsTask().execute();
		setContentView(R.layout.groups);

		header = (ImageView) findViewById(R.id.smsgroup_logo);
		header.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(GroupsActivity.this,
						DashboardActivity.class));
			}
		});
		action = (Button) findViewById(R.id.actionButton1);
		action.setVisibility(View.VISIBLE);
		action.setText(R.string.add_group);
		action.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivityForResult(new Intent(GroupsActivity.this,
						CreateGroupActivity.class), ACTIVITY_CREATE_GROUP);
			}
		});

		mListView = (PullToRefreshListView) findViewById(R.id.listView1);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new SyncGroupsTask().execute();
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GroupsActivity.this,
						GroupActivity.class);
				// The id here is the _ID column of the cursor, which getGroups aliases from s.id,
				// so it is the group id.
				intent.putExtra(GROUP_ID, String.valueOf(id));
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
			}
		});

		// The inner ListView is registered rather than the wrapper, so a long press yields the
		// AdapterContextMenuInfo that onCreateContextMenu and onContextItemSelected cast to.
		registerForContextMenu(mListView.getRefreshableView());

		// The arguments (true, false) select only the pull-down loading layout, so only that end
		// gets the custom labels.
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getResources().getText(
						R.string.pull_to_refresh_pull_refresh_label));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getText(
						R.string.pull_to_refresh_release_refresh_label));

		// Shows the current local rows right away. The sync started above queries again when it
		// finishes.
		fillGroupsList(getGroups());

		// For ACTION_FORWARD_TO_GROUP with either extra present, GroupActivity is opened with both
		// extras, even when one of them is null. This activity stays below it on the back stack.
		if (getIntent() != null) {
			String action = getIntent().getAction();
			if (action != null && action.equals(ACTION_FORWARD_TO_GROUP)) {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					if (extras.getString(GROUP_NUMBER) != null
							|| extras.getString(GROUP_ID) != null) {
						Intent intent = new Intent(this, GroupActivity.class);
						intent.setAction(GroupActivity.ACTION_SHOW_GROUP);
						intent.putExtra(GROUP_ID,
								extras.getString(GROUP_ID));
						intent.putExtra(GROUP_NUMBER,
								extras.getString(GROUP_NUMBER));
						startActivity(intent);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_ID, 0, R.string.add_group);
		menu.add(0, REFRESH_ID, 0, R.string.refresh);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ADD_ID:
			startActivityForResult(new Intent(this, CreateGroupActivity.class),
					ACTIVITY_CREATE_GROUP);
			// Each handled case returns the superclass result instead of true.
			return super.onOptionsItemSelected(item);
		case REFRESH_ID:
			new SyncGroupsTask().execute();
			return super.onOptionsItemSelected(item);
		case LOGOUT_ID:
			try {
				Service.getInstance().logout();
				startActivity(new Intent(getBaseContext(), StartActivity.class));
			} catch (ApplicationException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (ConnectionException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			new SyncGroupsTask().execute();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Only RESULT_OK reloads, so a cancelled creation leaves the list as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_CREATE_GROUP:
				// reload all groups, a new group is created
				fillGroupsList(getGroups());
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, LEAVE_GROUP, 0, R.string.leave_group);

		// The row's cursor is read directly. DELETE_GROUP is offered only when its isadmin column
		// is 1, while LEAVE_GROUP is always offered.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Cursor cur = (Cursor) mListView.getRefreshableView().getAdapter()
				.getItem(info.position);

		boolean isAdmin = (cur.getShort(cur.getColumnIndex("isadmin")) == 1);
		String name = cur.getString(cur.getColumnIndex("group_name"));

		// The group name is rendered as HTML in the menu header.
		menu.setHeaderTitle(Html.fromHtml(name));

		if (isAdmin) {
			menu.add(0, DELETE_GROUP, 0, R.string.delete_group);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.id is the row _ID, which is the group id, converted to the string that both tasks
		// take as params[0].
		final String groupId = String.valueOf(info.id);

		// Both actions first ask for confirmation. The task runs only on Yes; No just cancels the
		// dialog.
		switch (item.getItemId()) {
		case LEAVE_GROUP:

			new AlertDialog.Builder(this)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new LeaveGroupTask(GroupsActivity.this,
											R.string.leaving_group)
											.execute(groupId);
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).setMessage(R.string.sure_leave_group).create()
					.show();

			break;
		case DELETE_GROUP:
			new AlertDialog.Builder(this)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new DeleteGroupTask(GroupsActivity.this,
											R.string.deleting_group)
											.execute(groupId);
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).setMessage(R.string.sure_delete_group).create()
					.show();
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * A new adapter is built on every call, mapping group_name and msg to the row views.
	 * startManagingCursor ties the cursor to the activity lifecycle; the cursor of the adapter it
	 * replaces is no longer managed and is closed.
	 */
	private void fillGroupsList(final Cursor c) {
		Log.i(TAG, "fillGroupsList");

		startManagingCursor(c);

		String[] from = new String[] { "group_name",
				"msg" };
		int[] to = new int[] { R.id.group_number_and_name,
				R.id.group_last_message };

		SimpleCursorAdapter groups;
		// Below API 11 the older constructor is used, which auto-requeries. From API 11 the flags
		// value 0 turns off observers and auto-requery, so refreshes come only from calling
		// fillGroupsList again.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			groups = new SimpleCursorAdapter(this, R.layout.group_row, c, from,
					to);
		} else {
			groups = new SimpleCursorAdapter(this, R.layout.group_row, c, from,
					to, 0);
		}

		Cursor old = mListView.getRefreshableView().getAdapter() == null ? null
				: ((SimpleCursorAdapter) ((HeaderViewListAdapter) mListView.getRefreshableView().getAdapter()).getWrappedAdapter()).getCursor();
		try {
			mListView.setAdapter(groups);
		} catch (Exception e) {
		}
		if (old != null) {
			stopManagingCursor(old);
			old.close();
		}
	}

	/**
	 * The query returns one row per group. Subquery t finds each group's newest unixtime, m joins
	 * the message at that time, and u joins its sender. The outer joins keep groups with no
	 * messages, which get null msg and unixtime. If two messages in a group share the newest
	 * unixtime, the group by keeps the group to one row. The _ID alias is needed because
	 * CursorAdapter requires an _id column.
	 */
	private Cursor getGroups() {
		String SQL = "select "
				+ "s.id as "
				+ BaseColumns._ID
				+ ", "
				+ "s.name as "
				+ "group_name"
				+ ", "
				+ "t.unixtime, "
				+ "u.name as "
				+ "user_name"
				+ ", "
				+ "m.msg, "
				+ "isadmin "
				+ "from smsgroup s "
				+ "left outer join (select group_id, max(unixtime) as unixtime from message group by group_id) t on s.id = t.group_id "
				+ "left outer join message m on (s.id = m.group_id and t.unixtime = m.unixtime) "
				+ "left outer join smsgroup_user u on (s.id = u.group_id and m.user_id = u.id) "
				+ "group by s.id";
		// The query has no placeholders, so the selection arguments are empty.
		return ConnectionAdapter.getConnection().rawQuery(SQL, new String[] {});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking is paired with the visible lifecycle: started in onStart and stopped
		// in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Runs deleteGroup off the UI thread. Any exception is captured in the result instead of
	 * thrown, so the UI-thread callback decides how to report it.
	 */
	private class DeleteGroupTask
			extends
			AsyncTaskWithProgress<String, Void, AsyncTaskResult<Boolean>> {

		public DeleteGroupTask(Context context, int res) {
			super(context, res);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(String... params) {
			AsyncTaskResult<Boolean> result;
			try {
				result = new AsyncTaskResult<Boolean>(Service.getInstance()
						.deleteGroup(params[0]));
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
			if (result.isError()) {
				handleException(result);
			} else {
				// There are three outcomes. A null result shows the no-internet toast and then
				// group_not_deleted. True shows group_deleted and re-queries the local list. False
				// shows group_not_deleted only.
				if (result.getResult() == null) {
					toast.noInternet();
					toast.make(R.string.group_not_deleted);
				} else if (result.getResult().booleanValue() == true) {
					toast.make(R.string.group_deleted);
					fillGroupsList(getGroups());
				} else {
					toast.make(R.string.group_not_deleted);
				}
			}
		}

	}

	/**
	 * Works like DeleteGroupTask but calls leaveGroup with the same string group id.
	 */
	private class LeaveGroupTask
			extends
			AsyncTaskWithProgress<String, Void, AsyncTaskResult<Boolean>> {

		public LeaveGroupTask(Context context, int res) {
			super(context, res);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(String... params) {
			AsyncTaskResult<Boolean> result;
			try {
				result = new AsyncTaskResult<Boolean>(Service.getInstance()
						.leaveGroup(params[0]));
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
			if (result.isError()) {
				handleException(result);
			} else {
				// Unlike the delete task, a null result here shows only the no-internet toast.
				if (result.getResult() == null) {
					toast.noInternet();
				} else if (result.getResult().booleanValue() == true) {
					toast.make(R.string.left_group);
					fillGroupsList(getGroups());
				} else {
					toast.make(R.string.left_not_group);
				}
			}
		}

	}

	/**
	 * Syncs the groups, then redisplays them. The result is either true or a captured exception.
	 */
	private class SyncGroupsTask extends
			BaseAsyncTask<Void, Void, AsyncTaskResult<Boolean>> {

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			AsyncTaskResult<Boolean> result;
			try {
				Service.getInstance().syncGroups();
				result = new AsyncTaskResult<Boolean>(Boolean.valueOf(true));
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
			// The result is not inspected. The refresh indicator is always stopped and the local
			// list re-queried, so a failed sync still shows the stored rows.
			mListView.onRefreshComplete();
			fillGroupsList(getGroups());
		}

	}

}
