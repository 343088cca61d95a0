/*
 * Fills the check-in screen's header with the first performer's avatar and name, the venue (or the
 * event name when the venue is unknown), the city and a short date. onCreate builds the two image
 * loaders and onCreateView finds the views, so reload works only after both have run. Each reload
 * replaces the event being shown.
 */
package fm.gigbeat.android.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;

import java.text.SimpleDateFormat;

/**
 * Fragment that show the event details in the checkin view.
 */
public class CheckinDetailsFragment extends Fragment {

	private ImageView mAvatarView;
	private TextView mDateView;
	
	private TextView mLineOne;
	private TextView mLineTwo;
	private TextView mLineThree;
	private ImageLoader mImageLoader;
	private RemoteImageLoader mRemoteLoader;
	private Event mEvent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both loaders show the same loading placeholder: the first is used when the first
		// performer has an avatar URL, the second when only the performer's display name is
		// available.
		mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
		mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_checkin_details, container, false);
		
        Typeface tfGigbeat = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/gigbeat.ttf");
		
        mAvatarView = (ImageView)root.findViewById(R.id.artist_thumbnail);
        mDateView = (TextView)root.findViewById(R.id.date_view);
        mDateView.setTypeface(tfGigbeat);
        mLineOne = (TextView)root.findViewById(R.id.header_line_one);
        mLineOne.setTypeface(tfGigbeat);
        mLineTwo = (TextView)root.findViewById(R.id.header_line_two);
        mLineThree = (TextView)root.findViewById(R.id.header_line_three);
        
		return root;
	}
	
	/**
	 * Reload the contents of the fragment.
	 * @param args Argument bundle. Must contain an "event" parcelable that represents
	 * 		the event being viewed.
	 */
	public void reload(Bundle args) {
		// The event needs at least one performer, since index 0 is read below without a length
		// check.
		mEvent = args.getParcelable("event");
		
		if (mEvent.getPerformers()[0].getAvatarUrl() != null) {
			mImageLoader.loadImage(mAvatarView, mEvent.getPerformers()[0].getAvatarUrl());
		} else {
			mRemoteLoader.loadImage(mAvatarView, mEvent.getPerformers()[0].getDisplayName(), 0);
		}
		
		mLineOne.setText((mEvent.getPerformers()[0]).getDisplayName());
        // Same case-insensitive "unknown venue" test as the checked-in title; e.g. "Unknown Venue"
        // makes line two show the event's own display name.
        if (!mEvent.getVenue().getDisplayName().equalsIgnoreCase("unknown venue")) {
        	mLineTwo.setText((mEvent.getVenue()).getDisplayName());
        } else {
        	mLineTwo.setText((mEvent.getDisplayName()));
        }
        
        // "MMM dd" yields a short month and a two-digit day, e.g. the 5th of March prints as "Mar
        // 05" under an English locale.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd");

        mLineThree.setText((mEvent.getVenue().getCity()));        	
        mDateView.setText(format.format(mEvent.getDate()));
	}
	
}
