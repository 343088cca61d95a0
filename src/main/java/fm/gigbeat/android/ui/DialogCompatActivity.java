package fm.gigbeat.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import fm.gigbeat.android.account.FoursquareAuthFragment;
import fm.gigbeat.android.account.RdioAuthFragment;
import fm.gigbeat.android.account.TwitterAuthFragment;

public class DialogCompatActivity extends BaseActivity {

    public static final int DIALOG_FOURSQUARE   = 1;
    public static final int DIALOG_RDIO         = 2;
    public static final int DIALOG_TWITTER      = 3;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Dialogs are shown in onResume rather than onCreate, so every resume shows a new dialog for
     * the same type.
     */
    public void onResume() {
        super.onResume();
        // The "type" extra chooses the dialog. When it is missing it defaults to -1, which matches
        // no constant, so no dialog is shown and nothing finishes this activity.
        int type = getIntent().getIntExtra("type", -1);

        if (type == DIALOG_FOURSQUARE) {
            FoursquareAuthFragment mDialogFragment = FoursquareAuthFragment.newInstance();
            mDialogFragment.setOnDismissListener(mListener);
            mDialogFragment.show(getSupportFragmentManager(), "FoursquareAuth");
        }

        if (type == DIALOG_RDIO) {
            RdioAuthFragment mDialogFragment = RdioAuthFragment.newInstance();
            mDialogFragment.setOnDismissListener(mListener);
            mDialogFragment.show(getSupportFragmentManager(), "RdioAuth");
        }

        if (type == DIALOG_TWITTER) {
            TwitterAuthFragment mDialogFragment = TwitterAuthFragment.newInstance();
            mDialogFragment.setOnCompleteListener(mCompleteListener);
            mDialogFragment.show(getSupportFragmentManager(), "TwitterAuth");
        }
    }

    /**
     * Finishing on dismiss ties this activity's lifetime to the dialog it hosts.
     */
    public DialogInterface.OnDismissListener mListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            finish();
        }
    };

    /**
     * Twitter reports success and failure separately, and either outcome closes the activity.
     */
    public TwitterAuthFragment.OnCompleteListener mCompleteListener = new TwitterAuthFragment.OnCompleteListener() {
        @Override
        public void onComplete() {
            finish();
        }

        @Override
        public void onFailed() {
            finish();
        }
    };
}
