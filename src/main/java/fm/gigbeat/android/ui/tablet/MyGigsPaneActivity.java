/*
 * Tablet pane showing a list of saved gigs next to one event's details, artists and date header.
 * When setEvent is called, the menu switches to detail items, the star shows whether the event has
 * a row in the favorite-events table, and the date header is filled in. A star tap starts a
 * background task that inserts the event, with its venue and performers stored as JSON strings, or
 * deletes it, while the icon and isFavorite flip at once without waiting for the task. The share
 * item sends the event's URI through a chooser.
 */
package fm.gigbeat.android.ui.tablet;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.BaseMultiPaneActivity;
import fm.gigbeat.android.ui.BeamableEventDetailActivity;
import fm.gigbeat.android.ui.EventArtistsFragment;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.ui.EventDetailsFragment;
import fm.gigbeat.android.ui.FavoritesFragment;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGigsPaneActivity extends BaseMultiPaneActivity{
	
	/**
	 * Mirrors the star icon: read from the table in onCreateOptionsMenu and updateMenu, and
	 * flipped at each star tap.
	 */
	private boolean isFavorite = false;
	private Event mEvent;
	/**
	 * The menu last given to onCreateOptionsMenu, kept so that setEvent and updateMenu can rebuild
	 * or restyle it outside the framework callback.
	 */
	private Menu mMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mygigs_pane);
		buildActionBarNav();
		
		// The list fragment comes from the layout; the check covers a layout without it.
		FavoritesFragment fragment = (FavoritesFragment) getSupportFragmentManager().findFragmentById(R.id.gigs_list_fragment);
		if(fragment!=null){
			fragment.setBackgroundColor(Color.parseColor("#1a1a1a"));
		}
	}

	@Override
	protected FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(String activityClassName) {
		// An event-detail launch, plain or beamable, splits into an artists fragment and a details
		// fragment; every other class name returns null.
		FragmentReplaceInfo[] fri = new FragmentReplaceInfo[] {
				new FragmentReplaceInfo(EventArtistsFragment.class,"event_artists",R.id.event_artist_container),
				new FragmentReplaceInfo(EventDetailsFragment.class,"event_details",R.id.event_detail_container)
			};
		if(!EventDetailActivity.class.getName().equals(activityClassName)&&!BeamableEventDetailActivity.class.getName().equals(activityClassName)){
			fri = null;
		}
		return fri;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Cursor cur = null;
		// Before any event is set, only the default items are shown.
		if(mEvent==null){
			getMenuInflater().inflate(R.menu.default_menu_items, menu);
			mMenu = menu;
		}else{
			// setEvent passes mMenu back in, so clearing it drops the default items before the
			// detail items are inflated.
			if(mMenu!=null){
				mMenu.clear();
			}
			if(mEvent!=null){
				// The event is a favorite when at least one row has its event_id.
				cur = getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI, new String[] {
						"event_id"}, "event_id = ?", new String[] {mEvent.getId()}, null);
			}
			if(UIUtils.isHoneycomb()){
				//create menu for honeycomb and up
				getMenuInflater().inflate(R.menu.detail_menu_items, menu);
				if(cur!=null&&cur.getCount()>0){
					menu.findItem(R.id.menu_event_starred).setIcon(R.drawable.ic_title_star_active);
					isFavorite = true;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Check out: "+mEvent.getDisplayName());
				shareIntent.putExtra(Intent.EXTRA_TEXT, "http://eventshare.example/c/" + mEvent.getId());
				getActivityHelper().setShareActionIntent(menu, shareIntent);
			}else{
				//create menu for gingerbread and down
				super.onCreateOptionsMenu(menu);
				View starredButton = getActivityHelper().getActionButton(R.id.menu_event_starred);
				if(starredButton!=null&&cur!=null&&cur.getCount()>0){
					starredButton.setSelected(true);
					isFavorite = true;
				}
			}
			// The cursor is closed after either branch has read its count.
			if(cur!=null){
				cur.close();
			}
			mMenu = menu;
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// When the event has no URI, a share tap falls through to the base class handler.
		if(item.getItemId()==R.id.menu_share&&mEvent.getUri()!=null){
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Check out: "+mEvent.getDisplayName());
			shareIntent.putExtra(Intent.EXTRA_TEXT, mEvent.getUri());
			AnalyticsUtils.getInstance(MyGigsPaneActivity.this).trackPageView("/Events/"+mEvent.getDisplayName()+"/Share");
			startActivity(Intent.createChooser(shareIntent, "Share via..."));
		}else if(item.getItemId()==R.id.menu_event_starred){
			//save or remove the favorite in the background
			FavEventTask favTask = new FavEventTask(MyGigsPaneActivity.this,mEvent);
			// The current flag chooses the action: a favorite is deleted (false), and any other
			// event is inserted (true).
			if(isFavorite){
				favTask.execute(false);
			}else{
				favTask.execute(true);
			}
			//update icon
			if(UIUtils.isHoneycomb()){
				if(isFavorite){
					item.setIcon(R.drawable.ic_title_star_inactive);
				}else{
					item.setIcon(R.drawable.ic_title_star_active);
				}
			}else{
				View starredButton = getActivityHelper().getActionButton(R.id.menu_event_starred);
				if(starredButton!=null){
					if(isFavorite){
						starredButton.setSelected(false);
					}else{
						starredButton.setSelected(true);
					}
				}
			}
			//toggle favorite flag
			isFavorite = isFavorite?false:true;
		}else{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private void buildActionBarNav(){
		
	}
	
	/**
	 * mEvent must be set before calling onCreateOptionsMenu so that it takes the detail branch;
	 * later events reuse the detail menu and only restyle the star.
	 */
	public void setEvent(Event e){
		if(mEvent==null){
			mEvent = e;
			onCreateOptionsMenu(mMenu);
		}else{
			mEvent = e;
		}
		updateMenu();
		setDate();
	}
	
	/**
	 * Sets the icon in both cases, so moving from a favorite event to a non-favorite one turns the
	 * star off again.
	 */
	private void updateMenu(){
		if(mMenu!=null){
			Cursor cur = null;
			if(mEvent!=null){
				cur = getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI, new String[] {
						"event_id"}, "event_id"+
							" = ?", new String[] {mEvent.getId()}, null);
			}
			if(cur!=null){
				MenuItem item = mMenu.findItem(R.id.menu_event_starred);
				if(cur.getCount()>0){
					item.setIcon(R.drawable.ic_title_star_active);
					isFavorite = true;
				}else{
					item.setIcon(R.drawable.ic_title_star_inactive);
					isFavorite = false;
				}
				cur.close();
			}
		}
	}
	
	/**
	 * The header is present only in some layouts, and when it is absent the whole step is skipped.
	 */
	private void setDate(){
		//setup date view
		View headerView = findViewById(R.id.event_date_header);
		if(headerView!=null){
			headerView.setVisibility(View.VISIBLE);
			final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
			// The default locale is used; "dd" pads to two digits, so day 5 shows as "05", and
			// "MMM" gives the short month name.
			final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
			final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
			final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE");
			//create typefaces
			Typeface tfRobotoMed = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
			Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
			//set text view data
			//month
			TextView monthText = (TextView) findViewById(R.id.event_month_view);
			monthText.setTypeface(tfRobotoMed);
			monthText.setText(monthFormat.format(mEvent.getDate()));
			//day
			TextView dayText = (TextView) findViewById(R.id.event_day_view);
			dayText.setTypeface(tfRobotoLight);
			dayText.setText(dayFormat.format(mEvent.getDate()));
			//year
			TextView yearText = (TextView) findViewById(R.id.event_year_view);
			yearText.setTypeface(tfRobotoMed);
			yearText.setText(yearFormat.format(mEvent.getDate()));
			//day of week
			TextView dayWeekText = (TextView) findViewById(R.id.event_day_of_week_view);
			dayWeekText.setTypeface(tfRobotoLight);
			dayWeekText.setText(dayOfWeekFormat.format(mEvent.getDate()));
		}
	}
	
	/**
	 * Holds the context weakly, so if the activity is gone nothing is written and the result is
	 * false.
	 */
	static class FavEventTask extends AsyncTask<Boolean,Void,Boolean>{
		
		private boolean mFav;
		private WeakReference<Context> mContextRef;
		private Event mEvent;
		
		public FavEventTask(Context context, Event event){
			mContextRef = new WeakReference<Context>(context);
			mEvent = event;
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params){
			mFav = params[0];
			boolean success = false;
			if(mFav){
				ContentValues values = new ContentValues();
				values.put("display_name",mEvent.getDisplayName());
				values.put("event_id",mEvent.getId());
				values.put("event_uri",mEvent.getUri());
				values.put("event_type",mEvent.getType());
				// The date is stored as epoch milliseconds.
				values.put("event_date",mEvent.getDate().getTime());
				
				//venue values
				Venue v = mEvent.getVenue();
				try {
					JSONObject object = new JSONObject();
					object.put("display_name",v.getDisplayName());
					object.put("city",v.getCity());
					object.put("country",v.getCountry());
					object.put("lat",v.getLatitude());
					object.put("lng",v.getLongitude());
					object.put("metro_id",v.getMetroId());
					object.put("venue_id",v.getVenueId());
					values.put("venue",object.toString());
					
					Artist[] artists = mEvent.getPerformers();
					JSONArray array = new JSONArray();
					for(int i=0; i<artists.length; i++){
						Artist a = artists[i];
						JSONObject artistObject = new JSONObject();
						artistObject.put("display_name",a.getDisplayName());
						artistObject.put("avatar_url",a.getAvatarUrl());
						artistObject.put("billing_index",a.getBillingIndex());
						artistObject.put("id",a.getId());
						if(a.getOnTourUntil()!=null){
							artistObject.put("on_tour",a.getOnTourUntil().getTime());
						}else{
							// 0 stands for no on-tour date.
							artistObject.put("on_tour",0);
						}
						array.put(artistObject);
					}
					values.put("performers",array.toString());
				} catch (JSONException e) {
					Log.e("Gigbeat","Error saving event: "+e.toString());
				}
				
				//save to database
				Context context = mContextRef.get();
				if(context!=null){
					// Success means the provider returned a row URI.
					Uri val = context.getContentResolver().insert(GigbeatContract.FavoriteEvents.CONTENT_URI, values);
					if(val!=null){
						success = true;
					}else{
						success = false;
					}
				}
			}else{
				//delete from database
				Context context = mContextRef.get();
				if(context!=null){
					// Removes every row with this event_id; success means at least one row was
					// removed.
					int deleted = context.getContentResolver().delete(GigbeatContract.FavoriteEvents.CONTENT_URI, "event_id"+"=?", new String[] {mEvent.getId()});
					if(deleted>0){
						success = true;
					}else{
						success = false;
					}
				}
			}
			return success;
		}
		
		/**
		 * The result is not used.
		 */
		@Override
		protected void onPostExecute(Boolean result){
		}
		
	}
}
