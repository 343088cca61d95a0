package fm.gigbeat.android.ui;

import android.os.Bundle;
import android.view.Menu;

import fm.gigbeat.android.R;

/**
 * Renders the first time run experience, a ViewPager swiping through the welcome pages.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // A null title sets up the bar with no title text.
        getActivityHelper().setupActionBar(null, 0);
    }
    
    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
    	return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
    }
    
    /**
     * The pager gets to step back a page first. The activity only closes on the first page.
     */
    @Override
    public void onBackPressed() {
    	
    	// Notify the fragment pager that the back button has been pressed
    	boolean isHandled = false;
    	
    	WelcomeFragment fragment = (WelcomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_welcome);
    	if(fragment != null) {
    		isHandled = fragment.handleBackPress();
    	}
    	
    	if(!isHandled) {
    		// Call the superclass
    		super.onBackPressed();
    	}
    	
    }

}
