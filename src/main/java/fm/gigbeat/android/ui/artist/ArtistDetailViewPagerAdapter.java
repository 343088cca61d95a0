/*
 * Serves two prepared views, tour and info, as the pages of a ViewPager rather than creating pages
 * itself. Both views must be set before the pager asks for them. enableSwipe(false) reduces the
 * count to one so only the tour page is reachable, and notifies the pager of the change.
 */
package fm.gigbeat.android.ui.artist;

import android.support.v4.view.PagerAdapter;
import android.view.View;

public class ArtistDetailViewPagerAdapter extends PagerAdapter {

    private static final String TAG = ArtistDetailViewPagerAdapter.class.getSimpleName();

    public static final String TOUR_FRAGMENT_TAG = "view-pager-tour-fragment";
    public static final String INFO_FRAGMENT_TAG = "view-pager-info-fragment";

    /**
     * Swiping is enabled by default, so both pages are shown.
     */
    private static final int MAX_FRAGMENT_VIEW_COUNT = 2;

    private static final int INDEX_TOUR_FRAGMENT = 0;
    private static final int INDEX_INFO_FRAGMENT = 1;

    private View mTourFragmentView;
    private View mInfoFragmentView;

    private int mFragmentViewCount = MAX_FRAGMENT_VIEW_COUNT;

    public void setTourFragmentView(View tourFragmentView) {
        mTourFragmentView = tourFragmentView;
    }

    public void setInfoFragmentView(View infoFragmentView) {
        mInfoFragmentView = infoFragmentView;
    }

    public void enableSwipe(boolean isEnabled) {
        if (isEnabled) {
            mFragmentViewCount = MAX_FRAGMENT_VIEW_COUNT;
        } else {
            mFragmentViewCount = 1;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFragmentViewCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((View)object)==view;
    }

    /**
     * The two known views keep fixed positions; any other object gets POSITION_NONE, so the pager
     * discards it.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object==mTourFragmentView) {
            return INDEX_TOUR_FRAGMENT;
        } else if (object==mInfoFragmentView) {
            return INDEX_INFO_FRAGMENT;
        }

        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View view;

        switch (position) {
            case INDEX_TOUR_FRAGMENT:
                view = mTourFragmentView;
                break;
            case INDEX_INFO_FRAGMENT:
                view = mInfoFragmentView;
                break;
            default:
                throw new IllegalArgumentException("Invalid position: " + position);
        }

        return view;
    }

}
