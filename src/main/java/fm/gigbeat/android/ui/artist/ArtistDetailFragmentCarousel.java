/*
 * Lays out two page views side by side in a horizontal scroller, each 85% of the view width, so
 * the inactive page peeks in beside the active one. Swiping is off until enableSwipe(true), and
 * setFragmentViews and setFragments must be called first because the paging code dereferences both
 * pairs. While swiping, scroll changes cross-fade the dim overlays of the two pages. Lifting the
 * finger picks a page by threshold, snapToEdge scrolls to it, and the inactive page gets a click
 * interceptor that selects it.
 */
package fm.gigbeat.android.ui.artist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ArtistDetailFragmentCarousel extends HorizontalScrollView implements View.OnTouchListener {
	private static final String TAG = ArtistDetailFragmentCarousel.class.getSimpleName();

	private static final float FRAGMENT_WIDTH_SCREEN_WIDTH_FRACTION = 0.85f;
	private static final float MAX_ALPHA = 0.5f;

    private static final int TOUR_PAGE = 0;
    private static final int INFO_PAGE = 1;

    private static final int MAX_FRAGMENT_VIEW_COUNT = 2;
	
	private Context mContext;
	
	/**
	 * All four derived sizes keep Integer.MIN_VALUE until the first onMeasure fills them in from
	 * the measured width; later measures do not recompute them.
	 */
	private int mAllowedHorizontalScrollLength = Integer.MIN_VALUE;
	private int mMinFragmentWidth = Integer.MIN_VALUE;
	private int mLowerThreshold = Integer.MIN_VALUE;
	private int mUpperThreshold = Integer.MIN_VALUE;
	private int mLastScrollPosition;
	private int mCurrentPage = TOUR_PAGE;
	private boolean mEnableSwipe;
	
	private View mTourFragmentView;
	private View mInfoFragmentView;
	
	private ViewOverlay mInfoFragment;
	private ViewOverlay mTourFragment;
	
	public ArtistDetailFragmentCarousel(Context context) {
        this(context, null);
    }
 
    public ArtistDetailFragmentCarousel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    public ArtistDetailFragmentCarousel(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        
        mContext = context;
        setOnTouchListener(this);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		if (mAllowedHorizontalScrollLength == Integer.MIN_VALUE) {
			// initialize stuff
			mMinFragmentWidth = (int) (FRAGMENT_WIDTH_SCREEN_WIDTH_FRACTION * measuredWidth);
			// Worked example for width 1000: the fragment width is 850 and the content is 1700, so
			// 700 px can scroll. The lower threshold is (1000-850)/2 = 75 and the upper threshold
			// is 700-75 = 625.
			mAllowedHorizontalScrollLength = (mMinFragmentWidth * MAX_FRAGMENT_VIEW_COUNT) - measuredWidth;

            mLowerThreshold = (measuredWidth - mMinFragmentWidth) / 2;
            mUpperThreshold = mAllowedHorizontalScrollLength - mLowerThreshold;

		}
		
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			
			// With swipe on, the single child is made two fragment widths wide so it overflows and
			// scrolls; otherwise it matches the view width and nothing scrolls.
			if (mEnableSwipe) {
				child.measure(MeasureSpec.makeMeasureSpec(mMinFragmentWidth * MAX_FRAGMENT_VIEW_COUNT, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
			}
			
		}
		
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
				resolveSize(measuredHeight, heightMeasureSpec));
	}
	
	public void setCurrentPage(int page) {
		mCurrentPage = page;
		
		if (mTourFragment != null && mInfoFragment != null) {
			// The active page is fully clear and the other page gets the 0.5 dim layer.
			mTourFragment.setAlphaLayerValue((mCurrentPage == TOUR_PAGE ? 0 : MAX_ALPHA));
			mInfoFragment.setAlphaLayerValue((mCurrentPage == INFO_PAGE ? 0 : MAX_ALPHA));
			// With swipe on, the view scrolls to the page and swaps the touch interceptors too.
			if (mEnableSwipe) {
				snapToEdge();
			}
		}
	}
	
	public void setFragmentViews(View tourFrag, View infoFrag) {
		mTourFragmentView = tourFrag;
		mInfoFragmentView = infoFrag;
	}
	
	public void setFragments(ViewOverlay tourFragment, ViewOverlay infoFragment) {
		mTourFragment = tourFragment;
		mInfoFragment = infoFragment;
	}
	
	public void enableSwipe(boolean enable) {
		if (mEnableSwipe != enable) {
			mEnableSwipe = enable;
				
			if (mInfoFragmentView != null) {
				// Hiding the info page with GONE leaves only the tour page when swipe is off.
				mInfoFragmentView.setVisibility(enable ? View.VISIBLE : View.GONE);
	
				// Focus goes to whichever page is current, which needs the views from
				// setFragmentViews.
				if (mCurrentPage == TOUR_PAGE) {
					mTourFragmentView.requestFocus();
				} else {
					mInfoFragmentView.requestFocus();
				}
	
                updateTouchInterceptors();
			}
		}
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

    private void updateTouchInterceptors() {
        // The current page takes touches normally, while the other page's interceptor turns a
        // click on it into a switch to that page.
        switch (mCurrentPage) {
            case TOUR_PAGE:
                mTourFragment.disableTouchInterceptor();
                mInfoFragment.enableTouchInterceptor(mInfoFragTouchInterceptListener);
                break;
            case INFO_PAGE:
                mInfoFragment.disableTouchInterceptor();
                mTourFragment.enableTouchInterceptor(mTourFragTouchInterceptListener);
                break;
        }
    }

    private void updateAlphaLayers() {
        // Alpha is linear in scroll position. At 0 the tour page is clear and info is at 0.5; at
        // 350 of 700 both are 0.25; at 700 the values swap.
        mTourFragment.setAlphaLayerValue((mLastScrollPosition * MAX_ALPHA) / mAllowedHorizontalScrollLength);
        mInfoFragment.setAlphaLayerValue(MAX_ALPHA - (mLastScrollPosition * MAX_ALPHA) / mAllowedHorizontalScrollLength);
    }

    @Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

        if (mEnableSwipe) {
            mLastScrollPosition = l;
            updateAlphaLayers();
        }
	}

    private void snapToEdge() {
        switch (mCurrentPage) {
            case TOUR_PAGE:
                smoothScrollTo(0, 0);
                break;
            case INFO_PAGE:
                // For the info page, the view scrolls right by the full range, 700 px in the
                // example above.
                smoothScrollBy(mAllowedHorizontalScrollLength, 0);
                break;
        }

        // Interceptors are refreshed after every snap so the newly inactive page becomes the click
        // target.
        updateTouchInterceptors();
    }

	private int getDesiredPage() {
		final int ret;

        switch (mCurrentPage) {
            case TOUR_PAGE:
                // A small drag is enough to switch pages. With the example sizes, anything past 75
                // px from the tour page selects info, and anything below 625 px from info selects
                // tour.
                ret = (mLastScrollPosition <= mLowerThreshold ? TOUR_PAGE : INFO_PAGE);
                break;
            case INFO_PAGE:
                ret = (mLastScrollPosition >= mUpperThreshold ? INFO_PAGE : TOUR_PAGE);
                break;
            default:
                throw new IllegalStateException("Invalid current page: " + mCurrentPage);
        }
		
		return ret;
	}

    /**
     * In a carousel, the click is like to click on the frame instead of the content.
     */
    private final OnClickListener mTourFragTouchInterceptListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentPage = TOUR_PAGE;
            snapToEdge();
        }
    };

    private final OnClickListener mInfoFragTouchInterceptListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentPage = INFO_PAGE;
            snapToEdge();
        }
    };
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		
		// Returning true for the lift consumes it, so the scroller's own fling handling is
		// replaced by the snap to the chosen page.
		if (mEnableSwipe && event.getAction() == MotionEvent.ACTION_UP) {
			mCurrentPage = getDesiredPage();
			snapToEdge();
			
			handled = true;
		}
		
		return handled;
	}
}
