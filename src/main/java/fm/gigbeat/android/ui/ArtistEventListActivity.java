/*
 * Shows an artist's thumbnail and name above an EventListFragment set up for that artist, plus a
 * favorite indicator. onCreate reads the artist from the Intent, passes the filter and
 * featured-click flags to the fragment, and starts an async provider query whose result sets the
 * indicator in onQueryComplete. A click sends the opposite of the indicator's selected state to
 * ArtistFavoriteTask, which inserts or deletes the provider row in the background. Only on success
 * does the task update the indicator and, when favoriting, start ArtistTourService, so the
 * indicator's selected state is the one record of favorite status here.
 */
package fm.gigbeat.android.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.lang.ref.WeakReference;

public class ArtistEventListActivity extends BaseActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
  Artist mArtist;
  EventListFragment mFragment;
  ImageView mFavoriteView;
  /**
   * True when the Intent carries a "featuredClick" extra; only its presence is checked, not its
   * value.
   */
  boolean mFeaturedClick = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_artist_events);

    getActivityHelper().setupActionBar(getString(R.string.artists_title), 0);

    mArtist = getIntent().getParcelableExtra("artist");
    ImageView imageView = (ImageView)findViewById(R.id.artist_thumbnail);
    ImageLoader loader = new ImageLoader(this, R.drawable.bg_preview_loading);
    loader.loadImage(imageView, mArtist.getAvatarUrl());
    
    TextView artistNameView = (TextView)findViewById(R.id.line_one_view);
    artistNameView.setText(mArtist.getDisplayName());
    
    if (getIntent().hasExtra("featuredClick")) {
      mFeaturedClick = true;
    }
    
    mFavoriteView = (ImageView)findViewById(R.id.fav_indicator_view);
    mFavoriteView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickFav();
      }
    });
    
    mFragment = (EventListFragment) 
        getSupportFragmentManager().findFragmentById(R.id.artist_events_fragment);
    
    // The filter flag likewise depends only on whether "filterNear" is present in the Intent.
    if (mFragment != null) {
      mFragment.setFilterLocation(getIntent().hasExtra("filterNear"));
      mFragment.setTypeAndData(EventListFragment.TYPE_ARTIST, mArtist);
      mFragment.setFeaturedClick(mFeaturedClick);
    }
    
    NotifyingAsyncQueryHandler handler = 
        new NotifyingAsyncQueryHandler(getContentResolver(), this);
    
    // Token 1 with no cookie; unlike the detail screen, this counts any row with the id,
    // recommendation rows included.
    handler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null, "songkick_id = ?", 
        new String[]{mArtist.getId()}, null);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getActivityHelper().setupSubActivity();
  }

  @Override
  public boolean onCreateActionBarMenu(Menu menu) {
    // Returns true without inflating anything, so no action bar items are added here.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }


  @Override
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    // A null cursor leaves the indicator as it was.
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        mFavoriteView.setSelected(true);
      } else {
        mFavoriteView.setSelected(false);
      }
    }
  }
  
  public void onClickFav() {
    // Example: a selected indicator gives isFavorited true, so the task runs with false and
    // deletes the row.
    boolean isFavorited = false;
    if (mFavoriteView.isSelected())
      isFavorited = true;
    ArtistFavoriteTask task = 
        new ArtistFavoriteTask(mFavoriteView, mArtist, getContentResolver());
    task.execute(!isFavorited);
  }

  /**
   * Holds the indicator and resolver weakly; its result is true only when the insert returns a Uri
   * or the delete removes at least one row.
   */
  static class ArtistFavoriteTask extends AsyncTask<Boolean, Void, Boolean> {
    private WeakReference<ImageView> mFavViewRef;
    private WeakReference<ContentResolver> mResolverRef;
    private Artist mArtist;
    private boolean mFavorite;

    public ArtistFavoriteTask(ImageView favView, Artist artist, ContentResolver resolver) {
      mFavViewRef = new WeakReference<ImageView>(favView);
      mResolverRef = new WeakReference<ContentResolver>(resolver);
      mArtist = artist;
    }

    @Override
    protected Boolean doInBackground(Boolean... args) {
      mFavorite = args[0];
      if (mFavorite) {
        ContentValues values = new ContentValues();
        values.put("name", mArtist.getDisplayName());
        values.put("songkick_id", mArtist.getId());
        // A missing tour date is stored as 0, unlike FavArtistTask, which leaves the column unset.
        if (mArtist.getOnTourUntil() != null) {
          values.put("on_tour_until", mArtist.getOnTourUntil().getTime());
        } else {
          values.put("on_tour_until", 0);
        }
        values.put("thumbnail", mArtist.getAvatarUrl());
        values.put("sync_account", 1);

        ContentResolver resolver = mResolverRef.get();

        if (resolver != null) {
          // No existence check is made before this insert.
          Uri result = resolver.insert(GigbeatContract.Artists.CONTENT_URI, values);

          if (result != null)
            return true;
        }
      } else {
        ContentResolver resolver = mResolverRef.get();

        if (resolver != null) {
          int rowDeleted = resolver.delete(GigbeatContract.Artists.CONTENT_URI, 
              "songkick_id=?", new String[]{mArtist.getId()});

          if (rowDeleted > 0)
            return true;
        }
      }

      // Reached when the resolver was collected, the insert returned null, or no row was deleted;
      // onPostExecute then leaves the indicator unchanged.
      return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      if (success) {
        ImageView v = mFavViewRef.get();

        if (v != null) {
          // The indicator changes only after a successful write, so a failed write keeps the old
          // state.
          v.setSelected(mFavorite);
          if (mFavorite) {
            Intent intent = new Intent(v.getContext(), ArtistTourService.class);
            intent.putExtra("id", mArtist.getId());
            v.getContext().startService(intent);
          }
        }
      }
    }
  }
}
