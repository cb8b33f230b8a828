/*
 * Shows one SMS group as three tabs: messages, members and a map. It first loads the group's row
 * from the local database, found by the id or the service number in the launching Intent. The two
 * lists are pull-to-refresh lists filled from cursors over the message and smsgroup_user tables.
 * Pulls, menu items and returning sub-activities start background tasks that sync through Service,
 * then requery the database on the UI thread and rebind the list being shown. Adapters, menus and
 * queries all read groupId, isAdmin, numbersVisibleToAll and limit, so onCreate fills them before
 * it builds any tab.
 */
package com.mitarix.mitarix;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitarix.mitarix.util.CarrierUtil;
import com.mitarix.mitarix.util.ContactImageUtil;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.Service;
import se.mitarix.sms.service.TypeNotSupportedException;
import se.mitarix.sms.widget.DateTextField;
import se.mitarix.sms.widget.HtmlTextField;

/**
 * Hosts the three tabs and listens for tab switches, so that the action button, its click target
 * and the list contents always match the selected tab.
 */
public class GroupActivity extends TabActivity implements TabHost.OnTabChangeListener {
	
	private static final boolean DEBUG = false;
	
	private static final String TAG = "GroupActivity";
	
	/**
	 * Intent extra keys; when both are present, the group id is used for the lookup and the
	 * service number is then reloaded from the database row.
	 */
	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NUMBER = "groupNumber";
	private String groupId;
	private String groupName;
	private String groupNumber;
	
	public static final String ACTION_SHOW_GROUP = "se.mitarix.sms.ACTION_SHOW_GROUP";
	
	private TabHost mTabHost;
	private PullToRefreshListView mMessagesList;
	private PullToRefreshListView mMembersList;
	private LinearLayout mapLayout;
	
	private Button action;
	private ImageView header;
	
	private HtmlTextField groupHeader;
	private ProgressDialog dialog;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * choose which sync to run.
	 */
	protected static final int ACTIVITY_SENT_NEW_MESSAGE = 0;
	protected static final int ACTIVITY_ADDED_NEW_MEMBERS = 1;
	
	private boolean isAdmin = false;
	private boolean everyoneCanInvite = true;
	private boolean numbersVisibleToAll = true;
	
	private Toaster toast;
	
	private static final String MESSAGES_TAB = "messages";
	private static final String MEMBERS_TAB = "members";
	private static final String MAP_TAB = "map";
	
	/**
	 * Item ids for the context menus, handled in onContextItemSelected, and for the options menu,
	 * handled in onOptionsItemSelected.
	 */
	private static final int REMOVE_ID = Menu.FIRST+1;
	private static final int SETTINGS_ID = Menu.FIRST;
	private static final int REFRESH_ID = Menu.FIRST+1;
	private static final int SHARE_ID = Menu.FIRST+2;
	private static final int VIEW_ID = Menu.FIRST+3;
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * How many of the newest messages getMessages returns; each pull-down for older messages
	 * raises it by 10, and it never drops back while the activity lives.
	 */
	private long limit = 10;
	
	private static HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * Static, so one decoded placeholder drawable is shared by every instance of this activity and
	 * every message row.
	 */
	private static Drawable defaultImage;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Asks for a 32-bit window surface before any content is set.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        if(bitmaps == null)
        	bitmaps = new HashMap<String, Bitmap>();
        
        //cache this so we wont need to fetch it all the time, this will not be cleared
        if(defaultImage == null)
        	defaultImage = getResources().getDrawable(R.drawable.no_image_image);
        
        toast = new Toaster(this);
        
        Cursor cur;
        //find the group in the cursor
        Intent intent = getIntent();
        // Without extras no group is looked up, and the fields keep their defaults.
        if (intent != null && intent.getExtras() != null) {
        	groupId = (String) intent.getExtras().get(GROUP_ID);
        	groupNumber = intent.getExtras().getString(GROUP_NUMBER);
        	// Both queries select the same columns, so the reading code below works for either
        	// lookup key.
        	if (groupId != null) { //we seem to have a group id, fetch group from db 
        		cur = ConnectionAdapter.getConnection().rawQuery("select id, isadmin, service_nr, invite_by_all, name,show_numbers_to_all from smsgroup where id = ?",
    	        		new String[]{groupId});
        	}
        	else if (groupNumber != null) { //fetch group from db by its service number
        		cur = ConnectionAdapter.getConnection().rawQuery("select id, isadmin, service_nr, invite_by_all, name,show_numbers_to_all from smsgroup where service_nr = ?",
    	        		new String[]{groupNumber});
        	}
        	else {
        		// Neither key was given, so there is nothing to show and the activity ends before
        		// inflating its layout.
        		finish();
        		return;
        	}
	        
	        // No matching group row: the cursor is closed before finishing, because nothing else
	        // would close it.
	        if (!cur.moveToFirst()) {
	        	cur.close();
	        	finish();
	        	return;
	        }
	        
	        groupId = cur.getString(cur.getColumnIndex("id"));
        	// The boolean columns are stored as shorts; only the value 1 counts as true.
        	isAdmin = cur.getShort(cur.getColumnIndex("isadmin")) == 1;
        	groupNumber = cur.getString(cur.getColumnIndex("service_nr"));
        	everyoneCanInvite = cur.getShort(cur.getColumnIndex("invite_by_all")) == 1;
        	groupName = cur.getString(cur.getColumnIndex("name"));
        	numbersVisibleToAll = cur.getShort(cur.getColumnIndex("show_numbers_to_all")) == 1;
        	
        	cur.close();
        }
        
        // The layout is inflated only after the group row is read, because the header text and the
        // tab setup use groupName and groupId.
        setContentView(R.layout.group);
        
        groupHeader = (HtmlTextField) findViewById(R.id.groupNameHeader);
        groupHeader.setText(groupName);
        
        action = (Button) findViewById(R.id.actionButton1);
        
