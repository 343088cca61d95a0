/*
 * Builds a horizontally scrolling header of two tabs, tour and info, sized from the screen width,
 * and reports its scrolls, taps and tab clicks to one Listener. onMeasure derives the horizontal
 * and vertical scroll limits that onLayout, updateAlphaLayers and callers use. Scrolling dims each
 * tab in proportion to how far the strip has moved. Callers also move the carousel up and down by
 * laying it out at a y stored for each tab, and the carousel records its bottom after each move.
 * setListener must come before any scroll, touch or tab click, since those paths call the listener
 * without a null check.
 */
package fm.gigbeat.android.ui.artist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;

/**
 * Handles large, clickable headers for the Artist Detail view.
 *
 */
public class ArtistDetailTabCarousel extends HorizontalScrollView implements View.OnTouchListener {

    private static final String TAG = ArtistDetailTabCarousel.class.getSimpleName();

    private static final int TAB_COUNT = 2;
    private static final int TAB_INDEX_TOUR = 0;
    private static final int TAB_INDEX_INFO = 1;

    private static final float MAX_ALPHA = 0.5f;

    private Context mContext;

    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteLoader;

    private CarouselTab mTourTab;
    private CarouselTab mInfoTab;

    /**
     * Last y given to each tab by moveToYCoordinate or storeYCoordinate, indexed by tab; it starts
     * at 0 for both tabs.
     */
    private final float[] mYCoordinateArray = new float[TAB_COUNT];
    /**
     * Bottom edge recorded under the current tab after each vertical move; onLayout compares it
     * against height minus the vertical scroll limit.
     */
    private final int[] mBottomArray = new int[TAB_COUNT];
    private int mCurrentTab = TAB_INDEX_TOUR;
    private boolean mScrollToCurrentTab = false;
    /**
     * Both limits stay at Integer.MIN_VALUE until the first onMeasure sets them.
     */
    private int mAllowedHorizontalScrollLength = Integer.MIN_VALUE;
    private int mAllowedVerticalScrollLength = Integer.MIN_VALUE;

    private ImageView mInfoPhotoView;
    private ImageView mTourPhotoView;

    private int mLastScrollPosition;
    private int mTabDisplayLabelHeight;
    private float mTabWidthScreenWidthFraction;
    private float mTabHeightScreenWidthFraction;

    private Listener mListener;

    public interface Listener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onTabSelected(int tabIndex);

        void onTouchDown(MotionEvent event);

        void onTouchUp(MotionEvent event);

