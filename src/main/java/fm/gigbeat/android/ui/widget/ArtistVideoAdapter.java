/*
 * Supplies list rows for an array of artist videos. setVideos installs the array, and getCount and
 * getItem treat null as empty. getView shows each video's name and a divider on the first row
 * only. newView inflates each row and stores a ViewHolder tag, which getView reuses on recycled
 * rows.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;

public class ArtistVideoAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Null until setVideos is called, and the count is then 0.
	 */
	private ArtistVideo[] mArtistVideos;

	public ArtistVideoAdapter(Context context) {
		mContext = context;
	}
	
	public static class ArtistVideo {
		public String name;
		public String url;
	}
	
	public void setVideos(ArtistVideo[] videos) {
		mArtistVideos = videos;
	}
	
	@Override
	public int getCount() {
		if (mArtistVideos != null)
			return mArtistVideos.length;
		else
			return 0;
	}

	@Override
	public ArtistVideo getItem(int position) {
		// With 2 videos, position 2 returns null instead of throwing.
		if (mArtistVideos != null && mArtistVideos.length > position) {
			return mArtistVideos[position];
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(parent);
		}
		
		ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		ArtistVideo artistVideo = mArtistVideos[position];
		
		// Setting GONE on the other positions keeps a recycled first-row view from showing its
		// divider further down.
		if (position == 0) {
			viewHolder.dividerView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.dividerView.setVisibility(View.GONE);
		}
		
		viewHolder.videoLabelView.setText(artistVideo.name);
		
		return convertView;
	}
	
	public View newView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The font is loaded from assets each time a new row view is created.
		Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
		
		View view = inflater.inflate(R.layout.list_item_video, parent, false);
		final ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.dividerView = view.findViewById(R.id.list_profile_divider);
		viewHolder.videoLabelView = (TextView)view.findViewById(R.id.list_video_label);
		viewHolder.videoLabelView.setTypeface(tfRoboto);
		
		// getView reads this tag to reach the label and divider.
		view.setTag(viewHolder);
		
		return view;
	}
	
	static class ViewHolder {
		TextView videoLabelView;
		View dividerView;
	}
}
