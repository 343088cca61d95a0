/*
 * Hosts one of three account sign-in dialogs, picked by the integer "type" extra of the launching
 * intent, and closes itself when that dialog ends. onResume looks up the dialog fragment by its
 * tag and creates and shows it only if none is attached. It then wires the dialog to one of the
 * two listener fields: the Foursquare and Rdio dialogs finish the activity on dismiss, and the
 * Twitter dialog finishes it on completion or failure. Callers must put one of the DIALOG_
 * constants in "type" for anything to appear.
 */
package fm.gigbeat.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import fm.gigbeat.android.account.FoursquareAuthFragment;
import fm.gigbeat.android.account.RdioAuthFragment;
import fm.gigbeat.android.account.TwitterAuthFragment;

public class DialogCompatActivity extends BaseActivity {

    /**
     * Values the caller puts in the "type" extra; each selects one dialog branch in onResume.
     */
    public static final int DIALOG_FOURSQUARE   = 1;
    public static final int DIALOG_RDIO         = 2;
    public static final int DIALOG_TWITTER      = 3;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Dialogs are shown in onResume rather than onCreate. A resume finds the dialog it showed
     * before, or the one restored with the activity, and only gives it this activity's listener.
     */
    public void onResume() {
        super.onResume();
        // The default -1 matches no constant, so an intent without "type" shows no dialog and the
        // activity stays open with no listener to finish it.
        int type = getIntent().getIntExtra("type", -1);

        if (type == DIALOG_FOURSQUARE) {
            // Each fragment tag is reused in show() below, so the lookup and the show must keep
            // the same string.
            FoursquareAuthFragment dialogFragment = (FoursquareAuthFragment) getSupportFragmentManager().findFragmentByTag("FoursquareAuth");
            if (dialogFragment == null) {
                dialogFragment = FoursquareAuthFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager(), "FoursquareAuth");
            }
            dialogFragment.setOnDismissListener(mListener);
        }

        if (type == DIALOG_RDIO) {
            RdioAuthFragment dialogFragment = (RdioAuthFragment) getSupportFragmentManager().findFragmentByTag("RdioAuth");
            if (dialogFragment == null) {
                dialogFragment = RdioAuthFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager(), "RdioAuth");
            }
            dialogFragment.setOnDismissListener(mListener);
        }

        if (type == DIALOG_TWITTER) {
            TwitterAuthFragment dialogFragment = (TwitterAuthFragment) getSupportFragmentManager().findFragmentByTag("TwitterAuth");
            if (dialogFragment == null) {
                dialogFragment = TwitterAuthFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager(), "TwitterAuth");
            }
            // Twitter reports completion and failure through its own listener rather than a
            // dismiss listener; both outcomes end the activity.
            dialogFragment.setOnCompleteListener(mCompleteListener);
        }
    }

    /**
     * Field initialisers run at construction, so both listeners exist before the first onResume
     * reads them.
     */
    public DialogInterface.OnDismissListener mListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            finish();
        }
    };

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
