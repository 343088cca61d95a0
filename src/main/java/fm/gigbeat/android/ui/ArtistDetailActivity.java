/*
 * Shows one artist, passed in the launching Intent, and lets the user star or unstar it as a
 * favorite. onCreate wires the two image loaders into the layout controller. onPostCreate and
 * onCreateOptionsMenu query the artists provider for a non-recommendation row with the artist's id
 * to set the star's look and the isFavorite flag. Tapping the star flips the icon and isFavorite
 * at once and hands the new state to FavArtistTask, which inserts, updates or deletes the row off
 * the main thread and, after favoriting, starts ArtistTourService for that id.
 */
package fm.gigbeat.android.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.artist.ArtistDetailLayoutController;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistDetailActivity extends BaseActivity {
  private Artist mArtist;
  private Menu mMenu;
  private ImageLoader mImageLoader;
  private RemoteImageLoader mRemoteLoader;
  private ArtistDetailLayoutController mLayoutController;
  /**
   * Mirrors whether a saved non-recommendation row exists for this artist; it is set from the
   * provider queries and flipped in onOptionsItemSelected before the background write has
   * finished.
   */
  private boolean isFavorite = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_artist_detail);

    // The "artist" extra must be present, since the next lines call methods on it without a null
    // check.
    mArtist = getIntent().getParcelableExtra("artist");

    getActivityHelper().setupActionBar(mArtist.getDisplayName(), 0);

    mImageLoader = new ImageLoader(this, R.drawable.bg_preview_loading);
    mRemoteLoader = new RemoteImageLoader(this, R.drawable.bg_preview_loading);

    mLayoutController =
        new ArtistDetailLayoutController(this, savedInstanceState, getSupportFragmentManager(),
            findViewById(R.id.artist_detail_container));

    mLayoutController.setImageLoaders(mImageLoader, mRemoteLoader);
    mLayoutController.setArtistData(mArtist);

    getActivityHelper().setActionBarTitle(mArtist.getDisplayName());
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getActivityHelper().setupSubActivity();
    
    Cursor cur = null;
    // Rows with is_recommendation = 1 are left out, so an artist that is only recommended shows an
    // unstarred button.
    if (mArtist != null) {
      cur = getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, new String[]{"songkick_id"}, 
          "songkick_id = ? AND is_recommendation = 0", new String[]{mArtist.getId()}, null);
    }

    View starButton = getActivityHelper().getActionButton(R.id.menu_artist_starred);

    // A star button exists only when the activity helper supplies one; without it,
    // onCreateOptionsMenu sets the star state instead.
    if (starButton != null) {
      // A null cursor clears the star, while an empty cursor leaves the star and flag as they
      // were.
      if (cur != null) {
        if (cur.getCount() > 0) {
          starButton.setSelected(true);
          isFavorite = true;
        }
      } else {
        isFavorite = false;
        starButton.setSelected(false);
      }
    }
    if (cur != null)
      cur.close();
  }

  @Override
  public void onResume() {
    super.onResume();
    mImageLoader.resume();
    mRemoteLoader.resume();
  }

  @Override
  public void onPause() {
    super.onPause();
    mImageLoader.pause();
    mRemoteLoader.pause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mImageLoader.stop();
    mRemoteLoader.stop();
  }

  @Override
  public boolean onCreateActionBarMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.artist_detail_menu_items, menu);
    mMenu = menu;
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Cursor cur = null;
    if (mArtist != null) {
      cur = getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, new String[]{"songkick_id"}, 
          "songkick_id = ? AND is_recommendation = 0", new String[]{mArtist.getId()}, null);
    }
    
    // On Honeycomb and later the inflated menu item is shown, so its icon is swapped; on earlier
    // releases the helper's action button is used and its selected state draws the star.
    if (UIUtils.isHoneycomb()) {
      getMenuInflater().inflate(R.menu.artist_detail_menu_items, menu);
      if (cur != null && cur.getCount() > 0) {
        menu.findItem(R.id.menu_artist_starred).setIcon(R.drawable.ic_title_star_active);
        isFavorite = true;
      }
    } else {
      super.onCreateOptionsMenu(menu);

      View starButton = getActivityHelper().getActionButton(R.id.menu_artist_starred);

      if (starButton != null) {
        if (cur != null && cur.getCount() > 0) {
          starButton.setSelected(true);
          isFavorite = true;
        }
      }
    }
    if (cur != null)
      cur.close();

    mMenu = menu;

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consume = true;
    if(item.getItemId() == R.id.menu_artist_starred) {
      FavArtistTask task = new FavArtistTask(this, mArtist);
      // The task receives the target state, so a starred artist gets false (delete) and an
      // unstarred one gets true (insert or update).
      if (isFavorite) {
        task.execute(false);
      } else {
        task.execute(true);
      }
      if (UIUtils.isHoneycomb()) {
        if (isFavorite) {
          item.setIcon(R.drawable.ic_title_star_inactive);
        } else {
          item.setIcon(R.drawable.ic_title_star_active);
        }
      } else {
        View starButton = getActivityHelper().getActionButton(R.id.menu_artist_starred);
        if (starButton != null) {
          if (isFavorite) {
            starButton.setSelected(false);
          } else {
            starButton.setSelected(true);
          }
        }
      }
      // Flipped after the UI change so the next tap sends the opposite value; e.g. starred →
      // execute(false), inactive icon, isFavorite becomes false.
      isFavorite = !isFavorite;
    } else {
      consume = super.onOptionsItemSelected(item);
    }

    return consume;
  }

  /**
   * Takes the desired favorite state as its one Boolean parameter; the resolver is held weakly,
   * and if it has been collected no provider write happens.
   */
  static class FavArtistTask extends AsyncTask<Boolean, Void, Boolean> {
    private WeakReference<ContentResolver> mResolverRef;
    private boolean mFavorite = false;
    private Artist mArtist;
    private Context mContext;

    public FavArtistTask(Context context, Artist artist) {
      mArtist = artist;
      mContext = context;
      mResolverRef = new WeakReference<ContentResolver>(context.getContentResolver());
    }

    @Override
    protected Boolean doInBackground(Boolean... args) {
      // Only args[0] is read, so execute must be given exactly one Boolean.
      mFavorite = args[0];

      if (mFavorite) {
        ContentValues values = new ContentValues();
        values.put("name", mArtist.getDisplayName());
        values.put("songkick_id", mArtist.getId());

        // A nonzero billing index makes the task fetch the tour end date by searching the Songkick
        // artist endpoint by name; with zero, the date already on the Artist is used below.
        if (mArtist.getBillingIndex() != 0) {
          String url = "https://api.songkick.com/api/3.0/search/artists.json";
          Bundle params = new Bundle();
          params.putString("query", mArtist.getDisplayName());
          params.putString("apikey", NativeKeys.getSongkickKey());

          try {
            // Blocking network call, which is why this runs in doInBackground.
            String response = HttpUtils.openUrl(url, 1, params);
            if (response != null) {
              JSONObject responseObject = new JSONObject(response);
              JSONObject results = responseObject.getJSONObject("resultsPage");
              JSONArray arr = results.getJSONObject("results").getJSONArray("artist");
              JSONObject item;
              int length = arr.length();

              // Stops at the first result whose id equals the artist's; if none matches,
              // on_tour_until is not set from the search.
              for (int i = 0; i < length; i++) {
                item = arr.getJSONObject(i);

                if (item.getString("id").equals(mArtist.getId())) {
                  // getString throws JSONException when the key is absent; that is caught below
                  // and the row is still saved without the date.
                  String onTourUntil = item.getString("onTourUntil");

                  // parseDate gives -1 for text not in yyyy-MM-dd form, and that -1 is stored as
                  // is.
                  if (onTourUntil != null)
                    values.put("on_tour_until", parseDate(onTourUntil));

                  break;
                }
              }
            }
          } catch (HttpResponseException e) {
            // Lookup failures are only logged; the insert or update below still runs with name, id
            // and thumbnail.
            Log.e("Gigbeat", "Could not get tour date: " + e.toString());
          } catch (JSONException e) {
            Log.e("Gigbeat", "Could not get tour date: " + e.toString());
          }
        }

        if (mArtist.getOnTourUntil() != null && mArtist.getBillingIndex() == 0)
          values.put("on_tour_until", mArtist.getOnTourUntil().getTime());

        values.put("thumbnail", mArtist.getAvatarUrl());
        values.put("sync_account", 1);

        ContentResolver resolver = mResolverRef.get();

        if (resolver != null) {
          // This check counts any row with the id, recommendation rows included, so a recommended
          // artist is updated rather than inserted twice.
          String selection = "songkick_id = ?";
          Cursor cur = resolver.query(GigbeatContract.Artists.CONTENT_URI, null, selection, 
              new String[]{mArtist.getId()}, null);

          boolean found = false;

          if (cur != null)
            if (cur.getCount() > 0) {
              found = true;
            }

          if (cur != null)
            cur.close();

          if (!found) {
            Uri result = resolver.insert(GigbeatContract.Artists.CONTENT_URI, values);

            if (result != null)
              return true;
          } else {
            // Updating with is_recommendation = 0 turns an existing recommendation row into a
            // favorite the star query will match.
            values.put("is_recommendation", 0);
            int result = resolver.update(GigbeatContract.Artists.CONTENT_URI, values, 
                "songkick_id = ?", new String[]{mArtist.getId()});

            if (result > 0)
              return true;
          }
        }
      } else {
        // Unstarring deletes every row with this id, recommendation rows included.
        ContentResolver resolver = mResolverRef.get();

        if (resolver != null) {
          int rowDeleted = resolver.delete(GigbeatContract.Artists.CONTENT_URI, "songkick_id=?", 
              new String[]{mArtist.getId()});

          if (rowDeleted > 0)
            return true;
        }
      }

      return true;
    }

    @Override
    protected void onPostExecute(Boolean response) {
      // mFavorite was set in doInBackground and is read here on the main thread; the tour service
      // starts only after favoriting, whatever the result value.
      if (mFavorite) {
        Intent intent = new Intent(mContext, ArtistTourService.class);
        intent.putExtra("id", mArtist.getId());
        mContext.startService(intent);
      }
    }

    /**
     * Parses in the default time zone, giving local midnight of that day in epoch milliseconds,
     * and returns -1 when parsing fails.
     */
    private static long parseDate(String tourDate) {
      SimpleDateFormat songkickFormat = new SimpleDateFormat("yyyy-MM-dd");

      long time = -1;

      try {
        time = songkickFormat.parse(tourDate).getTime();
      } catch (ParseException e) {}

      return time;
    }
  }
  
  public interface FragmentKeyListener {
    public boolean handleKeyDown(int keyCode);
  }
}