        header = (ImageView) findViewById(R.id.smsgroup_logo);
        // Tapping the logo returns to the dashboard.
        header.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(GroupActivity.this, DashboardActivity.class));
        	}
		});
        
        // mTabHost provide the tabs title bar.
        mTabHost = getTabHost();
        
        //Set the separator
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.menu_separator);
        
        //Listen for tab change
        mTabHost.setOnTabChangedListener(this);
		
		//List the messages from the group
		mMessagesList = (PullToRefreshListView)findViewById(R.id.listView1);
		// Long-pressing a message opens the Share/View context menu built in onCreateContextMenu.
		registerForContextMenu(mMessagesList.getRefreshableView());
		// Both ends refresh: pulling down from the top fetches older messages, and pulling up from
		// the bottom syncs new ones.
		mMessagesList.setMode(Mode.BOTH);
		
		//TODO divider color should come from resource
		mMessagesList.getRefreshableView().setDivider(new ColorDrawable(0xFFEEEEEE));
		mMessagesList.getRefreshableView().setDividerHeight(1);
		
		//fill the label at the header label
		mMessagesList.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getText(R.string.pull_to_refresh_pull_refresh_label));
		
		//fill the label at the header label
		mMessagesList.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getText(R.string.pull_to_refresh_release_refresh_label));
		
		// Each pull starts a new task; the task ends the refresh animation in onPostExecute.
		mMessagesList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				EasyTracker.getTracker().constructEvent("group", "get_older_messages", null, 0L);
				// Older messages: this task also raises limit so that the extra rows become
				// visible.
				new SyncMessagesWithDateTask(GroupActivity.this).execute();
		    }

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				EasyTracker.getTracker().constructEvent("group", "refresh_messages", null, 0L);
				// New messages: this re-reads with the current limit and scrolls to the last row.
				new SyncMessagesTask(GroupActivity.this).execute();
			}
		});
		
		//List the members of the group
		mMembersList = (PullToRefreshListView)findViewById(R.id.listView2);
		// Only admins get a context menu on members, and its only item removes a member.
		if(isAdmin) {
			//set context menu to delete contact
			registerForContextMenu(mMembersList.getRefreshableView());
		}
		//fill the label at the header label
		mMembersList.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getText(R.string.pull_to_refresh_pull_refresh_label));
		
		//fill the label at the header label
		mMembersList.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getText(R.string.pull_to_refresh_release_refresh_label));
				
		// Pulling the members list runs a full group sync, which then refreshes whichever tab is
		// showing.
		mMembersList.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				EasyTracker.getTracker().constructEvent("group", "refresh_members", null, 0L);
				new SyncGroupTask(GroupActivity.this).execute();
			}
		});
		
        // mapLayout is looked up here, but the map tab's content comes from the GroupMapActivity
        // intent below.
        mapLayout = (LinearLayout)findViewById(R.id.linearLayout1);
        
        // Create the messages tab.
        setupTab(mMessagesList, getResources().getDrawable(R.drawable.messages_menu_selector), MESSAGES_TAB);
        // Create the members tab.
        setupTab(mMembersList, getResources().getDrawable(R.drawable.members_menu_selector), MEMBERS_TAB);
        // Create the maps tab.
        Intent mapIntent = new Intent(this, GroupMapActivity.class);
        // The map activity gets the group id so it can show that group's locations.
        mapIntent.putExtra(GROUP_ID, groupId);
        setupTab(mapIntent, getResources().getDrawable(R.drawable.map_menu_selector), MAP_TAB);
        
        // Index 1 is the members tab, the second one added, so the group opens on its member list.
        mTabHost.setCurrentTab(1); //select the Member tab
    }
	
	/**
	 * Builds a tab whose content is an existing view; the factory hands back the same view each
	 * time, whatever tag it is given.
	 */
	private void setupTab(final View view, final Drawable icon, final String tag) {
        View tabview = createTabView(mTabHost.getContext(), icon);
        TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabContentFactory() {
            public View createTabContent(String tag) { return view; }
        });
        mTabHost.addTab(tabSpec);
    }
	
	/**
	 * Builds a tab whose content is a separate activity started from the intent;
	 * getCurrentActivity returns it while that tab is selected.
	 */
	private void setupTab(final Intent intent, final Drawable icon, final String tag) {
        View tabview = createTabView(mTabHost.getContext(), icon);
        TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        mTabHost.addTab(tabSpec);
    }

    /**
     * Inflates the icon-only tab indicator; the selector drawables switch the icon between
     * selected and unselected states.
     */
    private static View createTabView(final Context context, final Drawable icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.menu_tab, null);
        final ImageView iv = (ImageView) view.findViewById(R.id.tabIcon);
        iv.setImageDrawable(icon);
        iv.setScaleType(ScaleType.CENTER_INSIDE);
        return view;
    }

	/**
	 * The button is hidden first and then set up for the new tab; on the map tab it stays hidden.
	 * Each visit to a list tab requeries the database, so the shown data matches local storage.
	 */
	@Override
	public void onTabChanged(String tabId) {
		action.setVisibility(View.INVISIBLE);
		
	    if (tabId.equals(MEMBERS_TAB)) {
	    	EasyTracker.getTracker().constructEvent("group", "view_members", null, 0L);
	    	//Get the members from the members table
	    	fillMembersList(getMembers());
	    	
	    	
	    	// The click listener is replaced on every switch, so the button always starts the
	    	// activity that belongs to the visible tab.
	    	action.setText(R.string.add_members);
	    	action.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent(getBaseContext(), AddMembersActivity.class);
					intent.putExtra(AddMembersActivity.GROUP_ID, groupId);
					intent.putExtra(AddMembersActivity.GROUP_NAME, groupName);
					startActivityForResult(intent, ACTIVITY_ADDED_NEW_MEMBERS);		
				}
			});
	    	// Members may be added by an admin, or by anyone when the group allows invites by all.
	    	action.setVisibility(isAdmin || everyoneCanInvite ? View.VISIBLE : View.INVISIBLE);
			
	    }
	    if (tabId.equals(MESSAGES_TAB)) {
	    	EasyTracker.getTracker().constructEvent("group", "view_messages", null, 0L);
	    	//Get the messages from the messages table
			fillMessagesList(getMessages(limit));
			
			action.setText(R.string.new_message);
			action.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(), NewMessageActivity.class);
					intent.putExtra(NewMessageActivity.GROUP_NUMBER, groupNumber);
					intent.putExtra(NewMessageActivity.GROUP_NAME, groupName);
					startActivityForResult(intent, ACTIVITY_SENT_NEW_MESSAGE);		
				}
			});
			action.setVisibility(View.VISIBLE);
			// Rows are sorted oldest first, so selecting count-1 scrolls to the newest message.
			mMessagesList.getRefreshableView().setSelection(mMessagesList.getRefreshableView().getCount()-1); //scroll to bottom
	    }
	    
	    if (tabId.equals(MAP_TAB)) {
	    	EasyTracker.getTracker().constructEvent("group", "view_map", null, 0L);
	    	// The map tab's content is a GroupMapActivity; the cast depends on that tab being
	    	// current when this runs.
	    	GroupMapActivity activity = (GroupMapActivity) this.getCurrentActivity();
	    	activity.refreshLocations();
	    }
	}

	/**
	 * Builds the long-press menu from the pressed row's on-screen state. The menu item ids are
	 * read back in onContextItemSelected.
	 */
	@Override
     public void onCreateContextMenu(ContextMenu menu, View v,
                                     ContextMenuInfo menuInfo) { //long click action in listview
         super.onCreateContextMenu(menu, v, menuInfo);
         
         //if view is members list, then inflate member menu
         if(isAdmin && v == mMembersList.getRefreshableView()) {
        	 AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        	 // info.position counts rows of the list view's own adapter, header rows included, so
        	 // the item is fetched from that same adapter rather than from the inner
        	 // MembersAdapter.
        	 Cursor cur = (Cursor) mMembersList.getRefreshableView().getAdapter().getItem(info.position);
        	 String name = cur.getString(cur.getColumnIndex("name"));
        	 // Empty or whitespace-only names fall back to the localized nameless label; the name
        	 // may hold HTML, so the header title is rendered through Html.fromHtml.
        	 if(name == null || (name != null && name.trim().length() == 0))
     			name = getString(R.string.nameless);
        	 
        	 menu.setHeaderTitle(Html.fromHtml(name));
        	 menu.add(0, REMOVE_ID, 0, R.string.remove_user);
         }
         if(v == mMessagesList.getRefreshableView()) {
        	 menu.setHeaderTitle(R.string.message);

        	 // An image row that has a loaded bitmap offers Share and View; a text row offers only
        	 // Share; an image row still loading offers neither item.
        	 ImageView image = (ImageView) ((AdapterContextMenuInfo) menuInfo).targetView.findViewById(R.id.imageView1);
        	 if(image.isShown() && image.getDrawable() != null) {
            	 menu.add(0, SHARE_ID, 0, R.string.share);
            	 menu.add(0, VIEW_ID, 1, R.string.view);
	         } 
	         else if(((AdapterContextMenuInfo) menuInfo).targetView.findViewById(R.id.messageTextView).isShown()) {
	          	 menu.add(0, SHARE_ID, 0, R.string.share);
	         }
         }
     }
	
	@Override
     protected void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
         // Cancelled or failed sub-activities skip the toast and the sync.
         if (resultCode == RESULT_OK) {
             switch (requestCode) {
                 case ACTIVITY_SENT_NEW_MESSAGE:
                	 Toast.makeText(this, R.string.message_sent, Toast.LENGTH_SHORT).show();
                	 //sync the messagesList
                	 new SyncMessagesTask(this).execute();
                     break;
                 case ACTIVITY_ADDED_NEW_MEMBERS:
                	 Toast.makeText(this, R.string.members_added, Toast.LENGTH_SHORT).show();
                	 //sync the members list
                	 new SyncGroupTask(this).execute();
                     break;
             }
         }
         super.onActivityResult(requestCode, resultCode, data);
     }
	
	@Override
     public boolean onContextItemSelected(MenuItem item) { //longclick action in listview
         // info carries the position of the long-pressed row; the same adapter lookup as in
         // onCreateContextMenu maps it back to a cursor row.
         AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
         switch (item.getItemId()) {
             case REMOVE_ID:
             	if(info != null) {
             		// Removal is keyed by group id and member phone number, passed in that order
             		// to RemoveUserTask.
             		Cursor cur = (Cursor) mMembersList.getRefreshableView().getAdapter().getItem(info.position);
                	String number = cur.getString(cur.getColumnIndex("phone_nr"));
                	new RemoveUserTask(GroupActivity.this).execute(groupId, number);
                }
                 return true;
             case SHARE_ID:
             	if(info != null) {
             		
         			Cursor message = (Cursor) mMessagesList.getRefreshableView().getAdapter().getItem(info.position);
         			String mmsId = message.getString(message.getColumnIndex("mms_id"));
         			
         			Intent intent = new Intent(Intent.ACTION_SEND);
         			
         			// MMS rows share the image file from local storage under the key
         			// groupId-mmsId; if that lookup gives null, the intent is sent without a type
         			// or stream.
         			if(mmsId != null && mmsId.length() > 0) {
         				Uri uri = Service.getInstance().getLocalMMS(groupId+"-"+mmsId);
         				
         				if(uri != null) {
         					intent.setType("image/*");
         					intent.putExtra (Intent.EXTRA_STREAM, uri);
         				}
         			} else {
         				// Text rows are shared as plain text in the form "name (time): message",
         				// ending with the app signature.
         				intent.setType("text/plain");
             			String name = message.getString(message.getColumnIndex("name"));
             			if(name == null || (name != null && name.trim().length() == 0))
             				name = getString(R.string.nameless);
             			name = Html.fromHtml(name).toString();
             			
             			// _id is the message's unixtime in seconds; multiplying by 1000 gives the
             			// milliseconds Date expects, for example 1,500,000,000 becomes
             			// 1,500,000,000,000.
             			String time = DateFormat.getDateTimeInstance().format(new Date(message.getLong(message.getColumnIndex("_id")) * 1000));
             			intent.putExtra(android.content.Intent.EXTRA_TEXT, name + " (" + time + ")" + ": "+Html.fromHtml(message.getString(message.getColumnIndex("msg")))+"\n\nVia Mitarix");
         			}
         			startActivity(Intent.createChooser(intent, getString(R.string.share)));
         			return true;
                }
             case VIEW_ID:
            	 if(info != null) {
             		
         			Cursor message = (Cursor) mMessagesList.getRefreshableView().getAdapter().getItem(info.position);
         			String mmsId = message.getString(message.getColumnIndex("mms_id"));
         			
         			Intent intent = new Intent(Intent.ACTION_VIEW);
         			
         			if(mmsId != null && mmsId.length() > 0) {
         				Uri uri = Service.getInstance().getLocalMMS(groupId+"-"+mmsId);
         				
         				if(uri != null) {
         					intent.setType("image/*");
         					intent.setDataAndType(uri, "image/*");
         				}
         			} else {
         				intent.setType("text/plain");
             			String name = message.getString(message.getColumnIndex("name"));
             			if(name == null || (name != null && name.trim().length() == 0))
             				name = getString(R.string.nameless);
             			name = Html.fromHtml(name).toString();
             			
             			String time = DateFormat.getDateTimeInstance().format(new Date(message.getLong(message.getColumnIndex("_id")) * 1000));
             			intent.putExtra(android.content.Intent.EXTRA_TEXT, name + " (" + time + ")" + ": "+Html.fromHtml(message.getString(message.getColumnIndex("msg")))+"\n\nVia Mitarix");
         			}
         			startActivity(Intent.createChooser(intent, getString(R.string.view)));
         			return true;
                }
         }
         return super.onContextItemSelected(item);
     }
	
	@Override
     protected void onResume() {
         super.onResume();
         // Fades this activity in whenever it comes back to the foreground.
         overridePendingTransition(R.anim.fade_in, 0);
     }
	
	@Override
     public boolean onCreateOptionsMenu(Menu menu) { //create the menu
         // The base result decides whether the menu is shown; two fixed items are added after it.
         boolean result = super.onCreateOptionsMenu(menu);
         //inflate the settings menu
         menu.add(0, SETTINGS_ID, 0, R.string.settings);
         //inflate the refresh menu
         menu.add(0, REFRESH_ID, 0, R.string.refresh);
         
         return result;
     }
	
	@Override
     public boolean onOptionsItemSelected(MenuItem item) { //menu actions
         switch (item.getItemId()) {
             case SETTINGS_ID:
                 // Settings open for this group, keyed by its id.
                 Intent intent = new Intent(this, GroupSettingsActivity.class);
                 intent.putExtra(GroupSettingsActivity.GROUP_ID_KEY, groupId);
                 startActivity(intent);
                 break;
             case REFRESH_ID:
            	 // A full group sync; its onPostExecute reloads whichever tab is showing.
            	 new SyncGroupTask(this).execute();
            	 break;
         }
         return super.onOptionsItemSelected(item);
     }
	
	/**
	 * A new adapter is built on every call; startManagingCursor ties the cursor to the activity's
	 * lifecycle. Admins always see phone numbers, whatever the group setting.
	 */
	private void fillMembersList(Cursor c) {
		startManagingCursor(c);
		mMembersList.setAdapter(new MembersAdapter(this, c, numbersVisibleToAll || isAdmin));
	}
	
	/**
	 * Holder for per-row view references and the row's cursor position.
	 */
	static class ViewHolder {
		int position;
		Cursor cursor;
		ImageView image;
		ProgressBar progress;
	}
	  
	/**
	 * On the first call, sets a new MessagesAdapter and the tap handler. Later calls find the list
	 * adapter wrapped in a HeaderViewListAdapter by the pull-to-refresh list. The inner
	 * MessagesAdapter then swaps in the new cursor through changeCursor, which closes the old one;
	 * the activity stops managing the old one first, as it can't requery a closed cursor on
	 * restart. This keeps the MMS bitmap cache alive across reloads.
	 */
	private void fillMessagesList(Cursor c) {
	    startManagingCursor(c);
        if(mMessagesList.getRefreshableView().getAdapter() == null) {
        	mMessagesList.setAdapter(new MessagesAdapter(this, c));
        	
        	// Tapping a row with a visible image opens it in a viewer; tapping a text row does
        	// nothing.
        	mMessagesList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ImageView image = (ImageView) view.findViewById(R.id.imageView1);
		        	if(image.isShown() && image.getDrawable() != null) {
         					
         			Cursor message = (Cursor) mMessagesList.getRefreshableView().getAdapter().getItem(position);
         			String mmsId = message.getString(message.getColumnIndex("mms_id"));
         			
         			Intent intent = new Intent(Intent.ACTION_VIEW);
         			
         			if(mmsId != null && mmsId.length() > 0) {
         				Uri uri = Service.getInstance().getLocalMMS(groupId+"-"+mmsId);
         					
         				if(uri != null) {
         					intent.setType("image/*");
         					intent.setDataAndType(uri, "image/*");
         				}
         			}
         			
         			startActivity(Intent.createChooser(intent, getString(R.string.view)));
         		}
				}
			});
        } else {
        	((MessagesAdapter) ((HeaderViewListAdapter) mMessagesList.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        	
        	// If the wrapped adapter is of another type, a new MessagesAdapter replaces it;
        	// otherwise only the cursor is swapped.
        	if(!(((HeaderViewListAdapter) mMessagesList.getRefreshableView().getAdapter()).getWrappedAdapter() instanceof MessagesAdapter)) {
        		mMessagesList.setAdapter(new MessagesAdapter(this, c));
        	} else {
        		stopManagingCursor(((MessagesAdapter) ((HeaderViewListAdapter) mMessagesList.getRefreshableView().getAdapter()).getWrappedAdapter()).getCursor());
        		((MessagesAdapter) ((HeaderViewListAdapter) mMessagesList.getRefreshableView().getAdapter()).getWrappedAdapter()).changeCursor(c);
        	}
        }
        
	}
	
	/**
	 * Aliases the member id to _id, because CursorAdapter needs a column of that name; rows are
	 * sorted by name.
	 */
	private Cursor getMembers() {
		return ConnectionAdapter.getConnection().rawQuery("select u.id as _id, u.name, u.phone_nr, u.is_admin, carrier "
    			+ "from smsgroup_user u where u.group_id = ? order by name",
		        		new String[]{groupId});
	}
	
	/**
	 * Returns the newest limit messages, oldest first. It counts the group's rows, then skips
	 * count-limit of them in unixtime order. Example: 25 messages and limit 10 give offset 15, so
	 * rows 16 to 25 come back. A limit below 10 is raised to 10.
	 */
	private Cursor getMessages(long limit) {
		long min = 10;
		if (limit < min) limit = min; 
		long count = 0;
		// If the count query returns no row, count stays 0 and the offset is clamped to 0.
		Cursor cur = ConnectionAdapter.getConnection().rawQuery("select count(*) from message where group_id=?", new String[]{groupId});
    	if (cur.moveToFirst()) {
    		count = cur.getLong(0);
    		cur.close();
    	}
    	
    	// show only the newest messages
    	long offset = count - limit;
    	// With fewer messages than limit, the offset would be negative, so it is clamped and all
    	// messages are returned.
    	if (offset < 0) offset = 0;
    	
    	// unixtime is aliased to _id, the key CursorAdapter needs and the value later used as each
    	// row's item id. The left join keeps messages whose sender has no member row; name and
    	// phone_nr are then null.
    	return ConnectionAdapter.getConnection().rawQuery("select m.unixtime as _id, m.group_id, m.user_id, m.msg, m.is_this_user, u.name, m.mms_id, u.phone_nr "
    			+ "from message m left join smsgroup_user u on (m.group_id = u.group_id and m.user_id = u.id) where m.group_id = ? order by m.unixtime limit ? offset ?",
		        		new String[]{groupId, ""+limit, ""+offset});
	}
	
	/**
	 * Binds member rows: name, optional phone number, contact photo, carrier logo and admin badge.
	 */
	private class MembersAdapter extends CursorAdapter {

		private final LayoutInflater inflater;
		private int nameIndex;
		private int numberIndex;
		private int adminIndex;
		private int carrierIndex;
		private boolean numbersVisible;

		public MembersAdapter(Context context, Cursor cursor) {
			this(context, cursor, true);
		}
		
		/**
		 * Column indexes are read once from the cursor here; every later cursor must have the same
		 * columns in the same order, as getMembers always returns.
		 */
		public MembersAdapter(Context context, Cursor cursor, boolean numbersVisibleToAll) {
			super(context, cursor);
			
			nameIndex = cursor.getColumnIndex("name");
            numberIndex = cursor.getColumnIndex("phone_nr");
            adminIndex = cursor.getColumnIndex("is_admin");
            carrierIndex = cursor.getColumnIndex("carrier");
            this.numbersVisible = numbersVisibleToAll;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			HtmlTextField name = (HtmlTextField) view.findViewById(R.id.member_name);
			TextView number = (TextView) view.findViewById(R.id.member_number);
			ImageView admin = (ImageView) view.findViewById(R.id.imageView1);
			ImageView carrier = (ImageView) view.findViewById(R.id.imageView2);
			ImageView member = (ImageView) view.findViewById(R.id.imageView3);
			
			// CarrierUtil returns -1 when it has no logo for the carrier; the icon is then hidden
			// but still takes up its space.
			int carrierId = CarrierUtil.getCarrierImageResource(cursor.getString(carrierIndex));
			if(carrierId != -1) {
				carrier.setVisibility(View.VISIBLE);
				carrier.setImageResource(carrierId);
			} else
				carrier.setVisibility(View.INVISIBLE);
			
			String nameTmp = cursor.getString(nameIndex);
			// Blank names show the localized nameless label.
			if(nameTmp == null || (nameTmp != null && nameTmp.trim().length() == 0))
				nameTmp = getString(R.string.nameless);
			
			name.setText(nameTmp);
			number.setText(cursor.getString(numberIndex));
			
			// The contact photo is looked up only when the row has a non-blank number; the default
			// image is used when the lookup finds none or there is no number.
			if(number.getText().toString().trim().length() > 0) {
				Bitmap image = ContactImageUtil.getContactImage(number.getText().toString());
				
				if(image == null)
					member.setImageResource(R.drawable.no_image_image);
				else
					member.setImageBitmap(image);
			} else
				member.setImageResource(R.drawable.no_image_image);
			
			// GONE rather than INVISIBLE, so a hidden number takes no space in the row.
			if(numbersVisible)
				number.setVisibility(View.VISIBLE);
			else
				number.setVisibility(View.GONE);
			
			// show the admin icon only for admins
			if (cursor.getInt(adminIndex)!=1) {
				admin.setVisibility(View.INVISIBLE);
			}
			else {
				admin.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.member_row_rel, parent, false);
		}
		
	}
	
	/**
	 * Decodes an image file scaled down to about the list's inner width. It reads the bounds
	 * first, then decodes again with a power-of-two sample size. On an IOException it returns
	 * null.
	 */
	private Bitmap decodeFile(Uri file) {
		
		Bitmap bitmap = null;
		
		try {
			
			BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only the image size; it allocates no pixel memory.
	        o.inJustDecodeBounds = true;
	        FileInputStream fis = new FileInputStream(file.getPath());
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();
	        
	        int scale = 1;
	        // maxSize is the list width minus its horizontal padding, the widest an image can be
	        // drawn in a row.
	        int maxSize = mMessagesList.getWidth()-(mMessagesList.getPaddingLeft() + mMessagesList.getPaddingRight());
	        if (o.outHeight > maxSize || o.outWidth > maxSize) {
	            // The sample size is 2 raised to the rounded base-2 log of largest side divided by
	            // maxSize. Example: a 2000 px side and maxSize 480 give 2000/480 ≈ 4.17, log2 ≈
	            // 2.06, rounded to 2, so scale is 4 and the decode is 500 px.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }
	
	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        // inSampleSize makes the decoder keep one pixel in scale along each axis, so memory
	        // use shrinks by scale squared.
	        o2.inSampleSize = scale;
	        fis = new FileInputStream(file.getPath());
	        bitmap = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();
		} catch(IOException e) {}
        
        return bitmap;
	}
	
	/**
	 * Fetches one MMS through Service with a progress dialog, then redraws the message rows when a
	 * file came back.
	 */
	private class GetMmsTask extends AsyncTaskWithProgress<String, Void, AsyncTaskResult<Uri>> {
    	
    	public GetMmsTask(Context activity) {
    		super(activity, R.string.getting_mms);       
        }
    	
		@Override
		protected AsyncTaskResult<Uri> doInBackground(String... mmsId) {
			try {
				// mmsId[0] is the MMS id; the group id comes from the enclosing activity.
				return new AsyncTaskResult<Uri>(Service.getInstance().getMMS(mmsId[0], groupId));
			} catch (Exception e) {
				return new AsyncTaskResult<Uri>(e);
			}
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Uri> res) {
			
			super.onPostExecute(res);
			
			// On error the shared handler runs first; an unsupported MMS type also gets its own
			// toast. A null result with no error gets a could-not-get toast.
			if(res.isError()) {
        		handleException(res);
        		if(res.getError() instanceof TypeNotSupportedException)
        			toast.make(R.string.mms_not_currently_supported);
        	} else if(res.getResult() == null) {
        		toast.make(R.string.could_not_get_mms);
        	} else {
        		((MessagesAdapter) ((HeaderViewListAdapter) mMessagesList.getRefreshableView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        	}
		}
	}
	
	/**
	 * Binds message rows: sender header, text or MMS image. It also holds an in-memory bitmap
	 * cache and a list of MMS keys that failed to load. Both live as long as the adapter, which
	 * fillMessagesList keeps across reloads.
	 */
	private class MessagesAdapter extends CursorAdapter {

		private final LayoutInflater inflater;
		private int messageIndex;
		private int nameIndex;
		private int timeIndex;
		private int mmsIdIndex;
		private int numberIndex;
		private LruCache<String, Bitmap> mmsCache;
		private ArrayList<String> noMmsAvailable;

		public MessagesAdapter(Context context, Cursor cursor) {
			// Passing false turns off auto-requery; the list changes only through changeCursor or
			// notifyDataSetChanged.
			super(context, cursor, false);
			messageIndex = cursor.getColumnIndex("msg");
            nameIndex = cursor.getColumnIndex("name");
            timeIndex = cursor.getColumnIndex("_id");
            mmsIdIndex = cursor.getColumnIndex("mms_id");
            numberIndex = cursor.getColumnIndex("phone_nr");
			inflater = LayoutInflater.from(context);
			
			ActivityManager activityManager = (ActivityManager) GroupActivity.this.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
			int memClass = activityManager.getMemoryClass();
			// The cache may use a quarter of the app's memory class, counted in bytes; for
			// example, a memory class of 32 MB gives 1024*1024*32/4, which is 8 MB.
			final int cacheSize = 1024 * 1024 * memClass / 4;
			
			mmsCache = new LruCache<String, Bitmap>(cacheSize) {
	            // Measures each entry by its pixel buffer size, rows times bytes per row, to match
	            // the byte budget above.
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap) {
	                // The cache size will be measured in bytes rather than number
	                // of items.
	                return bitmap.getRowBytes() * bitmap.getHeight();
	            }
	        };
			
			// Keys of MMS images that could not be fetched or decoded. Rows with these keys are
			// never fetched again while this adapter lives.
			noMmsAvailable = new ArrayList<String>();
		}

		/**
		 * Reads the previous row first, then steps back to the current one. It hides the sender
		 * header when the same user posted shortly before. For MMS rows, it shows a cached bitmap
		 * or starts a background load.
		 */
		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			
			//previous message, used to hide the header of consecutive messages from the same user
			long id = -1;
			long userId = -1;
			
			// On the first row moveToPrevious fails and leaves the cursor before the first row, so
			// id and userId stay -1 and moveToNext returns to row 0; on other rows it returns to
			// the original row as well.
			if(cursor.moveToPrevious()) {
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				userId = cursor.getLong(cursor.getColumnIndex("user_id"));
			}
			
			// The cursor must be back on the row being bound before any column is read below.
			cursor.moveToNext();
			
			HtmlTextField name = (HtmlTextField) view.findViewById(R.id.nameTextView);
			HtmlTextField message = (HtmlTextField) view.findViewById(R.id.messageTextView);
			final DateTextField date = (DateTextField) view.findViewById(R.id.timeTextView);
			
			String nameTmp = cursor.getString(nameIndex);
			if(nameTmp == null || (nameTmp != null && nameTmp.trim().length() == 0))
				nameTmp = getString(R.string.nameless);
			
			name.setText(nameTmp);
			date.setText(cursor.getString(timeIndex));
			final String mmsId = cursor.getString(mmsIdIndex);
			message.setText(cursor.getString(messageIndex));
			
			final ImageView member = (ImageView) view.findViewById(R.id.imageView3);
			
			// The header collapses only when a previous row exists, has the same user_id, and its
			// _id (unixtime in seconds) differs from this row's by less than five minutes, 5*60;
			// otherwise name, time and photo are shown.
			if(userId != -1 && userId == cursor.getLong(cursor.getColumnIndex("user_id")) 
					&& id != -1 && (cursor.getLong(cursor.getColumnIndex("_id")) - id) < 5*60) {
				name.setVisibility(View.GONE);
				date.setVisibility(View.GONE);
				member.setVisibility(View.GONE);
			} else {
				name.setVisibility(View.VISIBLE);
				date.setVisibility(View.VISIBLE);
				member.setVisibility(View.VISIBLE);
			}
			
			final String number = cursor.getString(numberIndex);
			
			// The contact photo is looked up by phone number only when the group shows numbers to
			// all. Otherwise the default image replaces what a recycled row showed before.
			if(number != null && number.trim().length() > 0 && numbersVisibleToAll) {
				Bitmap image = ContactImageUtil.getContactImage(number); //TODO cache this
				
				if(image == null)
					member.setImageDrawable(defaultImage);
				else
					member.setImageBitmap(image);
			} else
				member.setImageDrawable(defaultImage);
			
			// A null mms_id marks a text message. Any non-null value, even an empty one, takes the
			// image branch.
			if(mmsId == null) {
				message.setVisibility(View.VISIBLE);
				view.findViewById(R.id.imageFrame).setVisibility(View.GONE);
			} else {
	    		message.setVisibility(View.GONE);
	    		view.findViewById(R.id.imageFrame).setVisibility(View.VISIBLE);
	    		
	    		final ImageView image = (ImageView) view.findViewById(R.id.imageView1);
	    		// The image stays hidden until a cached bitmap is ready. A row that is loading, or
	    		// whose key failed, shows an empty frame.
	    		image.setVisibility(View.GONE);
	    		
	    		// Cache keys and failure keys are both groupId-mmsId, so the same MMS id in two
	    		// groups is kept apart.
	    		boolean isValidMMS = isMmsValid(groupId+"-"+mmsId);
	    		if(isValidMMS) {
	    			Bitmap bit = getMmsFromCache(groupId+"-"+mmsId);
	    			if(bit == null) {
	    				// The fetch and decode run off the UI thread. Every bind of an uncached
	    				// row starts its own task, so a row rebound before its load ends can start
	    				// a second one.
	    				new BaseAsyncTask<Long, Void, Bitmap>() {
	    				    @Override
	    				    protected Bitmap doInBackground(Long... id) {
	    				    	Uri uri = null;
	    						try {
	    							uri = Service.getInstance().getMMS(mmsId, groupId);
	    						} catch (ApplicationException e) {
	    						} catch (ConnectionException e) {}
	    				    	
	    				    	// Fetch errors are swallowed; a null uri or a failed decode yields
	    				    	// null, which onPostExecute records as unavailable.
	    				    	return uri != null ? decodeFile(uri) : null;
	    				    }
	    				    
	    				    @Override
	    				    protected void onPostExecute(Bitmap bitmap) {
	    				    	super.onPostExecute(bitmap);
	    				    	// Success goes into the cache and failure goes onto the no-MMS
	    				    	// list; either way notifyDataSetChanged rebinds the rows, and the
	    				    	// next bind for this row no longer starts a fetch.
	    				    	if(bitmap != null)
	    				    		addMmsToCache(groupId+"-"+mmsId, bitmap);
	    				    	else
	    				    		noMmsAvailable.add(groupId+"-"+mmsId);
	    				    	
	    				    	notifyDataSetChanged();
	    				    }
	    				}.setId("getMMSImage("+groupId+"-"+mmsId+")").execute(getItemId(cursor.getPosition()));
	    			} else {
	    				image.setImageBitmap(bit);
	    				image.setVisibility(View.VISIBLE);
	    			}
	    		}
	    	}
					
		}
		
		/**
		 * Valid means it has not yet failed; a key not seen before counts as valid.
		 */
		private boolean isMmsValid(String key) {
			return !noMmsAvailable.contains(key);
		}
		
		private Bitmap getMmsFromCache(String key) {
            return mmsCache.get(key);
		}
		
        /**
         * An existing entry is kept, so two loads finishing for the same key leave the first
         * bitmap cached.
         */
        private void addMmsToCache(String key, Bitmap image) {
            if (mmsCache.get(key) == null) {
            	mmsCache.put(key, image);
            }
        }

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Every row uses the same layout; bindView shows or hides its parts per message.
			return inflater.inflate(R.layout.message_row_with_progress, parent, false);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Starts analytics tracking for this screen; onStop ends it.
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	
	/**
	 * Syncs the group's messages through Service, then reloads the list and scrolls to the newest
	 * row, even when the sync failed.
	 */
	protected class SyncMessagesTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Boolean>> {
		
    	public SyncMessagesTask(Context context) {
			super(context);
		}
		
		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			try {
				// Any exception is returned inside the result rather than thrown, because
				// doInBackground runs off the UI thread.
				Service.getInstance().syncMessages(groupId);
				return new AsyncTaskResult<Boolean>(true);
			} catch (Exception e) {
				return new AsyncTaskResult<Boolean>(e);
			}
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> success) {
			super.onPostExecute(success);
			
			// Ends the pull-up animation only when this task was started by a pull.
			if(mMessagesList.isRefreshing())
				mMessagesList.onRefreshComplete();
			// Reloads with the current limit, so the count of shown messages stays the same and
			// newly synced ones push the oldest out of view.
			fillMessagesList(getMessages(limit));
			// The count is read from the inner MessagesAdapter, so it excludes the pull-to-refresh
			// header rows; selecting count-1 lands on the newest message.
			int pos = ((MessagesAdapter) ((HeaderViewListAdapter) mMessagesList.getRefreshableView().getAdapter()).getWrappedAdapter()).getCount();
			
			if(pos < 0)
				pos = 0;
			
			mMessagesList.getRefreshableView().setSelection(pos-1);
		}
    }
	
	/**
	 * Runs a full group sync and then refreshes only the tab in view: members, messages or map
	 * locations.
	 */
	protected class SyncGroupTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Boolean>> {
		
    	public SyncGroupTask(Context context) {
			super(context);
		}
		
    	/**
    	 * A cancelled sync still ends the members pull animation, so the list does not stay in its
    	 * refreshing state.
    	 */
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		
    		if(mMembersList.isRefreshing())
    			mMembersList.onRefreshComplete();
    	}
    	
		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			try {
				Service.getInstance().syncGroup(groupId);
				return new AsyncTaskResult<Boolean>(true);
			} catch (Exception e) {
				return new AsyncTaskResult<Boolean>(e);
			}
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> success) {
			super.onPostExecute(success);
			
			
			// Both lists are checked, because a group sync can be started from either list or from
			// the menu.
			if(mMembersList.isRefreshing())
				mMembersList.onRefreshComplete();
			if(mMessagesList.isRefreshing())
				mMessagesList.onRefreshComplete();
			
			// The reload depends on the current tab's tag; the other tabs requery when they are
			// next selected.
			if(mTabHost.getCurrentTabTag().equals(MEMBERS_TAB))
				fillMembersList(getMembers());
	        else if(mTabHost.getCurrentTabTag().equals(MESSAGES_TAB)) {
	        	fillMessagesList(getMessages(limit));
	        	mMessagesList.getRefreshableView().setSelection(mMessagesList.getRefreshableView().getCount()-1); //scroll to bottom
	        }
	        else if(mTabHost.getCurrentTabTag().equals(MAP_TAB)) {
	        	GroupMapActivity activity = (GroupMapActivity) GroupActivity.this.getCurrentActivity();
				activity.refreshLocations();
	        }
		}
    }
	
	/**
	 * Removes one member with a progress dialog. Parameters are the group id, then the phone
	 * number.
	 */
	private class RemoveUserTask extends AsyncTaskWithProgress<String, Void, AsyncTaskResult<Boolean>> {

		public RemoveUserTask(Context activity) {
			super(activity, R.string.removing_user);
        }
		
		@Override
		protected AsyncTaskResult<Boolean> doInBackground(String... number) {
			try {
				// Service.removeUser receives the two parameters in the order they were given to
				// execute.
				return new AsyncTaskResult<Boolean>(Service.getInstance().removeUser(number[0], number[1]));
			} catch (Exception e) {
				return new AsyncTaskResult<Boolean>(e);
			}
			
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> res) {
			super.onPostExecute(res);
			
			if(res.isError())
        		handleException(res);
        	else {
        		// A null result with no error is treated as no connection: both the not-removed
        		// and the no-internet toasts are shown. False means the server refused. Only true
        		// reloads the member list.
        		if(res.getResult() == null) {
        			toast.make(R.string.member_not_removed);
        			toast.noInternet();
        		} else if(res.getResult()) {
        			toast.make(R.string.member_removed);
        			fillMembersList(getMembers());
        		} else {
        			toast.make(R.string.member_not_removed);
        		}
        	}
		}
	}
	
