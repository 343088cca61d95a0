/*
 * Shows the ticket purchase layout under an action bar titled for buying tickets, set up as a
 * sub-activity.
 */
package fm.gigbeat.android.ui;

import android.os.Bundle;

import fm.gigbeat.android.R;

public class BuyTicketsActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_tickets);
		getActivityHelper().setupActionBar(
				getString(R.string.action_bar_buy_tickets), 0);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The helper's post-create step runs before the sub-activity setup.
		getActivityHelper().onPostCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();
	}
}
