package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adds a pending row below the wrapped adapter's rows. When the list shows that row,
 * cacheInBackground runs off the UI thread and appendCachedData then runs on it; the pending row
 * stays, and so loading goes on, while cacheInBackground returns true. One load runs at a time.
 */
public abstract class EndlessAdapter extends AdapterWrapper {

    private Context mContext;
    private int mPendingResource;
    private View mPendingView;
    private boolean mKeepOnAppending = true;
    private AppendTask mTask;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        super(wrapped);
        mContext = context;
        mPendingResource = pendingResource;
    }

    /**
     * Fetches the next batch; runs on a background thread. Returns whether more may follow.
     */
    protected abstract boolean cacheInBackground();

    /**
     * Adds the batch fetched by cacheInBackground to the wrapped adapter; runs on the UI thread.
     */
    protected abstract void appendCachedData();

    @Override
    public int getCount() {
        // The extra row exists only while mKeepOnAppending is true. Once a load returns false, the
        // count drops to the wrapped count and no further load can start.
        return super.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    private boolean isPending(int position) {
        // Every position at or past the wrapped count is the pending row.
        return position >= super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the pending view out of recycling, so it is never handed to
        // the wrapped adapter as a convertView.
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The pending row cannot be clicked, which is why areAllItemsEnabled returns false.
        return !isPending(position) && super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return super.getView(position, convertView, parent);
        }

        // mTask stays set while a load runs, so repeated getView calls for the pending row start
        // no second load.
        if (mTask == null) {
            mTask = new AppendTask();
            mTask.execute();
        }
        if (mPendingView == null) {
            mPendingView = LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
        }
        return mPendingView;
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return cacheInBackground();
        }

        @Override
        protected void onPostExecute(Boolean keepOnAppending) {
            // mTask is cleared before notifyDataSetChanged. If the pending row is drawn again
            // after the refresh, the next load can then start.
            mKeepOnAppending = keepOnAppending;
            appendCachedData();
            mTask = null;
            notifyDataSetChanged();
        }
    }

}
