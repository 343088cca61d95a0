/*
 * Shows an event's performers: the headliner, up to two support acts, and a "see all" link with a
 * count when there are more. onCreate builds two image loaders. onCreateView inflates the layout,
 * applies fonts and attaches click handlers. onViewCreated then calls reload with the fragment
 * arguments when present, and a host can also call reload directly with a Bundle holding an
 * "event" parcel. mEvent is set only by reload, and the click handlers and showPerformers read it,
 * so reload must run before the user taps anything.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;

public class EventArtistsFragment extends Fragment {

    private ImageLoader         mImageLoader;
    private RemoteImageLoader   mRemoteLoader;
    private ImageView           mHeadlinerView;
    private TextView            mHeadlinerTextView;
    private ImageView           mSupportView;
    private TextView            mSupportTextView;
    private View                mSupportTwoContainer;
    private ImageView           mSupportTwoView;
    private TextView            mSupportTwoTextView;
    private View                mHaveFunContainer;
    private TextView            mHaveFunTextView;
    private TextView            mPerformerCountView;
    private TextView            mArtistMoreView;
    private TextView            mSeeMoreView;
    private View                mSeeMoreContainer;
    private View                mSupportArtistView;

    private Event               mEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both loaders share one placeholder: reload uses ImageLoader when an artist has a photo
        // and RemoteImageLoader, keyed by display name, when it does not.
        mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_event_artists, container, false);

        // The fonts are read from the app assets each time the view is created.
        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface tfRobotoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        mHeadlinerView      = (ImageView)root.findViewById(R.id.event_artist_headliner);
        mHeadlinerTextView  = (TextView)root.findViewById(R.id.event_artist_headliner_name);
        mHeadlinerTextView.setTypeface(tfRoboto);

        mSupportView        = (ImageView)root.findViewById(R.id.event_artist_support);
        mSupportTextView    = (TextView)root.findViewById(R.id.event_artist_support_name);
        mSupportTextView.setTypeface(tfRoboto);

        mSupportTwoContainer = root.findViewById(R.id.event_artist_support_container_two);
        mSupportTwoView     = (ImageView)root.findViewById(R.id.event_artist_support_two);
        mSupportTwoTextView = (TextView)root.findViewById(R.id.event_artist_support_name_two);
        mSupportTwoTextView.setTypeface(tfRoboto);

        mHaveFunContainer   = root.findViewById(R.id.have_fun_container);
        mHaveFunTextView    = (TextView)root.findViewById(R.id.have_fun_text_view);
        mHaveFunTextView.setTypeface(tfRoboto);

        mPerformerCountView = (TextView)root.findViewById(R.id.event_artists_count_view);
        mPerformerCountView.setTypeface(tfRobotoLight);

        mArtistMoreView     = (TextView)root.findViewById(R.id.event_artists_more_view);
        mArtistMoreView.setTypeface(tfRoboto);

        mSeeMoreContainer   = root.findViewById(R.id.event_see_more_container);
        mSeeMoreView        = (TextView)root.findViewById(R.id.event_artists_see_view);
        mSeeMoreView.setTypeface(tfRoboto);

         // This container may not exist in every layout variant, so findViewById can return null
         // here; reload checks for null before each use.
         mSupportArtistView = root.findViewById(R.id.event_artist_support_container_multiple);

        // Same id as mSeeMoreContainer; tapping it opens the full performer list.
        View seeMoreContainer = root.findViewById(R.id.event_see_more_container);
        seeMoreContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPerformers();
            }
        });

        mHeadlinerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Performer 0 is treated as the headliner; the length check keeps an empty
                // performer array from throwing.
                if(mEvent.getPerformers().length > 0){
                    final Artist artist = mEvent.getPerformers()[0];

                    Intent artistIntent = new Intent(getActivity(), ArtistDetailActivity.class);
                    artistIntent.putExtra("artist", artist);
                    getActivity().startActivity(artistIntent);
                }
            }
        });

        mSupportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Performer 1 fills the first support slot, so a tap with fewer than two
                // performers does nothing.
                if(mEvent.getPerformers().length > 1){
                    final Artist artist = mEvent.getPerformers()[1];

                    Intent artistIntent = new Intent(getActivity(), ArtistDetailActivity.class);
                    artistIntent.putExtra("artist", artist);
                    getActivity().startActivity(artistIntent);
                }
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getArguments() != null){
            reload(getArguments());
        }
    }

    /**
     * The whole event is passed on, so PerformersActivity gets the complete list rather than only
     * the artists shown here.
     */
    protected void showPerformers(){
        Intent performersIntent = new Intent(getActivity(), PerformersActivity.class);
        performersIntent.putExtra("event", mEvent);
        getActivity().startActivity(performersIntent);
    }

    /**
     * Views are filled by performer count. For example, one artist fills the headliner and hides
     * the multiple-support container. Two artists also fill the first support slot, show "have
     * fun", hide "see more" and show the multiple container. Three artists add the second support
     * slot and hide "have fun" and "see more". Five artists show "3" and "more artists". With zero
     * artists nothing is changed.
     */
    public void reload(Bundle args){
        mEvent = args.getParcelable("event");
        Artist[] artists = mEvent.getPerformers();

        if (artists.length > 0){
            // Photo URL first; the remote loader by name is the fallback when the artist has no
            // photo.
            if(artists[0].getPhotoOne() != null){
                mImageLoader.loadImage(mHeadlinerView, artists[0].getPhotoOne());
            } else {
                mRemoteLoader.loadImage(mHeadlinerView, artists[0].getDisplayName(), 1);
            }
            mHeadlinerTextView.setText(artists[0].getDisplayName());

            // Hidden for a lone headliner; the check at 243 shows it again when there is a support
            // act.
            if(mSupportArtistView != null)
                mSupportArtistView.setVisibility(View.GONE);
        }

        if (artists.length >= 2) {
            if(artists[1].getPhotoOne() != null){
                mImageLoader.loadImage(mSupportView, artists[1].getPhotoOne());
            } else {
                mRemoteLoader.loadImage(mSupportView, artists[1].getDisplayName(), 1);
            }
            mSupportTextView.setText(artists[1].getDisplayName());

            mHaveFunContainer.setVisibility(View.VISIBLE);
        }

        // With exactly two performers both are already on screen, so there is nothing further to
        // link to.
        if (artists.length == 2) {
            mSeeMoreContainer.setVisibility(View.GONE);
        }

        if(artists.length > 1 && mSupportArtistView != null)
            mSupportArtistView.setVisibility(View.VISIBLE);

        // Three performers all fit on screen, so the second support slot replaces both the "see
        // more" link and the "have fun" message.
        if(artists.length == 3) {
            if(artists[1].getPhotoOne() != null){
                mImageLoader.loadImage(mSupportView, artists[1].getPhotoOne());
            } else {
                mRemoteLoader.loadImage(mSupportView, artists[1].getDisplayName(), 1);
            }
            mSupportTwoContainer.setVisibility(View.VISIBLE);
            mSeeMoreContainer.setVisibility(View.GONE);
            mHaveFunContainer.setVisibility(View.GONE);
            mSupportTextView.setText(artists[1].getDisplayName());

            if(artists[2].getPhotoOne() != null){
                mImageLoader.loadImage(mSupportTwoView, artists[2].getPhotoOne());
            } else {
                mRemoteLoader.loadImage(mSupportTwoView, artists[2].getDisplayName(), 1);
            }
            mSupportTwoTextView.setText(artists[2].getDisplayName());
        } else if (artists.length > 3) {
            // The count excludes the headliner and first support already shown; with 5 performers
            // the view reads "3".
            mPerformerCountView.setText(String.valueOf(artists.length - 2));
            mHaveFunContainer.setVisibility(View.GONE);

            if(artists.length - 2== 1){
                mArtistMoreView.setText("more artist");
            } else {
                mArtistMoreView.setText("more artists");
            }

            mSeeMoreView.setText("see all");
        }
    }
}
