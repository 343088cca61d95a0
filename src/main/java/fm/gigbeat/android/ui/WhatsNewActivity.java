/*
 * Shows the what's-new screen with one button whose role depends on how the screen was opened.
 * With the "isSettings" extra set, the button just closes the screen; otherwise it finishes and
 * starts HomeActivity. Opening the screen also cancels the notification with id 4, and every menu
 * callback returns false, so no options or action-bar menu appears.
 */
package fm.gigbeat.android.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import fm.gigbeat.android.R;

public class WhatsNewActivity extends BaseActivity {

    boolean isSettingsAccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whats_new);
        getActivityHelper().setupActionBar(getString(R.string.whats_new_title), 0);

        final Typeface tfRoboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        // Defaults to false when the extra is absent, so any launch that does not set it gets the
        // launch behaviour.
        isSettingsAccess = getIntent().getBooleanExtra("isSettings", false);

        Button closeButton = (Button) findViewById(R.id.welcome_button);
        closeButton.setTypeface(tfRoboto);

        if (isSettingsAccess) {
            closeButton.setText(R.string.btn_close);
        } else {
            closeButton.setText(R.string.btn_launch);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(isSettingsAccess) {
                    finish();
                } else {
                    Intent intent = new Intent(WhatsNewActivity.this, HomeActivity.class);
                    // CLEAR_TOP removes the activities above an existing HomeActivity in the task,
                    // so going home does not stack a second copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(intent);
                }

            }
        });

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(4);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return false;
    }
}
