/*
 * Shows the events of one metro received as the parcelable "metro" extra, with its name and
 * country in the header. The layout's EventListFragment is given the metro, and again with a start
 * date when one is picked from the date dialog. The star's selected state is read once, at
 * creation, by querying FavoriteCities for the metro id. Tapping the star flips that state at once
 * and runs StarAsyncTask. The task inserts or deletes the favorite row in the background and then
 * starts ArtistTourService.
 */
package fm.gigbeat.android.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.ui.widget.CursorListener;
import fm.gigbeat.android.util.UIUtils;

public class MetroEventListActivity extends BaseActivity implements DatePickerFragment.OnDateSelectedListener {
	
	EventListFragment mFragment;
	Metro mMetro;
	ImageView mFavView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metro_events);
        
        getActivityHelper().setupActionBar("Events", 0);
        
        Intent startingIntent = getIntent();
        // The "metro" extra is required; without it the header lines below fail.
        mMetro = startingIntent.getParcelableExtra("metro");
        
        TextView lineOne = (TextView)findViewById(R.id.line_one_view);
        lineOne.setText(mMetro.getDisplayName());
        TextView lineTwo = (TextView)findViewById(R.id.line_two_view);
        lineTwo.setText(mMetro.getCountry());
        
        // The fragment may be missing from the layout; then date selection has no effect.
        mFragment = (EventListFragment) getSupportFragmentManager().findFragmentById(R.id.venue_events_fragment);
        if (mFragment != null) {
        	mFragment.setTypeAndData(EventListFragment.TYPE_LOCATION, mMetro);
        }
        
        mFavView = (ImageView)findViewById(R.id.fav_indicator_view);
        mFavView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMetroFav();
			}
        });
        
        // Runs on the UI thread while creating the activity. Any row with this metro id marks the
        // star selected.
        Cursor cursor = getContentResolver().query(GigbeatContract.FavoriteCities.CONTENT_URI, 
                null,
                "metro_id=?",
                new String[] {mMetro.getMetroId()},
                null);
        if (cursor != null) {
        	if (cursor.getCount() > 0) {
        		mFavView.setSelected(true);
        	}
        	cursor.close();
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Honeycomb and later put the menu items in the platform action bar; earlier versions use
        // the base activity's menu handling.
        if (UIUtils.isHoneycomb()) {
            // Inflate menu items for use in the action bar
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.events_menu_items, menu);
        } else {
            super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        if (item.getItemId() == R.id.menu_date) {
            Bundle args = new Bundle();
            args.putString("title", "Set a date range");
            args.putString("message", "Set the start date");
            // The activity is passed as the listener, so the chosen start date arrives in
            // onDateSelected.
            displayDialog(516, args, this);
            handled = true;
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.events_menu_items, menu);
        return true;
    }

	@Override
	public void onDateSelected(String start) {
		// A null start, or no fragment, leaves the current event list unchanged.
		if (start == null || mFragment == null) return;
        mFragment.setTypeAndData(EventListFragment.TYPE_LOCATION, mMetro, start);		
	}
	
	/**
	 * The star's selected state alone decides between adding and removing. It is flipped before
	 * the task runs and is not reverted whatever the task returns.
	 */
	public void toggleMetroFav() {
		StarAsyncTask task = new StarAsyncTask(this, mMetro, null);
		if (!mFavView.isSelected()) {
			mFavView.setSelected(true);
			task.execute(true);
		} else {
			mFavView.setSelected(false);
			task.execute(false);
		}
	}
	
	/**
	 * Static, so it refers only to the context, metro and listener passed to it. The activity
	 * passes a null listener, while list screens can pass a CursorListener to have their favorites
	 * queried again.
	 */
	public static class StarAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
		
		private Metro mMetro;
		private Context mContext;
		private CursorListener mListener;
		
		public StarAsyncTask(Context context, Metro data, CursorListener listener) {
			mContext = context;
			mMetro = data;
			mListener = listener;
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// true inserts the metro as a favorite, and false deletes it.
			if (params[0]) {
				ContentValues values = new ContentValues();
				values.put("display_name", mMetro.getDisplayName());
				values.put("country", mMetro.getCountry());
				values.put("latitude", mMetro.getLatitude());
				values.put("longitude", mMetro.getLongitude());
				values.put("metro_id", mMetro.getMetroId());
				
				Uri insertUri = mContext.getContentResolver().insert(GigbeatContract.FavoriteCities.CONTENT_URI, values);
				// A null insert URI skips the notification and the service and returns false; the
				// delete branch is not taken, because params[0] is true.
				if (insertUri != null) {
					mContext.getContentResolver().notifyChange(GigbeatContract.FavoriteCities.CONTENT_URI, null);
					// After a successful insert the service is started here and again in
					// onPostExecute.
					mContext.startService(new Intent(mContext, ArtistTourService.class));
					return true;
				}
			}
			// Deletes every row with this metro id and notifies observers even when no row
			// matched. The result is true only when at least one row was removed.
			if (!params[0]) {
				int rowCount = mContext.getContentResolver().delete(GigbeatContract.FavoriteCities.CONTENT_URI, 
						"metro_id=?", 
						new String[] {mMetro.getMetroId()});
				mContext.getContentResolver().notifyChange(GigbeatContract.FavoriteCities.CONTENT_URI, null);
				if (rowCount > 0) {
					return true;
				}
			}
			return false;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			// The result is only logged; the listener and service below run whether it is true or
			// false.
			Log.d("Gigbeat", "result: " + result);
			if (mListener != null) {
				mListener.onNeedsRefresh();
			}
			if (mContext != null) {
    			Intent service = new Intent(mContext, ArtistTourService.class);
    			mContext.startService(service);
			}
		}
	}
}
