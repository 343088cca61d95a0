/*
 * Lays every adapter row out left to right and scrolls them by hand. The data set observer marks
 * the view dirty and requests a layout, and the next onMeasure throws away all children and asks
 * the adapter for a fresh view of each row, with no recycling. onLayout places the measured
 * children and records the content width. scrollTo uses that width to keep the scroll between 0
 * and the content width minus the view width. Touch handling uses the system touch slop to tell a
 * drag from a tap: a drag scrolls, and a tap becomes an item click on the child under the finger.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out in one row that the user drags sideways. Every row of the adapter gets a view
 * (meant for short galleries); a tap on a row goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Set by the observer and by setAdapter; onMeasure clears it after rebuilding the children.
     */
    private boolean mDataChanged;
    /**
     * Padded width of all children side by side, as last laid out; it stays zero until the first
     * layout.
     */
    private int mContentWidth;
    /**
     * Where the current gesture went down; the distance from it decides between drag and tap.
     */
    private float mDownX;
    /**
     * X of the previous event, so each move scrolls only by the step since the last one.
     */
    private float mLastX;
    private boolean mDragging;
    private final int mTouchSlop;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter must stop notifying this view before the new one is registered.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Start the new data at the left edge, then force onMeasure to rebuild the children.
        scrollTo(0, 0);
        mObserver.onChanged();
    }

    /**
     * Rows are not selectable.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            mDataChanged = false;
            removeAllViewsInLayout();
            // Each row gets a new view, since convertView is always null; rows are added in
            // adapter order, so a child's index equals its adapter position.
            for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Rows without their own params take their wanted width and the full height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }

        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Width is measured unbounded so each child takes its wanted width; height follows the
            // parent's spec less the vertical padding.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                    child.getLayoutParams().width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
                            child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Own width comes from the parent's spec; height is the tallest child plus padding, e.g.
        // children 80 and 120 high with 8 padding top and bottom give 136, then limited by the
        // spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x + getPaddingRight();
        // Re-clamp the current scroll, since the content may have shrunk.
        scrollTo(getScrollX(), 0);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Example: content 900 wide in a 400 wide view allows 0 to 500; content narrower than the
        // view gives a negative upper bound, so max pins the scroll at 0.
        super.scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = event.getX();
            mDragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Once the finger is past the slop from its down point, returning true takes the rest
            // of the gesture from the child under it.
            mDragging = Math.abs(event.getX() - mDownX) > mTouchSlop;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop) mDragging = true;
                // A finger moving left raises the scroll: last X 300 and new X 280 scroll 20
                // further right.
                if (mDragging) scrollTo(getScrollX() + (int)(mLastX - event.getX()), 0);
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Converts to content coordinates, as the child bounds are: a tap at 50 with
                // scroll 150 hits x 200.
                if (!mDragging) performClickAt((int)event.getX() + getScrollX());
                mDragging = false;
                break;
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }

    private void performClickAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With half-open bounds, a shared edge belongs to the right-hand child; taps in the
            // padding or past the last child click nothing.
            if (x >= child.getLeft() && x < child.getRight()) {
                performItemClick(child, i, mAdapter.getItemId(i));
                return;
            }
        }
    }

}
