/*
 * Shows an artist's profile as a sectioned list and plays the artist's audio tracks. Once the view
 * exists, onViewCreated starts one background task, chosen by the kind of artist: a full profile
 * download with bio, videos, audio and links, or a bio-only lookup by display name. Each task
 * hands its result on the UI thread to a listener field. The listener adds sections to the shared
 * SeparatedListAdapter and installs it on the list, or sets the empty text when nothing came back.
 * Row taps open video and link URLs, or toggle playback through a single MediaPlayer that
 * completion or onDestroy releases.
 */
package fm.gigbeat.android.ui.artist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.ArtistDetailActivity;
import fm.gigbeat.android.ui.widget.ArtistAudioAdapter;
import fm.gigbeat.android.ui.widget.ArtistInfoAdapter;
import fm.gigbeat.android.ui.widget.ArtistLinksAdapter;
import fm.gigbeat.android.ui.widget.ArtistVideoAdapter;
import fm.gigbeat.android.ui.widget.SeparatedListAdapter;
import fm.gigbeat.android.util.NetworkUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The artist comes from setData or from the "artist" argument. The host can call
 * setAlphaLayerValue and setVerticalScrollListener before the view exists.
 */
public class ArtistDetailInfoFragment extends ListFragment implements ViewOverlay, ArtistDetailActivity.FragmentKeyListener {

    /**
     * Receives the bio text from LastfmBioTask.onPostExecute, or null when the download or the
     * parse did not succeed.
     */
    interface BioListener {
        void onBioDownloaded(String bio);
    }

    /**
     * Receives a parsed profile from GigbeatProfileTask, which calls it only with a non-null
     * profile.
     */
    interface ProfileListener {
        void onProfileDownloaded(ArtistProfile profile);
    }

    /**
     * Holder filled by GigbeatProfileTask. Each array stays null when its JSON key is absent and
     * is empty when the key holds an empty array; the profile listener adds no section in either
     * case.
     */
    static class ArtistProfile {
        String bio;
        String photoOne;
        String photoTwo;
        ArtistVideoAdapter.ArtistVideo[] videos;
        ArtistAudioAdapter.ArtistAudio[] songs;
        ArtistLinksAdapter.ArtistLink[] links;
    }

    /**
     * Overlay view whose background alpha is driven by setAlphaLayerValue.
     */
    private View mAlphaLayer;
    private View mTouchInterceptLayer;
    /**
     * Alpha requested before onCreateView found mAlphaLayer. It is applied once the layer is
     * inflated and is 0 if none was requested.
     */
    private float mInitialAlphaValue;
    /**
     * Starts as the loading or no-network message; the listeners switch it to the no-info text
     * when a result has nothing to show.
     */
    private TextView mEmptyView;
    /**
     * Attached only in onViewCreated, so it must be set before the view is created to take effect.
     */
    private AbsListView.OnScrollListener mVerticalScrollListener;
    /**
     * Created by whichever listener runs first and then reused, so sections are appended to one
     * adapter.
     */
    private SeparatedListAdapter mAdapter;
    /**
     * True when a header view was added. onListItemClick then unwraps the HeaderViewListAdapter
     * and subtracts one from the position.
     */
    private boolean mIsHeaderSet = false;
    private MediaPlayer mMediaPlayer;
    /**
     * False from player creation until onPrepared runs. It decides whether a second tap on the
     * same track resumes playback or drops the player.
     */
    private boolean mPrepared;
    /**
     * URI of the current track without the client_id suffix. Completion sets it to null, so the
     * next tap starts a new player.
     */
    private String mCurrentUri;
    /**
     * List position of the row being played; completion sets it to -1.
     */
    private int mCurrentPos;

    /**
     * If setData sets this before onViewCreated, the "artist" argument is not read.
     */
    private Artist mArtist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the player so no audio outlives the fragment; the field is cleared so the
        // player is not released twice.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.artist_detail_info_fragment, container, false);

        mTouchInterceptLayer = root.findViewById(R.id.touch_intercept_overlay);
        mAlphaLayer = root.findViewById(R.id.alpha_overlay);
        // Applies any alpha requested before the view existed.
        ArtistDisplayUtils.setAlphaOnViewBackground(mAlphaLayer, mInitialAlphaValue);

        // The pattern is decoded and tiled in both directions to form the background of the
        // no-network container.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.header_pattern_img);

        BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
        bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        mEmptyView = (TextView) root.findViewById(R.id.empty_text_view);
        ImageView emptyIllView = (ImageView) root.findViewById(R.id.empty_no_network_ill);
        View emptyNetworkContainer = root.findViewById(R.id.empty_network_container);

        emptyNetworkContainer.setBackgroundDrawable(bgDrawable);

        // Only the initial text is chosen here. The listeners may later replace it with the
        // no-info text.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            // Currently trying to load bio, so show the loading message
            mEmptyView.setText(R.string.loading_profile_info);
            emptyIllView.setVisibility(View.GONE);
            emptyNetworkContainer.setVisibility(View.GONE);
        } else {
            // We've got no network, and nowhere to download the bio from, show the empty no network message
            mEmptyView.setText(R.string.empty_no_network);
            emptyIllView.setVisibility(View.VISIBLE);

            emptyNetworkContainer.setVisibility(View.VISIBLE);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // An artist set through setData takes priority over the "artist" argument.
        if (mArtist == null) {
            mArtist = getArguments().getParcelable("artist");
        }

        if (mArtist != null) {

            // One kind of artist gets a full profile fetched by id; the other gets only a bio
            // looked up by display name. Both tasks report through listener fields of this
            // fragment, and those listeners check that the view still exists.
            if (mArtist.isGigbeat()) {
                GigbeatProfileTask profileTask = new GigbeatProfileTask(mArtist.getId());
                profileTask.setProfileListener(mProfileListener);
                profileTask.execute();
            } else {
                LastfmBioTask bioTask = new LastfmBioTask(mArtist.getDisplayName());

                bioTask.setBioListener(mBioListener);
                bioTask.execute();
            }
        }

        // The header is added unless the "header" argument is present and false. With no
        // arguments, or with no such key, it is added. For example, header=false adds no header
        // and leaves mIsHeaderSet false.
        if (getArguments() != null && getArguments().containsKey("header")) {
            if (getArguments().getBoolean("header", true)) {
                View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.artist_detail_list_header, getListView(), false);
                getListView().addHeaderView(headerView);
                mIsHeaderSet = true;
            }

        } else {
            View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.artist_detail_list_header, getListView(), false);
            getListView().addHeaderView(headerView);
            mIsHeaderSet = true;
        }

        // A transparent cache hint keeps scrolling from drawing an opaque fill over the background
        // behind the list.
        getListView().setCacheColorHint(0);
        // This is null if setVerticalScrollListener was not called before the view was created.
        getListView().setOnScrollListener(mVerticalScrollListener);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        SeparatedListAdapter adapter;

        // Once a header is added, ListView wraps the adapter in a HeaderViewListAdapter, so the
        // sectioned adapter has to be unwrapped.
        if (mIsHeaderSet) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) list.getAdapter();
            adapter = (SeparatedListAdapter) headerAdapter.getWrappedAdapter();
        } else {
            adapter = (SeparatedListAdapter) list.getAdapter();
        }

        int pos = position;

        // The single header occupies position 0. For example, tapping position 3 maps to item 2 of
        // the sectioned adapter.
        if (mIsHeaderSet) {
            pos = position - 1;
        }

        // Video and link items open their URL with ACTION_VIEW, and the system chooses the app
        // that handles it.
        if (adapter.getItem(pos) instanceof ArtistVideoAdapter.ArtistVideo) {
            ArtistVideoAdapter.ArtistVideo video = (ArtistVideoAdapter.ArtistVideo) adapter.getItem(pos);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.url));

            getActivity().startActivity(intent);
        }

        if (adapter.getItem(pos) instanceof ArtistAudioAdapter.ArtistAudio) {
            ArtistAudioAdapter.ArtistAudio track = (ArtistAudioAdapter.ArtistAudio) adapter.getItem(pos);

            // The row's playing flag is flipped and the list redrawn before playback changes, so
            // the row shows the tap right away.
            track.isPlaying = !track.isPlaying;
            adapter.notifyDataSetChanged();

            // The position is kept so onCompletion can find the row to deselect.
            playAudioTrack(track.url, pos);

        }

        if (adapter.getItem(pos) instanceof ArtistLinksAdapter.ArtistLink) {
            ArtistLinksAdapter.ArtistLink link = (ArtistLinksAdapter.ArtistLink) adapter.getItem(pos);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link.url));

            getActivity().startActivity(intent);
        }
    }

    /**
     * Call this before the view is created; a later call is stored but never attached to the list.
     */
    public void setVerticalScrollListener(AbsListView.OnScrollListener listener) {
        mVerticalScrollListener = listener;
    }

    /**
     * Before onCreateView the value is kept for later; after it, the value is applied directly.
     */
    @Override
    public void setAlphaLayerValue(float alpha) {
        if (mAlphaLayer == null) {
            mInitialAlphaValue = alpha;
        } else {
            ArtistDisplayUtils.setAlphaOnViewBackground(mAlphaLayer, alpha);
        }
    }

    @Override
    public void enableTouchInterceptor(View.OnClickListener clickListener) {
        // Does nothing before the view is created, because the layer is only found in
        // onCreateView.
        if (mTouchInterceptLayer != null) {
            mTouchInterceptLayer.setVisibility(View.VISIBLE);
            mTouchInterceptLayer.setOnClickListener(clickListener);
        }
    }

    @Override
    public void disableTouchInterceptor() {
        if (mTouchInterceptLayer != null) {
            mTouchInterceptLayer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode) {
        // Never consumes key events, so the activity's own handling always runs.
        return false;
    }

    public void showEmptyState() {
        // nothing to do here
    }

    public void setData(Artist artist) {
        mArtist = artist;
    }

    public int getFirstListItemOffset() {
        // Measures how far the first list item is scrolled, so the host can keep sibling views in
        // step.
        return ArtistDisplayUtils.getFirstListItemOffset(getListView());
    }

    public void requestToMoveToOffset(int offset) {
        Log.d("Gigbeat", "Info fragment offset request: " + offset);
        ArtistDisplayUtils.requestToMoveToOffset(getListView(), offset);
    }

    /**
     * Toggles playback for the tapped track. The same URI prefix as the current track pauses it if
     * playing, resumes it if paused, or drops it if it is not prepared yet. Any other URI, or no
     * player, releases the old player and starts a fresh MediaPlayer.
     * mCurrentUri stores the URI without the client_id query, so a prefix match is enough to
     * recognise the same track.
     */
    private void playAudioTrack(String uri, int pos) {

        // We want to pause the media player

        if (mMediaPlayer != null && mMediaPlayer.isPlaying() &&
                mCurrentUri != null && uri.startsWith(mCurrentUri)) {

            // Pausing keeps mCurrentUri, so the next tap on the same row takes the resume branch.
            mMediaPlayer.pause();

        // We want to resume the current track, or not to start it once it is prepared

        } else if (mMediaPlayer != null && !mMediaPlayer.isPlaying() &&
                mCurrentUri != null && uri.startsWith(mCurrentUri)) {

            // A prepared player that is not playing was paused, so it resumes.
            if (mPrepared) {
                mMediaPlayer.start();
            } else {
                // If the player is released while still preparing, onPrepared never starts it.
                // mCurrentUri stays set, so a third tap on the same row finds mMediaPlayer null
                // and creates a new player.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

        // We want to play something new
        } else {

            // Stops and releases any previous player before replacing it, so at most one player is
            // held at a time.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                mMediaPlayer.release();
            }

            // The URI is stored before the client id is appended, which is why the branches above
            // match it by prefix.
            mCurrentUri = uri;
            mMediaPlayer = new MediaPlayer();
            mPrepared = false;
            mCurrentPos = pos;

            try {
                // The key is appended as a query parameter to the stored URI.
                mMediaPlayer.setDataSource(uri + "?client_id=" + NativeKeys.getSoundcloudKey());
            } catch (IOException ioEx) {
                Log.e("Gigbeat", "Cannot set media player data source: " + ioEx.toString());
                return;
            }

            // Both listeners are attached before preparation begins, so neither callback can
            // arrive before it is set.
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompleteListener);
            // Playback begins in mPreparedListener once preparation finishes. Until then
            // isPlaying() is false, so a second tap on the same row in that window takes the
            // resume branch, which drops the player before it starts.
            mMediaPlayer.prepareAsync();

        }
    }

    /**
     * Marks the player prepared before starting it, so a later tap on the same track resumes
     * playback instead of dropping the player.
     */
    protected MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mPrepared = true;
            mediaPlayer.start();

        }
    };

    protected MediaPlayer.OnCompletionListener mCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Clearing the URI makes the next tap on the same row start a new player instead of
            // matching the finished one.
            mCurrentUri = null;

            // The row may be scrolled out of view, in which case there is no child to deselect
            View playingRow = getListView().getChildAt(mCurrentPos);
            if (playingRow != null) {
                playingRow.setSelected(false);
            }

            mCurrentPos = -1;

            // The finished player is released and the field cleared, so onDestroy finds nothing
            // left to release.
            mediaPlayer.release();
            mMediaPlayer = null;
        }
    };

    protected BioListener mBioListener = new BioListener() {
        @Override
        public void onBioDownloaded(String bio) {

            // The task can finish after the fragment's view is gone or the fragment has been
            // detached. Without them there is no list to fill, so the result is dropped.
            if (getView() != null) {

                // The adapter may already hold sections from an earlier result; new sections are
                // appended to it.
                if (mAdapter == null) {
                    mAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_header_artist_info);
                }

                if (bio != null) {

                    ArtistInfoAdapter infoAdapter = new ArtistInfoAdapter(getActivity());
                    infoAdapter.setBio(bio);
                    // Section titles are upper-cased in code before they are passed to the
                    // adapter.
                    mAdapter.addSection("Bio".toUpperCase(), infoAdapter);


                } else {
                    mEmptyView.setText(R.string.no_profile_info);
                }

                // Installs the shared adapter, even with no sections. Each call replaces the
                // list's adapter with the same object.
                getListView().setAdapter(mAdapter);
            }

        }
    };

    protected ProfileListener mProfileListener = new ProfileListener() {

        @Override
        public void onProfileDownloaded(ArtistProfile profile) {

            // As with the bio, a result for a view that is gone is dropped.
            if (getView() == null) {
                return;
            }

            if (mAdapter == null) {
                mAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_header_artist_info);
            }

            // Tracks whether any section was added. Null or empty arrays add nothing, so a profile
            // holding only empty arrays and no bio shows the no-info text.
            boolean hasInfo = false;

            // Sections are added in a fixed order: bio, video, audio, links.
            if (profile.bio != null) {
                ArtistInfoAdapter infoAdapter = new ArtistInfoAdapter(getActivity());
                infoAdapter.setBio(profile.bio);
                mAdapter.addSection("Bio".toUpperCase(), infoAdapter);

                hasInfo = true;
            }

            if (profile.videos != null && profile.videos.length > 0) {
                ArtistVideoAdapter vidAdapter = new ArtistVideoAdapter(getActivity());
                vidAdapter.setVideos(profile.videos);
                mAdapter.addSection("Video".toUpperCase(), vidAdapter);

                hasInfo = true;
            }

            if (profile.songs != null && profile.songs.length > 0) {
                ArtistAudioAdapter songAdapter = new ArtistAudioAdapter(getActivity());
                songAdapter.setSongs(profile.songs);
                mAdapter.addSection("Audio".toUpperCase(), songAdapter);

                hasInfo = true;
            }

            if (profile.links != null && profile.links.length > 0) {
                ArtistLinksAdapter linkAdapter = new ArtistLinksAdapter(getActivity());
                linkAdapter.setLinks(profile.links);
                mAdapter.addSection("Further links".toUpperCase(), linkAdapter);

                hasInfo = true;
            }


            // The empty text changes only when no section was added. The adapter is installed
            // either way.
            if (!hasInfo) {
                mEmptyView.setText(R.string.no_profile_info);
            }
            
            getListView().setAdapter(mAdapter);
        }
    };

    /**
     * A static nested class, so the task holds no implicit reference to the fragment; it reaches
     * the fragment only through the listener set by setProfileListener.
     */
    static class GigbeatProfileTask extends AsyncTask<Void, Void, ArtistProfile> {

        /**
         * The %s placeholder is replaced by the artist id.
         */
        private static final String API_URL = "https://api.showlist.example/artists/%s/profile.json";

        private String mArtistId;
        private ProfileListener mListener;

        public GigbeatProfileTask(String id) {
            mArtistId = id;
        }

        public void setProfileListener(ProfileListener listener) {
            mListener = listener;
        }


        @Override
        protected ArtistProfile doInBackground(Void... voids) {

            try {
                Log.d("Gigbeat", "Downloading profile...");
                String response = HttpUtils.openUrl(String.format(API_URL, mArtistId), 1, Bundle.EMPTY);

                if (response != null) {
                    JSONObject object = new JSONObject(response);
                    ArtistProfile profile = new ArtistProfile();

                    // The bio and both photo keys are required: getString throws JSONException if
                    // one is missing, and the whole profile then comes back as null. The three
                    // arrays are optional and stay null when their key is absent.
                    profile.bio = object.getString("bio");
                    profile.photoOne = object.getString("photoOne");
                    profile.photoTwo = object.getString("photoTwo");

                    if (object.has("youtube")) {
                        JSONArray vids = object.getJSONArray("youtube");

                        int size = vids.length();
                        profile.videos = new ArtistVideoAdapter.ArtistVideo[size];

                        // Every array element must hold the keys read below. A single missing key
                        // rejects the whole profile.
                        for (int i = 0; i < size; i++) {
                            JSONObject vid = vids.getJSONObject(i);
                            profile.videos[i] = new ArtistVideoAdapter.ArtistVideo();

                            profile.videos[i].name = vid.getString("title");
                            profile.videos[i].url = vid.getString("url");
                        }
                    }

                    if (object.has("soundcloud")) {
                        JSONArray songs = object.getJSONArray("soundcloud");

                        int size = songs.length();
                        profile.songs = new ArtistAudioAdapter.ArtistAudio[size];

                        for (int i = 0; i < size; i++) {
                            JSONObject song = songs.getJSONObject(i);
                            profile.songs[i] = new ArtistAudioAdapter.ArtistAudio();

                            profile.songs[i].name = song.getString("trackName");
                            profile.songs[i].url = song.getString("trackUrl");
                        }
                    }

                    if (object.has("links")) {
                        JSONArray links = object.getJSONArray("links");

                        int size = links.length();
                        profile.links = new ArtistLinksAdapter.ArtistLink[size];

                        for (int i = 0; i < size; i++) {
                            JSONObject link = links.getJSONObject(i);
                            profile.links[i] = new ArtistLinksAdapter.ArtistLink();

                            profile.links[i].label = link.getString("label");
                            // The link type is read as an int; getInt throws JSONException if the
                            // value cannot be read as a number.
                            profile.links[i].type = link.getInt("type");
                            profile.links[i].url = link.getString("url");
                        }
                    }

                    return profile;
                }

            } catch (HttpResponseException hrEx) {
                Log.e("Gigbeat", "Error getting artist profile: " + hrEx.toString());
            } catch (JSONException jsonEx) {
                Log.e("Gigbeat", "Error parsing artist profile: " + jsonEx.toString());
            }

            // Reached when the response is null or one of the caught exceptions occurred.
            return null;
        }

        @Override
        protected void onPostExecute(ArtistProfile profile) {
            // A null profile is not passed on. In that case the listener never runs and the empty
            // view keeps its initial text.
            if (mListener != null && profile != null) {
                mListener.onProfileDownloaded(profile);
            }
        }
    }

    /**
     * Bio-only lookup by artist name. Unlike GigbeatProfileTask, it passes a null result on to its
     * listener.
     */
    static class LastfmBioTask extends AsyncTask<Void, Void, String> {

        private static final String LAST_FM_API_ROOT = "https://ws.audioscrobbler.com/2.0/";

        private String mArtist;
        private BioListener mListener;


        public LastfmBioTask(String artist) {
            mArtist = artist;
        }

        public void setBioListener(BioListener listener) {
            mListener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                // Query parameters select the artist.getinfo method, JSON output, the artist name
                // and the API key.
                Bundle params = new Bundle();
                params.putString("artist", mArtist);
                params.putString("api_key", NativeKeys.getLastfmKey());
                params.putString("format", "json");
                params.putString("method", "artist.getinfo");

                String response = HttpUtils.openUrl(LAST_FM_API_ROOT, 1, params);

                if (response != null) {
                    // Reads artist.bio.summary from the response. If any level is missing,
                    // JSONException is thrown and the task returns null.
                    return new JSONObject(response).getJSONObject("artist").getJSONObject("bio")
                            .getString("summary");
                }

            } catch (HttpResponseException hrEx) {
                Log.e("Gigbeat", "Error downloading Last.fm Bio..." + hrEx.toString());
            } catch (JSONException jsonEx) {
                Log.e("Gigbeat", "Error parsing Last.fm Bio..." + jsonEx.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String bio) {
            // A null bio is still forwarded, so the listener can show the no-info text.
            if (mListener != null) {
                mListener.onBioDownloaded(bio);
            }
        }


    }

    
}
