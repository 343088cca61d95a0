package fm.gigbeat.android.ui.artist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;

/**
 * Lays out the tour and info fragments of the artist detail screen. The container's layout decides
 * the mode: with a pager (phone, portrait) the two pages sit under the tab carousel, which follows
 * the pager horizontally and the lists vertically; otherwise both sit in the fragment carousel.
 */
public class ArtistDetailLayoutController {

    /**
     * Two pages only: the code flips between them with 1 - page.
     */
    private static final int TOUR_PAGE = 0;
    private static final int INFO_PAGE = 1;

    /**
     * Alpha of the dimming layer over the page that is not shown.
     */
    private static final float MAX_ALPHA = 0.5f;

    private final ViewPager mViewPager;
    private final ArtistDetailTabCarousel mTabCarousel;

    private ArtistDetailTourFragment mTourFragment;
    private ArtistDetailInfoFragment mInfoFragment;

    /**
     * Last pager scroll state seen. Vertical list scrolls move the carousel only while the pager
     * is idle.
     */
    private int mViewPagerState = ViewPager.SCROLL_STATE_IDLE;

    public ArtistDetailLayoutController(Activity activity, Bundle savedState,
            FragmentManager fragmentManager, View container) {
        mViewPager = (ViewPager)container.findViewById(R.id.pager);
        mTabCarousel = (ArtistDetailTabCarousel)container.findViewById(R.id.tab_carousel);

        // After a restart the fragment manager has brought the fragments back itself; they return
        // to the containers with the same ids, whichever layout is used now.
        if (savedState != null) {
            mTourFragment = (ArtistDetailTourFragment)fragmentManager
                    .findFragmentByTag(ArtistDetailViewPagerAdapter.TOUR_FRAGMENT_TAG);
            mInfoFragment = (ArtistDetailInfoFragment)fragmentManager
                    .findFragmentByTag(ArtistDetailViewPagerAdapter.INFO_FRAGMENT_TAG);
        }

        // In this layout the tab carousel exists too. setArtistData assumes that any layout with
        // the carousel also has the pager.
        if (mViewPager != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View tourView = inflater.inflate(R.layout.artist_detail_tour_fragment_container, mViewPager, false);
            View infoView = inflater.inflate(R.layout.artist_detail_info_fragment_container, mViewPager, false);

            // The adapter only hands out the pages, so they are added to the pager here.
            ArtistDetailViewPagerAdapter adapter = new ArtistDetailViewPagerAdapter();
            adapter.setTourFragmentView(tourView);
            adapter.setInfoFragmentView(infoView);
            // The pages are added to the view tree here because they hold the fragment containers.
            // The transaction below needs those containers to be findable by id.
            mViewPager.addView(tourView);
            mViewPager.addView(infoView);
            mViewPager.setAdapter(adapter);
            mViewPager.setOnPageChangeListener(mOnPageChangeListener);

            mTabCarousel.setListener(mTabCarouselListener);
        }

        // Both fragments are made afresh if either is missing, so the pair always comes from one
        // transaction.
        if (mTourFragment == null || mInfoFragment == null) {
            mTourFragment = new ArtistDetailTourFragment();
            mInfoFragment = new ArtistDetailInfoFragment();

            fragmentManager.beginTransaction()
                    .add(R.id.tour_fragment_container, mTourFragment, ArtistDetailViewPagerAdapter.TOUR_FRAGMENT_TAG)
                    .add(R.id.info_fragment_container, mInfoFragment, ArtistDetailViewPagerAdapter.INFO_FRAGMENT_TAG)
                    .commit();
            // Run now so that the fragments are attached, with views, before the listeners and
            // showPage below use them.
            fragmentManager.executePendingTransactions();
        }

        if (mViewPager != null) {
            mTourFragment.setVerticalScrollListener(mVerticalScrollListener);
            mInfoFragment.setVerticalScrollListener(mVerticalScrollListener);
            // Dims whichever page the pager currently shows.
            showPage(mViewPager.getCurrentItem());
        } else {
            ArtistDetailFragmentCarousel carousel =
                    (ArtistDetailFragmentCarousel)container.findViewById(R.id.fragment_carousel);
            carousel.setFragmentViews(container.findViewById(R.id.tour_fragment_container),
                    container.findViewById(R.id.info_fragment_container));
            carousel.setFragments(mTourFragment, mInfoFragment);
            carousel.setCurrentPage(TOUR_PAGE);
            carousel.enableSwipe(true);
        }
    }

    public void setImageLoaders(ImageLoader imageLoader, RemoteImageLoader remoteLoader) {
        if (mTabCarousel != null) {
            mTabCarousel.setImageLoaders(imageLoader, remoteLoader);
        }
    }

