/*
 * Supplies list rows for an array of artist links. setLinks installs the array, and getCount and
 * getItem read it, treating null as empty. getView fills a row with the link's label and a type
 * icon, and shows the divider on the first row only. newView inflates each row and stores a
 * ViewHolder as the view's tag, which getView reads back on recycled rows.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;

public class ArtistLinksAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Null until setLinks is called, and getCount then reports 0, so no rows are requested.
	 */
	private ArtistLink[] mArtistLinks;

	public ArtistLinksAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * Plain holder for one link; type takes one of the constants below and selects the icon in
	 * getView.
	 */
	public static class ArtistLink {
		public static final int HOME = 1;
		public static final int LAST_FM = 2;
		public static final int BANDCAMP = 3;
		public static final int FACEBOOK = 10;
		
		public int type;
		public String url;
		public String label;
	}
	
	/**
	 * Keeps the caller's array reference and sends no change notification itself, so the list
	 * redraws only after the adapter is notified.
	 */
	public void setLinks(ArtistLink[] links) {
		mArtistLinks = links;
	}
	
	@Override
	public int getCount() {
		if (mArtistLinks != null)
			return mArtistLinks.length;
		else
			return 0;
	}

	@Override
	public ArtistLink getItem(int position) {
		// The bounds check guards the upper end: with 3 links, position 3 returns null instead of
		// throwing.
		if (mArtistLinks != null && mArtistLinks.length > position) {
			return mArtistLinks[position];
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
		// A null convertView means there is no recycled row; otherwise the view came from newView
		// and already carries a ViewHolder tag.
		if (convertView == null) {
			convertView = newView(parent);
		}
		
		ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		ArtistLink artistLink = mArtistLinks[position];
		
		viewHolder.linkLabelView.setText(artistLink.label);
		
		// Setting GONE on every other position keeps a recycled first-row view from showing its
		// divider further down.
		if (position == 0) {
			viewHolder.dividerView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.dividerView.setVisibility(View.GONE);
		}
		
		// Set the correct link indicator icon based on type
		switch (artistLink.type) {
			case ArtistLink.HOME:
				viewHolder.linkIndicatorView.setImageResource(R.drawable.ic_link_home);
				break;
			case ArtistLink.LAST_FM:
				viewHolder.linkIndicatorView.setImageResource(R.drawable.ic_link_lastfm);
				break;
			case ArtistLink.FACEBOOK:
				viewHolder.linkIndicatorView.setImageResource(R.drawable.ic_link_facebook);
				break;
			case ArtistLink.BANDCAMP:
				viewHolder.linkIndicatorView.setImageResource(R.drawable.ic_link_bandcamp);
				break;
		}
		
		return convertView;
	}
	
	public View newView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The font is loaded from assets each time a new row view is created.
		Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
		
		View view = inflater.inflate(R.layout.list_item_link, parent, false);
		final ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.dividerView = view.findViewById(R.id.list_profile_divider);
		viewHolder.linkIndicatorView = (ImageView)view.findViewById(R.id.link_type_icon_view);
		viewHolder.linkLabelView = (TextView)view.findViewById(R.id.list_link_label);
		viewHolder.linkLabelView.setTypeface(tfRoboto);
		
		// The tag lets getView reach the child views without calling findViewById again.
		view.setTag(viewHolder);
		
		return view;
	}
	
	static class ViewHolder {
		ImageView linkIndicatorView;
		TextView linkLabelView;
		View dividerView;
	}
}
