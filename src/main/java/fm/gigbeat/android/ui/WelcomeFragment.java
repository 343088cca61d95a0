/*
 * Drives the first-run welcome flow: a three-page ViewPager and a single button that steps through
 * it. Taps on the button move one page forward, and on the last page they mark the first run as
 * complete, set result code 2 and finish the host activity. The button label follows the current
 * page both on taps and on swipes, through mPageChangeListener. handleBackPress steps back one
 * page and returns false on the first page, so the host can fall back to normal back handling.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fm.gigbeat.android.R;
import fm.gigbeat.android.util.EulaHelper;

/**
 * Hosts the welcome pages and the button that steps through them
 */
public class WelcomeFragment extends Fragment {
    
	PagerAdapter mAdapter;
	ViewPager mViewPager;
	Button mWelcomeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
    	
    	View content = inflater.inflate(R.layout.fragment_welcome, root, false);
    	
    	mViewPager = (ViewPager) content.findViewById(R.id.welcome_pager);
    	// Pages are added through the activity's fragment manager.
    	mAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), getActivity());
    	mViewPager.setAdapter(mAdapter);
    	mViewPager.setCurrentItem(0);
    	
    	mViewPager.setOnPageChangeListener(mPageChangeListener);
    	
    	mWelcomeButton = (Button) content.findViewById(R.id.welcome_button);
    	mWelcomeButton.setOnClickListener(mButtonListener);
		
    	return content;
    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * ViewPager FragmentAdapter
     */
    static class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the cases in getItem, because any position outside 0 to 2 gets null.
         */
        public static final int NUM_PAGES = 3;

        public PagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
            case 0:
            	return new WelcomePageFragment();
            case 1:
            	return new SocialPageFragment();
            case 2:
            	return new ImportPageFragment();
            }
            return null;
        }
        
    }
    
    protected View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// On pages 0 and 1 the pager advances, and on page 2 the flow ends.
			if(mViewPager.getCurrentItem() < 2) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			} else if(mViewPager.getCurrentItem() == 2) {
				// Finish welcome activity
				EulaHelper.setFirstRunComplete(getActivity());
				// The host activity returns result code 2 to whichever activity started it.
				getActivity().setResult(2);
				getActivity().finish();
			}
			
			// The label is updated after the move. For example, a tap on page 0 lands on page 1,
			// which shows btn_maybe_continue, and a tap on page 1 lands on page 2, where
			// btn_maybe_launch replaces that text.
			if(mViewPager.getCurrentItem() > 0) {
				mWelcomeButton.setText(getString(R.string.btn_maybe_continue));
			}
			
			if(mViewPager.getCurrentItem() == 2) {
				mWelcomeButton.setText(getString(R.string.btn_maybe_launch));
			}
			
		}
    	
    };
    
    protected ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) { }

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) { }

		@Override
		public void onPageSelected(int position) {
			// Keeps the label in step when the user swipes instead of tapping.
			if(position == 0) {
				mWelcomeButton.setText(getString(R.string.btn_continue));
			}
			if(position == 1) {
				mWelcomeButton.setText(getString(R.string.btn_maybe_continue));
			}
			if(position == 2) {
				mWelcomeButton.setText(getString(R.string.btn_maybe_launch));
			}
		}
    	
    };
    
    public boolean handleBackPress() {
    	// On the first page this returns false so the host activity handles back itself.
    	if(mViewPager.getCurrentItem() != 0) {
    		// Move back a page in viewpager
    		mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    		return true;
    	} else {
    		return false;
    	}
    }
    
}
