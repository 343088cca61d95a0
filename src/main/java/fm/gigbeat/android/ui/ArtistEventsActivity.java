/*
 * Shows upcoming events for an artist whose id and name come from Intent extras, with a button
 * labelled to untrack it. onCreate logs a page view, fills the header and reloads the
 * ArtistEventsFragment with type 0, the artist id and the metro_filter flag. Tapping the button
 * runs ArtistTrackTask, which deletes the artist row and its events in the background and then,
 * through OnUntrackListener, finishes the activity.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

public class ArtistEventsActivity extends BaseActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
  private ImageView mImageView;
  private Button    mTrackButton;
  private NotifyingAsyncQueryHandler mQueryHandler;
  private ImageLoader mImageLoader;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_artistevents);

    getActivityHelper().setupActionBar(getString(R.string.events_str), 0);

    // String concatenation turns a missing artist_name extra into the text "null" inside the page
    // path.
    AnalyticsUtils.getInstance(this).trackPageView("/Artists/" + 
        getIntent().getStringExtra("artist_name") + "/Events");

    ArtistEventsFragment fragment = (ArtistEventsFragment) 
        getSupportFragmentManager().findFragmentById(R.id.events_fragment);

    TextView subtitle = (TextView) findViewById(R.id.artistevents_subtitle);

    if (subtitle != null)
      subtitle.setText(R.string.upcoming_events);

    mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

    // Must come after mQueryHandler is created, because renderArtistHeader starts its query on
    // that handler.
    renderArtistHeader();

    if (fragment != null) {
      Bundle args = new Bundle();
      args.putInt("type", 0);
      args.putString("id", getIntent().getStringExtra("id"));
      args.putBoolean("metro_filter", 
          getIntent().getBooleanExtra("metro_filter", false));
      // Keeps the fragment across configuration changes; it is reloaded with these arguments on
      // each onCreate.
      fragment.setRetainInstance(true);
      fragment.reload(args);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getActivityHelper().setupSubActivity();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  /**
   * One tap starts the delete directly, with no confirmation step.
   */
  public void onClickTrackArtist(View view) {
    ArtistTrackTask task = 
        new ArtistTrackTask(this, getIntent().getStringExtra("id"));
    task.setOnUntrackListener(mListener);
    task.execute();
  }

  /**
   * Closes the screen once the artist and its events have been removed.
   */
  protected ArtistTrackTask.OnUntrackListener mListener = 
      new ArtistTrackTask.OnUntrackListener() {
        @Override
        public void onUntrack() {
          ArtistEventsActivity.this.finish();
        }
      };

  /**
   * Starts the async row query, whose result arrives later in onQueryComplete, then fills the
   * header views synchronously.
   */
  private void renderArtistHeader() {
    mQueryHandler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null, 
        "songkick_id = ?", 
        new String[]{getIntent().getStringExtra("id")}, null);

    View artistHeader = findViewById(R.id.artist_header);
    artistHeader.setVisibility(View.VISIBLE);
    String artist = getIntent().getStringExtra("artist_name");
    // Loads the font from assets on each call.
    Typeface tfGigbeat = Typeface.createFromAsset(getAssets(), "fonts/gigbeat.ttf");
    TextView artistView = (TextView) findViewById(R.id.artist_name_view);
    artistView.setTypeface(tfGigbeat);

    artistView.setText(artist);
    mImageView = (ImageView) findViewById(R.id.artist_thumbnail);
    mTrackButton = (Button) findViewById(R.id.artist_track_button);
    mTrackButton.setText(R.string.button_label_untrack_artist);
  }

  /**
   * Started with execute() and no arguments; the artist id and context are given to the
   * constructor.
   */
  static class ArtistTrackTask extends AsyncTask<Boolean, Void, Boolean> {
    private OnUntrackListener mListener;
    private Context mContext;
    private String mArtistId;

    public ArtistTrackTask(Context context, String artistId) {
      mArtistId = artistId;
      mContext = context;
    }

    public void setOnUntrackListener(OnUntrackListener listener) {
      mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Boolean... args) {
      String selection = "songkick_id = ?";
      String[] selectionArgs = {mArtistId};
      // Deletes the artist row first, then its events matched by artist_id, both with the same id
      // argument; the delete counts are not checked.
      mContext.getContentResolver().delete(GigbeatContract.Artists.CONTENT_URI, selection, selectionArgs);
      String eventSelection = "artist_id = ?";
      mContext.getContentResolver().delete(GigbeatContract.Events.CONTENT_URI, eventSelection, selectionArgs);
      return true;
    }

    @Override
    protected void onPostExecute(Boolean response) {
      // doInBackground returns true, so the listener is called whenever one has been set.
      if (response) {
        if (mListener != null) mListener.onUntrack();
      }
    }

    public interface OnUntrackListener {
      public void onUntrack();
    }
  }

  @Override
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    if (cursor != null) {
      if (cursor.moveToNext()) {

      } else {

      }
    }
  }
}
