/*
 * Shows favorite cities or venues from a cursor as starred rows, and removes a favorite when its
 * star is toggled. setType picks which columns are read and which favorites table is deleted from.
 * setEmpty switches every row to a notice built from fixed cursor columns, with no star. Each
 * bound row stores its metro or venue id as the tag of its first line. updateSelected reads that
 * id and hands it to a background task, which deletes the row, notifies the content URI and then
 * asks the listener to refresh.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;

public class FavCursorAdapter extends ResourceCursorAdapter implements StarredListAdapter {

    /**
     * Values for setType; they pick both the columns bound and the table deleted from.
     */
    public final static int TYPE_CITY = 0;
    public final static int TYPE_VENUE = 1;


    private int mType;
    /**
     * When true, the cursor holds a notice rather than favorites.
     */
    private boolean mEmpty;
    private CursorListener mListener;


    public FavCursorAdapter(Context context, Cursor cursor) {
        super(context, R.layout.list_item_fav, cursor, false);
    }

    public void setType(int type) {
        mType = type;
    }

    public void setEmpty(boolean empty) {
        mEmpty = empty;
    }

    /** The empty notice is no city or venue to open. */
    @Override
    public boolean isEnabled(int position) {
        return !mEmpty;
    }

    public void setCursorListener(CursorListener listener) {
        mListener = listener;
    }

    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();


        if (mEmpty) {
            // The notice cursor is read by position, so its texts must sit in columns 1 and 2.
            holder.lineOneView.setText(cursor.getString(1));
            holder.lineTwoView.setText(cursor.getString(2));
            holder.favIndicatorView.setVisibility(View.GONE);
        } else {

            holder.favIndicatorView.setVisibility(View.VISIBLE);

            if (mType == TYPE_CITY) {
                holder.lineOneView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
                holder.lineTwoView.setText(cursor.getString(cursor.getColumnIndex("country")));
                // This id tag is what updateSelected later deletes by.
                holder.lineOneView.setTag(cursor.getString(cursor.getColumnIndex("metro_id")));
            }

            if (mType == TYPE_VENUE) {
                holder.lineOneView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
                holder.lineTwoView.setText(cursor.getString(cursor.getColumnIndex("city")));
                holder.lineOneView.setTag(cursor.getString(cursor.getColumnIndex("venue_id")));
            }

            holder.favIndicatorView.setImageResource(R.drawable.ic_list_star_active_dark);
        }
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        StarredListItem view = (StarredListItem) super.newView(context, cursor, parent);
        view.bindViewInit(this, true);

        ViewHolder holder = new ViewHolder();
        Typeface tfRoboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        holder.lineOneView = (TextView) view.findViewById(R.id.line_one_view);
        holder.lineOneView.setTypeface(tfRoboto);

        holder.lineTwoView = (TextView) view.findViewById(R.id.line_two_view);
        holder.lineTwoView.setTypeface(tfRoboto);

        holder.favIndicatorView = (ImageView) view.findViewById(R.id.fav_indicator_view);

        view.setTag(holder);

        return view;
    }

    public void updateSelected(StarredListItem item, boolean isSelected) {

        Log.d("Gigbeat", "Is selected: " + isSelected);

        ImageView indicatorView = (ImageView) item.findViewById(R.id.fav_indicator_view);
        indicatorView.setImageResource(isSelected ? R.drawable.ic_list_star_active_dark : R.drawable.ic_list_star_inactive_dark);

        View view = item.findViewById(R.id.line_one_view);
        // The id comes from the tag that bindView set on the first line, a metro_id or a venue_id
        // depending on mType.
        String id = (String) view.getTag();

        // Favorites list: toggling always removes the entry
        StarAsyncTask task = new StarAsyncTask(item.getContext(), id, mListener, mType);
        task.execute(false);
        indicatorView.setSelected(false);
    }

    static class ViewHolder {
        TextView lineOneView;
        TextView lineTwoView;
        ImageView favIndicatorView;
    }

    /**
     * Runs the delete off the main thread. execute takes the new selected state, and only false
     * deletes anything; the result is true only when at least one row was deleted.
     */
    static class StarAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

        private CursorListener mListener;
        private String mId;
        private Context mContext;
        private int mType;

        public StarAsyncTask(Context context, String id, CursorListener listener, int type) {
            mContext = context;
            mListener = listener;
            mId = id;
            mType = type;
        }

        protected Boolean doInBackground(Boolean... selected) {

            if (mType == TYPE_VENUE) {
                if (!selected[0]) {
                    int count = mContext.getContentResolver().delete(GigbeatContract.FavoriteVenues.CONTENT_URI,
                            "venue_id=?", new String[]{mId});
                    // The change is broadcast even when nothing was deleted, so observers of the
                    // URI requery either way.
                    mContext.getContentResolver().notifyChange(GigbeatContract.FavoriteVenues.CONTENT_URI, null);
                    if (count > 0) {
                        return true;
                    }
                }
            }

            if (mType == TYPE_CITY) {
                if (!selected[0]) {
                    int count = mContext.getContentResolver().delete(GigbeatContract.FavoriteCities.CONTENT_URI,
                            "metro_id=?", new String[]{mId});
                    mContext.getContentResolver().notifyChange(GigbeatContract.FavoriteCities.CONTENT_URI, null);
                    if (count > 0) {
                        return true;
                    }
                }
            }

            return false;
        }

        protected void onPostExecute(Boolean result) {

            Log.d("Gigbeat", "result: " + result);

            // The listener is told to refresh whatever the result, including when no row matched
            // the id.
            if (mListener != null) {
                mListener.onNeedsRefresh();
            }
        }
    }
}