        void sendTouchEvent(MotionEvent event);
    }

    /**
     * A click on either tab's intercept layer is reported to the listener as that tab's index, and
     * the carousel does not change its own selection here.
     */
    private final View.OnClickListener mTourTabInterceptListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mListener.onTabSelected(TAB_INDEX_TOUR);
        }

    };

    private final View.OnClickListener mInfoTabInterceptListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mListener.onTabSelected(TAB_INDEX_INFO);
        }

    };

    public ArtistDetailTabCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        setOnTouchListener(this);

        mTabDisplayLabelHeight = mContext.getResources().getDimensionPixelSize(R.dimen.artist_tab_carousel_tab_label_height);

        // Each tab is three quarters of the screen wide and half a screen width tall, so the pair
        // is wider than the screen and can scroll.
        mTabWidthScreenWidthFraction = .75f;
        mTabHeightScreenWidthFraction = .5f;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTourTab = (CarouselTab)findViewById(R.id.tab_tour);
        mTourTab.setLabel(mContext.getString(R.string.artist_tab_tour));
        mInfoTab = (CarouselTab)findViewById(R.id.tab_info);
        mInfoTab.setLabel(mContext.getString(R.string.artist_tab_info));

        // Each tab is covered by its intercept layer, so a click anywhere on a tab reaches the
        // matching listener above rather than the tab's own content.
        mTourTab.enableTouchInterceptor(mTourTabInterceptListener);
        mInfoTab.enableTouchInterceptor(mInfoTabInterceptListener);

        mTourPhotoView = (ImageView)mTourTab.findViewById(R.id.photo);
        mInfoPhotoView = (ImageView)mInfoTab.findViewById(R.id.photo);
    }

    /**
     * The tabs are found only in onFinishInflate, so loaders passed before inflation are kept here
     * but never forwarded to the tabs.
     */
    public void setImageLoaders(ImageLoader imageLoader, RemoteImageLoader remoteLoader) {
        mImageLoader = imageLoader;
        mRemoteLoader = remoteLoader;

        if (mTourTab != null) {
            mTourTab.setImageLoaders(mImageLoader, mRemoteLoader);
        }

        if (mInfoTab != null) {
            mInfoTab.setImageLoaders(mImageLoader, mRemoteLoader);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Example: a screen width of 1080 gives tabs 810 wide, a horizontal limit of 2 × 810 −
        // 1080 = 540, and a tab height of 540.
        int tabWidth = (int)(mTabWidthScreenWidthFraction*screenWidth);

        mAllowedHorizontalScrollLength = (TAB_COUNT*tabWidth) - screenWidth;

        int tabHeight = (int)(mTabHeightScreenWidthFraction*screenWidth);

        //measure the tab container
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // The single child holds both tabs side by side, so it is forced to exactly two tab
            // widths by one tab height.
            child.measure(MeasureSpec.makeMeasureSpec((TAB_COUNT*tabWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tabHeight, MeasureSpec.EXACTLY));
        }

        // The vertical limit is how far the carousel can rise and still leave the tab labels
        // visible.
        mAllowedVerticalScrollLength = tabHeight - mTabDisplayLabelHeight;

        setMeasuredDimension(
                resolveSize(screenWidth, widthMeasureSpec),
                resolveSize(tabHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When a changed layout arrives while the carousel sits at its stored
        // bottom, lay it out again at the stored position for the current tab.
        if (mBottomArray[mCurrentTab]==(getHeight()-mAllowedVerticalScrollLength)
                && changed && b==getHeight()) {
            super.onLayout(changed, l, (int)getStoredYCoordinateForTab(mCurrentTab),
                    r, mBottomArray[mCurrentTab]);
            layout(l, (int)getStoredYCoordinateForTab(mCurrentTab),
                    r, mBottomArray[mCurrentTab]);
        } else {
            super.onLayout(changed, l, t, r, b);

            // A scroll requested by restoreCurrentTab waits until here, when the scroll limit is
            // known, and goes to 0 for the tour tab or to the full limit for the info tab.
            if (mScrollToCurrentTab) {
                mScrollToCurrentTab = false;
                scrollTo((mCurrentTab==TAB_INDEX_TOUR) ? 0 : mAllowedHorizontalScrollLength, 0);
                updateAlphaLayers();
            }
        }
    }

    private void updateAlphaLayers() {
        // At scroll 0 the tour tab gets alpha 0 and the info tab 0.5. At the limit, 540 in the
        // example above, the two values swap, so the tab scrolled away from is the one dimmed.
        float leftTabAlpha = (mLastScrollPosition/(float)mAllowedHorizontalScrollLength)*MAX_ALPHA;
        float rightTabAlpha = MAX_ALPHA - leftTabAlpha;

        mTourTab.setAlphaLayerValue(leftTabAlpha);
        mInfoTab.setAlphaLayerValue(rightTabAlpha);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        mListener.onScrollChanged(l, t, oldl, oldt);

        // The position is saved before updateAlphaLayers runs, because that method reads it.
        mLastScrollPosition = l;

        updateAlphaLayers();
    }

    public void restoreCurrentTab(int position) {
        //The horizontal scroll is deferred until onLayout.

        setCurrentTab(position);
        mScrollToCurrentTab = true;
    }

    public void restoreYCoordinate() {
        int diff = (int)getStoredYCoordinateForTab(mCurrentTab);

        // The carousel is laid out with its top at the tab's stored y and its bottom pushed down
        // by the same amount. The new bottom is then recorded for the current tab.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), mBottomArray[mCurrentTab]);
        layout(getLeft(),
                (int)getStoredYCoordinateForTab(mCurrentTab),
                getRight(),
                getHeight() + diff);
        invalidate();

        mBottomArray[mCurrentTab] = getBottom();
    }

    public void moveToYCoordinate(int tabIndex, float y) {
        int diff = (int)y;

        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), mBottomArray[mCurrentTab]);
        layout(getLeft(),
                (int)y,
                getRight(),
                getHeight() + diff);
        invalidate();

        // The y is stored under tabIndex, but the bottom is recorded under mCurrentTab, so the two
        // can refer to different tabs.
        storeYCoordinate(tabIndex, y);

        mBottomArray[mCurrentTab] = getBottom();
    }

    public void storeYCoordinate(int tabIndex, float y) {
        mYCoordinateArray[tabIndex] = y;
    }

    public float getStoredYCoordinateForTab(int tabIndex) {
        return mYCoordinateArray[tabIndex];
    }

    public int getAllowedHorizontalScrollLength() {
        return mAllowedHorizontalScrollLength;
    }

    public int getAllowedVerticalScrollLength() {
        return mAllowedVerticalScrollLength;
    }

    /**
     * Only 0 (tour) and 1 (info) are accepted; any other value throws before mCurrentTab changes.
     */
    public void setCurrentTab(int position) {
        switch (position) {
            case TAB_INDEX_TOUR:
                mTourTab.showSelectedState();
                mInfoTab.showDeselectedState();
                break;
            case TAB_INDEX_INFO:
                mInfoTab.showSelectedState();
                mTourTab.showDeselectedState();
                break;
            default:
                throw new IllegalStateException("Invalid tab position: " + position);
        }

        mCurrentTab = position;
    }

    @Override
    public float getY() {
        return getTop();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * A null artist leaves both tab photos as they are.
     */
    public void loadData(Artist artist) {
        if (artist != null) {
            mTourTab.setPhoto(artist, 1);
            mInfoTab.setPhoto(artist, 2);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = true;

        //Touches below the carousel are passed on to the listener
        if (event.getY() > getBottom()) {
            mListener.sendTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouchDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onTouchUp(event);
                    break;
                default:
                    handled = super.onTouchEvent(event);
                    break;
            }
        }

        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The listener hears a down event whenever the scroll view takes over a gesture from its
        // children, for example when a drag turns into a horizontal scroll.
        boolean interceptTouch = super.onInterceptTouchEvent(event);

        if (interceptTouch) {
            mListener.onTouchDown(event);
        }

        return interceptTouch;
    }
}
