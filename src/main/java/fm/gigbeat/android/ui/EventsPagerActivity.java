/*
 * Shows two EventPageFragment pages in a ViewPager under a custom header that names the current
 * page and slides its center label while swiping. The current page index lives in mPageSelected,
 * which is updated from onPageScrolled rather than onPageSelected. That index decides which labels
 * and arrows setPagerLabels shows and anchors the header offset. Padding weights on each side of
 * the center label move it as the scroll position changes.
 */
package fm.gigbeat.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.gigbeat.android.R;

public class EventsPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private TextView mLeftLabel;
    private TextView mCenterLabel;
    private TextView mCenterSlidingLabel;
    private TextView mRightLabel;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private View mLeftPadding;
    private View mRightPadding;

    /**
     * Page whose labels are showing; starts at 0 to match setCurrentItem(0).
     */
    private int mPageSelected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventspager);

        // Actionbar setup
        getActivityHelper().setupActionBar(getString(R.string.events_str), 0);

        mLeftLabel = (TextView) findViewById(R.id.pager_left_label);
        mCenterLabel = (TextView) findViewById(R.id.pager_center_label);
        mCenterSlidingLabel = (TextView) findViewById(R.id.pager_center_sliding_label);
        mRightLabel =(TextView) findViewById(R.id.pager_right_label);
        mLeftArrow = (ImageView) findViewById(R.id.pager_left_arrow);
        mRightArrow = (ImageView) findViewById(R.id.pager_right_arrow);
        mLeftPadding = findViewById(R.id.pager_padding_left);
        mRightPadding = findViewById(R.id.pager_padding_right);

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.event_pager);

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(0);

        mPageSelected = 0;

        setPagerLabels();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupSubActivity();
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) { return false; }

    @Override
    public void onPageSelected(int selected) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPx) {
        // position + offset is the continuous scroll position. Once it is more than 0.6 away from
        // the current page, it is rounded to the nearer page and the labels are redrawn. For
        // example, on page 0 a position of 0.7 gives page 1.
        if (Math.abs(mPageSelected - (position + offset)) > 0.6f) {
            mPageSelected = Math.round(position + offset);
            setPagerLabels();
        }

        // The header value is held within half a page of the current page: ahead of it the offset
        // is capped at 0.5, behind it raised to 0.5. On page 1 with position 0 and offset 0.3, the
        // value becomes 0.5, so the label stops at the edge rather than following the full swipe.
        if (position + offset >= mPageSelected) {
            setPagerHeaderOffset(position + Math.min(0.5f, offset));
            setPagerHeaderStyle(position + Math.min(0.5f, offset));
        } else {
            setPagerHeaderOffset(position + Math.max(0.5f, offset));
            setPagerHeaderStyle(position + Math.max(0.5f, offset));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Only pages 0 and 1 exist, and any other value leaves the labels unchanged. The sliding label
     * gets the same text as the center label but stays hidden until setPagerHeaderStyle swaps
     * them.
     */
    private void setPagerLabels() {
        switch(mPageSelected) {
            case 0:
                mCenterLabel.setText(R.string.pager_by_artists);
                mCenterSlidingLabel.setText(R.string.pager_by_artists);
                mRightLabel.setText(R.string.pager_by_location);

                mLeftLabel.setVisibility(View.GONE);
                mCenterLabel.setVisibility(View.VISIBLE);
                mCenterSlidingLabel.setVisibility(View.GONE);
                mRightLabel.setVisibility(View.VISIBLE);

                mLeftArrow.setVisibility(View.GONE);
                mRightArrow.setVisibility(View.VISIBLE);
                break;
            case 1:
                mCenterLabel.setText(R.string.pager_by_location);
                mCenterSlidingLabel.setText(R.string.pager_by_location);
                mLeftLabel.setText(R.string.pager_by_artists);

                mLeftLabel.setVisibility(View.VISIBLE);
                mCenterLabel.setVisibility(View.VISIBLE);
                mCenterSlidingLabel.setVisibility(View.GONE);
                mRightLabel.setVisibility(View.GONE);

                mLeftArrow.setVisibility(View.VISIBLE);
                mRightArrow.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Let d = offset - mPageSelected, which lies in [-0.5, 0.5]. The left weight is |0.5 - d| and
     * the right weight is |d + 0.5|, so they sum to 1. At d = 0 both are 0.5 and the label is
     * centered. At d = 0.3 the left weight is 0.2 and the right 0.8, which pushes the label left.
     */
    private void setPagerHeaderOffset(float offset) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLeftPadding.getLayoutParams();
        params.weight = Math.abs(0.5f - (offset - mPageSelected));
        mLeftPadding.setLayoutParams(params);

        params = (LinearLayout.LayoutParams)mRightPadding.getLayoutParams();
        params.weight = Math.abs(offset - mPageSelected + 0.5f);
        mRightPadding.setLayoutParams(params);
    }

    /**
     * Within 0.1 of the current page the fixed center label shows; farther away the sliding label
     * replaces it.
     */
    private void setPagerHeaderStyle(float offset) {
        if (Math.abs(mPageSelected - offset) < 0.1f) {
            mCenterLabel.setVisibility(View.VISIBLE);
            mCenterSlidingLabel.setVisibility(View.GONE);
        } else {
            mCenterLabel.setVisibility(View.GONE);
            mCenterSlidingLabel.setVisibility(View.VISIBLE);
        }
    }

    static class PagerAdapter extends FragmentPagerAdapter {
        public static final int NUM_PAGES = 2;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        /**
         * Builds a new EventPageFragment for the page index. FragmentPagerAdapter calls this only
         * when that page's fragment is not already in the fragment manager.
         */
        @Override
        public Fragment getItem(int page) {
            return EventPageFragment.newInstance(page);
        }
    }
}
