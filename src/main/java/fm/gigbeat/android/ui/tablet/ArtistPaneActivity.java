/*
 * Shows one artist passed as the Parcelable "artist" extra. The screen has a Roboto Light name
 * header, two photos, an artist list fragment scrolled to this artist, and info and tour panes.
 * Each photo comes from the artist's own URL when present and otherwise from RemoteImageLoader by
 * name, with index 1 or 2. It then passes an ArtistDetailActivity intent to
 * openActivityOrFragment; onSubstituteFragmentForActivityLaunch maps that class to the info and
 * tour fragments placed in this layout's two containers. setArtistName and setArtistPhotos let
 * other code update the header after creation.
 */
package fm.gigbeat.android.ui.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.ArtistDetailActivity;
import fm.gigbeat.android.ui.ArtistPageFragment;
import fm.gigbeat.android.ui.BaseMultiPaneActivity;
import fm.gigbeat.android.ui.artist.ArtistDetailInfoFragment;
import fm.gigbeat.android.ui.artist.ArtistDetailTourFragment;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.UIUtils;

public class ArtistPaneActivity extends BaseMultiPaneActivity {
	
	private ImageView mPhotoOneView;
	private ImageView mPhotoTwoView;
	
	private ImageLoader mImageLoader;
	private RemoteImageLoader mRemoteLoader;
	
	private TextView mArtistNameView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist_pane);
		
		// Requires extras that hold an "artist" parcelable. Its name, list position and photos all
		// drive the rest of onCreate.
		Artist artist = getIntent().getExtras().getParcelable("artist");

		mArtistNameView = (TextView)findViewById(R.id.label_artist_name);
		mArtistNameView.setTypeface(
				Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		mArtistNameView.setText(artist.getDisplayName());

		
		// The list fragment comes from the support fragment manager and is null when the layout
		// lacks it. Its #1a1a1a background matches the "color" extra sent to the detail screen
		// below.
		ArtistPageFragment fragment = (ArtistPageFragment)
				getSupportFragmentManager().findFragmentById(R.id.artist_list_fragment);
		if (fragment != null) {
			fragment.setBackgroundColor(Color.parseColor("#1a1a1a"));
			fragment.scrollToItem(artist);
		}
		
		mPhotoOneView = (ImageView)findViewById(R.id.pane_image_one);
		mPhotoTwoView = (ImageView)findViewById(R.id.pane_image_two);
		
		mImageLoader = new ImageLoader(this, R.drawable.bg_preview_loading);
		mRemoteLoader = new RemoteImageLoader(this, R.drawable.bg_preview_loading);
		
		// A null photo URL falls back to a remote lookup by display name, where 1 and 2 pick the
		// first or second image for each view.
		if (artist.getPhotoOne() != null)
			mImageLoader.loadImage(mPhotoOneView, artist.getPhotoOne());
		else
			mRemoteLoader.loadImage(mPhotoOneView, artist.getDisplayName(), 1);
		
		if (artist.getPhotoTwo() != null)
			mImageLoader.loadImage(mPhotoTwoView, artist.getPhotoTwo());
		else
			mRemoteLoader.loadImage(mPhotoTwoView, artist.getDisplayName(), 2);
		
		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("artist")) {
			final Intent intent = new Intent(this, ArtistDetailActivity.class);
			intent.putExtra("artist", artist);
			intent.putExtra("color", "#1a1a1a");
			// The header extra is false, so the detail panes carry no header of their own; the
			// name header here serves that role.
			intent.putExtra("header", false);
			openActivityOrFragment(intent);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
	}
	
	/**
	 * Same menu handling as ArtistGridActivity: the items are inflated on Honeycomb, and the add
	 * item opens search.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (UIUtils.isHoneycomb())
			getMenuInflater().inflate(R.menu.artist_menu_items, menu);
		else
			super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_add:
				super.onSearchRequested();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}		
		
		return handled;
	}
	
    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.artist_menu_items, menu);
        return true;
    }
    	
    @Override
    protected FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(
    		String activityClassName) {

        // Only ArtistDetailActivity is replaced, by two fragments: info into
        // artist_detail_container tagged "artist_detail", and tour into artist_tour_container
        // tagged "artist_tour". Every other class name gets null.
        FragmentReplaceInfo[] infos = new FragmentReplaceInfo[] {
        				new FragmentReplaceInfo(
                                ArtistDetailInfoFragment.class, "artist_detail", R.id.artist_detail_container),
                        new FragmentReplaceInfo(
                        		ArtistDetailTourFragment.class, "artist_tour", R.id.artist_tour_container) };
        		
        if (ArtistDetailActivity.class.getName().equals(activityClassName))
            return infos;
        return null;        
    }
    
    /**
     * Valid only after onCreate, which assigns mArtistNameView.
     */
    public void setArtistName(String artistName) {
    	mArtistNameView.setText(artistName);
    }
    
    /**
     * Applies the same URL-or-remote fallback as onCreate, so a caller can pass null for either
     * photo to get the name-based image with index 1 or 2.
     */
    public void setArtistPhotos(String artistName, String photoOne, String photoTwo) {
		if (photoOne != null)
			mImageLoader.loadImage(mPhotoOneView, photoOne);
		else
			mRemoteLoader.loadImage(mPhotoOneView, artistName, 1);
		
		if (photoTwo != null) 
			mImageLoader.loadImage(mPhotoTwoView, photoTwo);
		else
			mRemoteLoader.loadImage(mPhotoTwoView, artistName, 2);
    }
    
}