/**
 * Loads older messages. It syncs from the date of the oldest shown message, then raises limit by
 * 10 and keeps the view near the rows that were on screen.
 */
private class SyncMessagesWithDateTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Boolean>> {
		
		/**
		 * Starts at -1, so after adding the adapter count below it holds that count minus one.
		 */
		private int startMessagesCount = -1;

		/**
		 * The _id of the oldest shown message, read with the count on the UI thread before the sync.
		 */
		private long oldestShownId;

		public SyncMessagesWithDateTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(mMessagesList.isRefreshing())
				mMessagesList.onRefreshComplete();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The count comes from the outer list adapter, so it includes header rows; with that
			// adapter showing 12 rows, startMessagesCount becomes 11.
			startMessagesCount += mMessagesList.getRefreshableView().getAdapter().getCount();
			
			// Position 1 skips the top header row, so getItemId returns the first message's _id,
			// its unixtime.
			oldestShownId = mMessagesList.getRefreshableView().getAdapter().getItemId(1);
		}
		
		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			// This query finds the oldest shown message's stored date.
			Cursor cur = ConnectionAdapter.getConnection().rawQuery("select date from message where group_id=? and unixtime=?", new String[]{groupId, oldestShownId+""});
			if(cur.moveToFirst()) {
				String date = cur.getString(0);
				try {
					
					// With a date found, the sync is anchored on that oldest shown message.
					Service.getInstance().syncMessages(groupId, date);
					cur.close();
					return new AsyncTaskResult<Boolean>(true);
				} catch (Exception e) {
					cur.close();
					return new AsyncTaskResult<Boolean>(e);
				}
			} else {
				// Without a matching message, for example when the list is empty, a plain sync
				// runs instead.
				try {
					Service.getInstance().syncMessages(groupId);
					cur.close();
					return new AsyncTaskResult<Boolean>(true);
				} catch (Exception e) {
					cur.close();
					return new AsyncTaskResult<Boolean>(e);
				}
			}
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> success) {
			super.onPostExecute(success);
			
			if(mMessagesList.isRefreshing())
				mMessagesList.onRefreshComplete();
			
			// limit grows by 10 before the query, so up to 10 more older rows load; the raised
			// limit is also used by later reloads.
			fillMessagesList(getMessages(limit+=10));
			// The selection is the new row count minus the old one. Example: 12 rows before
			// (startMessagesCount 11) and 22 after give 11, near the row that was on top before
			// the older ones were added.
			int endMessagesCount = mMessagesList.getRefreshableView().getAdapter().getCount();
			mMessagesList.getRefreshableView().setSelection(endMessagesCount - startMessagesCount);
		}
    }
	
}
