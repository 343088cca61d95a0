/*
 * Handles a search intent for metros. It titles the action bar with the query text and passes that
 * query in a Bundle to the layout's MetroSearchFragment, which runs the search.
 */
package fm.gigbeat.android.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;

public class MetroSearchActivity extends BaseActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metro_search);
        getActivityHelper().setupActionBar(getString(R.string.search_results_title), 0);
        
        // An intent without an action has no query to show, so the activity closes at once.
        if (getIntent().getAction() == null) {
            finish();
            return;
        }
        // Only ACTION_SEARCH loads results; any other action leaves the fragment without a query.
        if (getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
            getActivityHelper().setActionBarTitle(getIntent().getStringExtra(SearchManager.QUERY));

            MetroSearchFragment fragment = (MetroSearchFragment) getSupportFragmentManager()
                   .findFragmentById(R.id.search_fragment);        
            // The retained fragment keeps its adapter and results across configuration changes.
            fragment.setRetainInstance(true);
            Bundle args = new Bundle();
            args.putString(SearchManager.QUERY, getIntent().getStringExtra(SearchManager.QUERY));
            fragment.reloadFromArguments(args);
        }
    }
    
    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        // No menu is added to the action bar for this screen.
        return false;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
