/*
 * Runs the first artist scan. onCreate starts ScanService and hands it mReceiver through an intent
 * extra; the receiver updates the progress bar, count and percentage as STATUS_RUNNING results
 * arrive. A STATUS_FINISHED result sets didScanComplete and either stores the artist list or
 * switches the texts to the no-artists message. The bottom button reads these flags: before
 * completion it aborts the scan, and afterwards it either closes or opens ArtistSelectionActivity.
 * didLaunchSelection makes the wizard finish once the user comes back from that selection.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.service.ScanService;
import fm.gigbeat.android.util.EulaHelper;

public class WizardActivity extends BaseActivity {
    TextView mScanNumFound;
    TextView mScanPercentageView;
    ProgressBar mScanProgress;
    TextView mScanHeader;
    TextView mScanSummary;
    Intent mServiceIntent;
    /**
     * Set only by ScanService.STATUS_FINISHED. It switches the button from aborting to continuing.
     */
    boolean didScanComplete = false;
    /**
     * Set just before the selection screen starts; onResume checks it so that returning from that
     * screen closes the wizard.
     */
    boolean didLaunchSelection = false;
    /**
     * True when the finished scan reported zero artists; the button then only closes the wizard.
     */
    boolean noArtistsFound = false;
    /**
     * Artist list as the string the scan returned under "artists"; it is forwarded unchanged to
     * the selection screen.
     */
    String mArtists;

    Button mBottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        getActivityHelper().setupActionBar(null, 0);

        final Typeface tfRoboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        final Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        mScanProgress = (ProgressBar) findViewById(R.id.scan_progress_bar);
        mScanProgress.setProgress(0);
        mScanNumFound = (TextView) findViewById(R.id.artist_count_view);
        mScanNumFound.setTypeface(tfRobotoLight);
        TextView scanLabel = (TextView) findViewById(R.id.artist_count_label_view);
        scanLabel.setTypeface(tfRoboto);
        mScanHeader = (TextView) findViewById(R.id.scan_artist_header);
        mScanHeader.setTypeface(tfRoboto);
        mScanSummary = (TextView) findViewById(R.id.scan_artist_summary);
        mScanSummary.setTypeface(tfRoboto);
        mScanPercentageView = (TextView) findViewById(R.id.artist_scan_percent_view);
        mScanPercentageView.setTypeface(tfRoboto);
        mBottomButton = (Button) findViewById(R.id.scanning_bottom_button);
        mBottomButton.setTypeface(tfRoboto);
        mBottomButton.setOnClickListener(mClickListener);

        mServiceIntent = new Intent(this, ScanService.class);
        // The receiver travels with the start intent so the service can post progress back to this
        // activity.
        mServiceIntent.putExtra("fm.gigbeat.android.extra.STATUS_RECEIVER", mReceiver);
        startService(mServiceIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onCreate this is still false, so the wizard stays open.
        if (didLaunchSelection) {
            finish();
        }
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


    protected View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Abort path: the service is stopped and the scan is marked complete through
            // EulaHelper before finishing. Because didScanComplete is false here, the block below
            // is skipped.
            if (mServiceIntent != null && !didScanComplete) {
                boolean isStopped = stopService(mServiceIntent);
                Log.d("Gigbeat", "Stopped service: " + isStopped);

                EulaHelper.setScanComplete(WizardActivity.this);
                finish();
            }

            if (didScanComplete) {
                if (noArtistsFound) {
                    finish();
                }

                else {
                    Intent intent = new Intent(WizardActivity.this, ArtistSelectionActivity.class);
                    intent.putExtra("artists", mArtists);
                    intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_LOCAL);
                    // Set before startActivity so the onResume that follows the user's return sees
                    // it.
                    didLaunchSelection = true;
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        stopService(mServiceIntent);
        EulaHelper.setScanComplete(this);
        finish();
        super.onBackPressed();
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so results are
     * delivered there and the views can be updated directly.
     */
    protected ResultReceiver mReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            Log.d("Gigbeat", "Received result: " + resultCode);
            // Only progress and finished are acted on; other codes are just logged.
            switch (resultCode) {
                // scan in progress
                case ScanService.STATUS_RUNNING:
                    // Progress results without the update key are ignored. With it, the same
                    // integer drives both the bar and the "%" text; for example, 42 gives progress
                    // 42 and "42%".
                    if (resultData.containsKey("fm.gigbeat.android.extra.STATUS_UPDATE")) {
                        Log.d("Gigbeat", "Percent: " + resultData.getInt("fm.gigbeat.android.extra.STATUS_UPDATE"));
                        mScanProgress.setProgress(resultData.getInt("fm.gigbeat.android.extra.STATUS_UPDATE"));
                        mScanNumFound.setText(String.valueOf(resultData.getInt("fm.gigbeat.android.extra.STATUS_NUM_FOUND")));
                        mScanPercentageView.setText(String.valueOf(resultData.getInt("fm.gigbeat.android.extra.STATUS_UPDATE")) + "%");
                    }
                    break;
                // scan finished
                case ScanService.STATUS_FINISHED:
                    // With zero artists, the button, header and summary switch to the no-artist
                    // texts, and the click listener will only finish. Otherwise the artist string
                    // is kept and the button becomes Continue.
                    if (resultData.getInt("fm.gigbeat.android.extra.STATUS_NUM_FOUND") == 0) {
                        mScanNumFound.setText(String.valueOf(resultData.getInt("fm.gigbeat.android.extra.STATUS_NUM_FOUND")));
                        mScanPercentageView.setText(String.valueOf(resultData.getInt("fm.gigbeat.android.extra.STATUS_UPDATE")) + "%");
                        didScanComplete = true;
                        noArtistsFound = true;
                        mBottomButton.setText(R.string.no_artist_bottom_button);
                        mScanHeader.setText(R.string.no_artist_header);
                        mScanSummary.setText(R.string.no_artist_message);
                        break;
                    } else {
                        mArtists = resultData.getString("artists");
                        didScanComplete = true;
                        mBottomButton.setText(R.string.btn_continue);
                        break;
                    }

            }
        }
    };
}
