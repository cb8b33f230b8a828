/*
 * Main menu screen: four image tiles open the groups list, group creation, account settings and
 * the FAQ, and an options menu offers logout and feedback. onCreate also routes incoming intents,
 * forwarding to GroupsActivity (optionally to one group) or returning to StartActivity after
 * logout. Group creation is started for a result so that a success opens the groups list.
 * LogoutTask runs the service logout off the main thread, then relaunches this activity with the
 * logout action, which sends the user to the start screen.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.smsgruppe.R;
import com.mitarix.smsgruppe.SMSGroup;

import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.Service;

public class DashboardActivity extends Activity implements View.OnClickListener {

    private ImageView groups;
    private ImageView newGroup;
    private ImageView account;
    private ImageView faq;

    private static final String TAG = "DashboardActivity";
    /**
     * Intent actions handled in onCreate; GROUP_ID and GROUP_NUMBER are the extra keys read from
     * the incoming intent and passed on to GroupsActivity.
     */
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_FORWARD_TO_GROUPS = "forwardToGroups";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NUMBER = "groupNumber";
    /**
     * Options menu item ids, counted from Menu.FIRST so they stay distinct.
     */
    private static final int LOGOUT_ID = Menu.FIRST;
    private static final int FEEDBACK_ID = Menu.FIRST + 1;
    /**
     * Request code for group creation, matched in onActivityResult.
     */
    private static final int ACTIVITY_CREATE_GROUP = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.dashboard);

        groups = (ImageView)findViewById(R.id.imageView1);
        groups.setOnClickListener(this);

        newGroup = (ImageView)findViewById(R.id.imageView2);
        newGroup.setOnClickListener(this);

        account = (ImageView)findViewById(R.id.imageView3);
        account.setOnClickListener(this);

        faq = (ImageView)findViewById(R.id.imageView4);
        faq.setOnClickListener(this);

        if (getIntent() != null) {

            final String action = getIntent().getAction();

            if (action != null) {
                if (action.equals(ACTION_FORWARD_TO_GROUPS)) {

                    // Clearing the action on the held intent stops this same intent from
                    // triggering the forward again if it is read later.
                    getIntent().setAction(null);

                    final Bundle b = getIntent().getExtras();

                    final Intent i = new Intent(this, GroupsActivity.class);

                    // Forward to a specific group?
                    if (b != null && (b.getString(GROUP_NUMBER) != null || b.getString(GROUP_ID) != null)) {

                        Log.d(TAG, "forwardToGroup " + b.getString(GROUP_ID) + " " + b.getString(GROUP_NUMBER));

                        // Either key is enough to forward. Both extras are copied, so the one that
                        // was absent arrives as null in GroupsActivity.
                        i.setAction(GroupsActivity.ACTION_FORWARD_TO_GROUP);
                        i.putExtra(GROUP_ID, b.getString(GROUP_ID));
                        i.putExtra(GROUP_NUMBER, b.getString(GROUP_NUMBER));
                    }

                    Log.d(TAG, "Starting groups");

                    // Without a group key, GroupsActivity is opened with no action. The dashboard
                    // is not finished and stays underneath it.
                    startActivity(i);

                }
                else if (action.equals(ACTION_LOGOUT)) {
                    //We have been logged out, shift to the start activity.
                    startActivity(new Intent(getApplicationContext(), StartActivity.class));
                    // Finishing removes the dashboard, so Back from the start screen does not
                    // return to a logged-out menu.
                    finish();
                }
            }
        }

    }

    @Override
    public void onClick(final View v) {

        // Clicks are told apart by comparing view identity against the tiles captured in onCreate.
        if (v == groups) {
            final Intent intent = new Intent(this, GroupsActivity.class);
            startActivity(intent);
        }

        else if (v == newGroup) {
            final Intent intent = new Intent(this, CreateGroupActivity.class);
            // Started for a result so that a successful creation can open the groups list in
            // onActivityResult.
            startActivityForResult(intent, ACTIVITY_CREATE_GROUP);
        }

        else if (v == account) {
            final Intent intent = new Intent(this, AccountSettingsActivity.class);
            startActivity(intent);
        }

        else if (v == faq) {
            final Intent intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The group was created successfully, launch groups activity
        if( resultCode == Activity.RESULT_OK ) {
            // Only the creation request is acted on; any other request code just reaches the
            // superclass call below.
            switch(requestCode) {
                case( ACTIVITY_CREATE_GROUP ) :
                final Intent intent = new Intent(this, GroupsActivity.class);
                startActivity(intent);

                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, LOGOUT_ID, 0, R.string.logout);
        menu.add(0, FEEDBACK_ID, 0, R.string.feedback);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

        case LOGOUT_ID:
            // Logout here only sends a local broadcast; whatever receiver is registered for this
            // action does the actual work.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(SMSGroup.APPLICATION_ACTION_LOGOUT));
            break;

        case FEEDBACK_ID:
            final Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);

            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Calls Service.logout() in the background. Any exception is caught into the result so it
     * reaches onPostExecute instead of ending the worker.
     */
    private class LogoutTask extends AsyncTaskWithProgress<Void, Void, AsyncTaskResult<Boolean>> {

        public LogoutTask(final Context context) {
            super(context, R.string.logging_out);
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(final Void... params) {

            AsyncTaskResult<Boolean> result;
            try {
                result = new AsyncTaskResult<Boolean>(Service.getInstance().logout());
            } catch (final Exception e) {
                result = new AsyncTaskResult<Boolean>(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // Whatever the outcome, the dashboard is relaunched with ACTION_LOGOUT, which onCreate
            // turns into a jump to StartActivity. CLEAR_TOP removes activities stacked above it.
            final Intent intent = new Intent(DashboardActivity.this.getApplicationContext(), DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(DashboardActivity.ACTION_LOGOUT);

            DashboardActivity.this.finish();
            DashboardActivity.this.startActivity(intent);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
