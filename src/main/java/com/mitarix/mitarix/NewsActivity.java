/*
 * Lists the news items stored in the local database and refreshes them from the server when the
 * screen opens and when the user picks Refresh from the options menu. SyncNewsTask runs
 * Service.syncNews in the background, then queries the news table again and rebinds the list,
 * whether the sync succeeded or not.
 */
package com.mitarix.mitarix;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.mitarix.smsgruppe.R;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.Service;

public class NewsActivity extends ListActivity {
	
private static final String TAG = "NewsActivity";
	private static final int REFRESH_ID = Menu.FIRST;
	private ImageView header;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.news);
        
        // Tapping the logo acts like the back button.
        header = (ImageView)findViewById(R.id.smsgroup_logo);
        header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        // Stored news is shown first, so the list is not empty while the sync runs.
        this.fillNewsList(getNews());
        new SyncNewsTask(this).execute();
    }
    
    private void fillNewsList(Cursor c){
    	Log.i(TAG, "fillGroupsList");
    	// Ties the cursor's lifecycle to the activity, so each new cursor from a refresh is
    	// managed too; the one it replaces is no longer managed and is closed.
    	Cursor old = getListAdapter() == null ? null : ((SimpleCursorAdapter) getListAdapter()).getCursor();
    	startManagingCursor(c);
		// Columns and view ids pair by position: subject goes to news_subject, date to news_date,
		// message to news_message.
		String[] from = new String[] {"subject", "date", "message"};
		int[] to = new int[] {R.id.news_subject, R.id.news_date, R.id.news_message};
		SimpleCursorAdapter news = new SimpleCursorAdapter(this, R.layout.news_row, c, from, to);
		this.setListAdapter(news);
		if (old != null) {
			stopManagingCursor(old);
			old.close();
		}
    }
    
    private Cursor getNews(){
    	// id is aliased to _id because SimpleCursorAdapter needs a column with that name.
    	return ConnectionAdapter
    			.getConnection()
    			.rawQuery("select id as _id, subject, date, message from news", new String[]{});
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, REFRESH_ID, 0, R.string.refresh);
		return result;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    		case REFRESH_ID:
    			new SyncNewsTask(NewsActivity.this).execute();
    			break;
    	}
    	// The selection is passed on to the superclass after the refresh task starts.
    	return super.onOptionsItemSelected(item);
	}
    
    private class SyncNewsTask extends BaseAsyncTask<Void,Void,AsyncTaskResult<Boolean>>{
		
    	public SyncNewsTask(Context context){
    		super(context);
    	}
    	
    	@Override
    	protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
    		// A failed sync is caught and wrapped in the result instead of being thrown from the
    		// background thread.
    		AsyncTaskResult<Boolean> ret;
    		try{
    			Service.getInstance().syncNews();
    			ret = new AsyncTaskResult<Boolean>(true);
    		}catch(Exception e){
    			ret = new AsyncTaskResult<Boolean>(e);
    		}
    		return ret;
    	}
    	
    	@Override
    	protected void onPostExecute(AsyncTaskResult<Boolean> result) {
    		// The list is reloaded in every case, so a failed sync leaves the stored news on
    		// screen.
    		super.onPostExecute(result);
    		fillNewsList(getNews());
    	}
	}
}
