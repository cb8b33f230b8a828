/*
 * Shows a swipeable pager of six group types, each page a GroupDetailsFragment with its own image,
 * title and description. When a page's button is pressed, the fragment calls back through
 * GroupDetailsFragmentDelegate. This activity implements that callback by opening
 * CreateGroupWithoutLoginActivity with the page title as the group name. A successful result from
 * that screen is passed straight back to this activity's caller, and the pager closes. Analytics
 * tracking covers the visible lifetime between onStart and onStop.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.smsgruppe.R;

public class CreateGroupDetailsFragmentActivity extends FragmentActivity implements
        GroupDetailsFragmentDelegate {

    /**
     * Built with this activity as its delegate, so every page the adapter hands out reports its
     * button press back here.
     */
    private GroupDetailsAdapter mAdapter;
    private ViewPager mPager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_create_details);

        mAdapter = new GroupDetailsAdapter(getSupportFragmentManager(), this);
        mPager = (ViewPager) findViewById(R.id.pager1);
        // A negative page margin pulls neighbouring pages inward so their edges overlap the
        // current one. With an offscreen limit of 2, up to two pages on each side stay created
        // while the user swipes.
        mPager.setPageMargin(-70);
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the screen started with START_GROUP counts; a cancel
        // leaves the pager open for another choice.
        if (resultCode == Activity.RESULT_OK
                && requestCode == CreateGroupDetailsFragmentActivity.START_GROUP) {
            // The child's result data is forwarded unchanged, so whoever started this activity
            // receives it directly.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static class GroupDetailsAdapter extends FragmentPagerAdapter {

        private GroupDetailsFragmentDelegate delegate;

        public void setDelegate(final GroupDetailsFragmentDelegate delegate) {
            this.delegate = delegate;
        }

        public GroupDetailsFragmentDelegate getDelegate() {
            return delegate;
        }

        public GroupDetailsAdapter(final FragmentManager fm,
                final GroupDetailsFragmentDelegate delegate) {
            super(fm);
            this.delegate = delegate;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem: positions 0 to 5 each map to exactly one group
            // type.
            return 6;
        }

        @Override
        public Fragment getItem(final int position) {
            GroupDetailsFragment fragment;

            switch (position) {
                case 0:
                    fragment = new GroupDetailsFragment(GroupType.FRIENDS, R.drawable.friends_group,
                            R.string.group_detail_friends_title,
                            R.string.group_detail_friends_description);
                    break;
                case 1:
                    fragment = new GroupDetailsFragment(GroupType.WORK, R.drawable.work_group,
                            R.string.group_detail_coworkers_title,
                            R.string.group_detail_coworkers_description);
                    break;
                case 2:
                    fragment = new GroupDetailsFragment(GroupType.STUDY, R.drawable.study_group,
                            R.string.group_detail_studygroup_title,
                            R.string.group_detail_studygroup_description);
                    break;
                case 3:
                    fragment = new GroupDetailsFragment(GroupType.SPORT, R.drawable.sports_group,
                            R.string.group_detail_team_title,
                            R.string.group_detail_team_description);
                    break;
                case 4:
                    fragment = new GroupDetailsFragment(GroupType.FAMILY, R.drawable.family_group,
                            R.string.group_detail_family_title,
                            R.string.group_detail_family_description);
                    break;
                case 5:
                    fragment = new GroupDetailsFragment(GroupType.OTHER, R.drawable.custom_group,
                            R.string.group_detail_custom_title,
                            R.string.group_detail_custom_description);
                    break;
                default:
                    fragment = null;
                    break;

            }

            return fragment;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // FragmentPagerAdapter may return a fragment the FragmentManager already holds, for
            // example after recreation, without calling getItem. Such a fragment has no delegate
            // because delegates are not saved, so setting it here on every instantiation keeps the
            // create button wired.
            final Object obj = super.instantiateItem(container, position);
            if (obj instanceof GroupDetailsFragment) {
                ((GroupDetailsFragment) obj).setDelegate(getDelegate());
            }
            return obj;
        }

    }

    @Override
    public void onStartGroupPressed(final String group) {
        final Intent intent = new Intent(CreateGroupDetailsFragmentActivity.this,
                CreateGroupWithoutLoginActivity.class);
        // The displayed title text, not the group type, travels as the group name under this extra
        // key.
        intent.putExtra(CreateGroupWithoutLoginActivity.GROUP_NAME_KEY, group);

        startActivityForResult(intent, START_GROUP);
    }

    /**
     * Request code sent with startActivityForResult and matched in onActivityResult.
     */
    private static final int START_GROUP = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the tracker sees exactly when this screen is
        // visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