    public void setArtistData(Artist artist) {
        mTourFragment.setData(artist);
        mInfoFragment.setData(artist);

        if (mTabCarousel != null) {
            mTabCarousel.loadData(artist);
            // Called after loadData so that the tab shown matches the pager's page.
            mTabCarousel.restoreCurrentTab(mViewPager.getCurrentItem());
        }
    }

    /**
     * The page shown takes touches itself; the other one is dimmed and a tap on it selects it.
     */
    private void showPage(int page) {
        // Both fragments are ViewOverlays; the shown one is cleared and the hidden one dimmed.
        ViewOverlay shown = (page == TOUR_PAGE) ? mTourFragment : mInfoFragment;
        ViewOverlay hidden = (page == TOUR_PAGE) ? mInfoFragment : mTourFragment;

        shown.setAlphaLayerValue(0);
        shown.disableTouchInterceptor();
        hidden.setAlphaLayerValue(MAX_ALPHA);
        hidden.enableTouchInterceptor(mHiddenPageInterceptListener);
    }

    private final View.OnClickListener mHiddenPageInterceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With two pages, 1 - current turns 0 into 1 and 1 into 0.
            mViewPager.setCurrentItem(1 - mViewPager.getCurrentItem());
        }
    };

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While the carousel drives the pager (fake drag) it is already in place.
            if (!mViewPager.isFakeDragging()) {
                // Position 0 with offset 0.5 and a scroll length of 300 gives scrollTo(150):
                // halfway between the tabs.
                mTabCarousel.scrollTo((int)((position + positionOffset)
                        * mTabCarousel.getAllowedHorizontalScrollLength()), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mTabCarousel.setCurrentTab(position);
            showPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // As a swipe starts, the list coming in is moved to where the carousel stands now.
            if (mViewPagerState == ViewPager.SCROLL_STATE_IDLE) {
                int y = (int)mTabCarousel.getY();

                if (mViewPager.getCurrentItem() == TOUR_PAGE) {
                    mInfoFragment.requestToMoveToOffset(y);
                } else {
                    mTourFragment.requestToMoveToOffset(y);
                }
            }

            mViewPagerState = state;
        }
    };

    private final ArtistDetailTabCarousel.Listener mTabCarouselListener = new ArtistDetailTabCarousel.Listener() {

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // A drag on the carousel moves the pager by the same share of its width.
            if (mViewPager.isFakeDragging()) {
                // With the carousel at l 30 after 0, a scroll length of 300 and a pager 600 wide,
                // fakeDragBy(-60) moves the pager toward the next page by the same share.
                mViewPager.fakeDragBy((oldl - l) * mViewPager.getWidth()
                        / (float)mTabCarousel.getAllowedHorizontalScrollLength());
            }
        }

        @Override
        public void onTabSelected(int tabIndex) {
            mViewPager.setCurrentItem(tabIndex);
        }

        @Override
        public void onTouchDown(MotionEvent event) {
            if (!mViewPager.isFakeDragging()) {
                // Begun on touch down so that carousel scrolls turn into pager moves. Ending it on
                // touch up lets the pager settle on a page.
                mViewPager.beginFakeDrag();
            }
        }

        @Override
        public void onTouchUp(MotionEvent event) {
            if (mViewPager.isFakeDragging()) {
                mViewPager.endFakeDrag();
            }
        }

        @Override
        public void sendTouchEvent(MotionEvent event) {
            mViewPager.dispatchTouchEvent(event);
        }
    };

    /**
     * Scrolling the list of the page shown moves the carousel up with the list's first row, until
     * only the tab labels stay.
     */
    private final AbsListView.OnScrollListener mVerticalScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int page = mViewPager.getCurrentItem();
            AbsListView shownList = (page == TOUR_PAGE)
                    ? mTourFragment.getListView() : mInfoFragment.getListView();

            // Ignores the hidden page's list, scrolls during a swipe, and lists with no child to
            // measure.
            if (view != shownList || mViewPagerState != ViewPager.SCROLL_STATE_IDLE
                    || view.getChildCount() == 0) {
                return;
            }

            // With the first row off screen, top is MIN_VALUE and the clamp holds the carousel at
            // its highest. With a scroll length of 200, a first row at top -50 gives -50; a first
            // row at top -300, or row 1 first, gives -200.
            int top = (firstVisibleItem == 0) ? view.getChildAt(0).getTop() : Integer.MIN_VALUE;
            mTabCarousel.moveToYCoordinate(page, Math.max(top, -mTabCarousel.getAllowedVerticalScrollLength()));
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };
}
