/*
 * Declares an empty fragment that adds nothing to the platform Fragment.
 */
package fm.gigbeat.android.ui;

import android.app.Fragment;

public class HiddenFragment extends Fragment {

}
