/*
 * One pager page describing a group type: an image, title and description given as resource ids,
 * plus a create button. The ids and the type's ordinal go into the saved-instance bundle and are
 * read back in onCreate. This is needed because a recreated fragment is built through the
 * no-argument constructor and loses its constructor arguments. The delegate is not saved, so the
 * owner must set it again after recreation.
 */
package com.mitarix.mitarix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.smsgruppe.R;

public class GroupDetailsFragment extends Fragment {

    private static final String TAG = "GroupDetailsFragment";

    private static final String IMAGE_KEY = "com.mitarix.mitarix.GroupDetailsFragment.image";
    private static final String DESCRIPTION_KEY = "com.mitarix.mitarix.GroupDetailsFragment.description";
    private static final String TITLE_KEY = "com.mitarix.mitarix.GroupDetailsFragment.title";
    private static final String GROUP_TYPE_KEY = "com.mitarix.mitarix.GroupDetailsFragment.groupType";

    private int mImageResourceId;
    private int mTitleResourceId;
    private int mTextResourceId;
    private int mGroupType;

    private ImageView mGroupTypeImage;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private Button mCreateButton;

    private GroupDetailsFragmentDelegate delegate;

    public GroupDetailsFragment() {
        // -1 marks each resource id as unset. onSaveInstanceState skips such values, and onCreate
        // replaces them whenever a saved bundle exists.
        this(GroupType.OTHER, -1, -1, -1, null);
    }

    public void setDelegate(final GroupDetailsFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    public GroupDetailsFragmentDelegate getDelegate() {
        return delegate;
    }

    public GroupDetailsFragment(final GroupType groupType, final int imageResouceId, final int titleResouceId, final int textResourceId) {
        this(groupType, imageResouceId, titleResouceId, textResourceId, null);
    }

    public GroupDetailsFragment(final GroupType groupType, final int imageResouceId, final int titleResouceId, final int textResourceId, final GroupDetailsFragmentDelegate delegate) {
        this.delegate = delegate;

        mImageResourceId = imageResouceId;
        mTitleResourceId = titleResouceId;
        mTextResourceId = textResourceId;
        // Kept as the enum ordinal so it fits an int bundle entry and can serve directly as the
        // analytics label.
        mGroupType = groupType.ordinal();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation these saved values override whatever the no-argument constructor set.
        if(savedInstanceState != null) {
            mImageResourceId = savedInstanceState.getInt(IMAGE_KEY);
            mTextResourceId = savedInstanceState.getInt(DESCRIPTION_KEY);
            mTitleResourceId = savedInstanceState.getInt(TITLE_KEY);
            mGroupType = savedInstanceState.getInt(GROUP_TYPE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        final View v = inflater.inflate(R.layout.group_detail_fragment, container, false);

        // Assigning image
        mGroupTypeImage = (ImageView) v.findViewById(R.id.ImageView1);
        mGroupTypeImage.setImageResource(mImageResourceId);

        // Assigning title
        mTitleTextView = (TextView) v.findViewById(R.id.textView1);
        mTitleTextView.setText(mTitleResourceId);

        // Assigning description
        mDescriptionTextView = (TextView) v.findViewById(R.id.textView2);
        mDescriptionTextView.setText(mTextResourceId);

        // Assigning button action
        mCreateButton = (Button) v.findViewById(R.id.button1);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no delegate the press is ignored entirely, including the analytics event.
                if (getDelegate() != null) {

                    EasyTracker.getTracker().constructEvent(
                            "group",
                            "create_selected_group_type",
                            String.valueOf(mGroupType),
                            0L
                    );

                    // The title as shown on screen, already resolved from its resource id, is what
                    // the delegate receives as the group name.
                    getDelegate().onStartGroupPressed(mTitleTextView.getText().toString());
                }
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values still at -1 are left out of the bundle, so only real ids are restored.
        if(mImageResourceId != -1) {
            outState.putInt(IMAGE_KEY, mImageResourceId);
        }
        if(mTextResourceId != -1) {
            outState.putInt(DESCRIPTION_KEY, mTextResourceId);
        }
        if(mTitleResourceId != -1) {
            outState.putInt(TITLE_KEY, mTitleResourceId);
        }
        if(mGroupType != -1) {
            outState.putInt(GROUP_TYPE_KEY, mGroupType);
        }

        super.onSaveInstanceState(outState);
    }
}
