/*
 * Hosts the button that marks the first run as complete and closes the hosting activity; the host
 * can relabel it through setSkipButtonText.
 */
package fm.gigbeat.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.util.EulaHelper;

/**
 * Button that skips or finishes the first run
 */
public class FirstRunSkipFragment extends Fragment {

	/**
	 * Set in onCreateView, so setSkipButtonText must only be called after the view exists.
	 */
	private TextView mButtonText;
	
	public FirstRunSkipFragment() {
	}
	
	public void setSkipButtonText(int resource) {
		mButtonText.setText(resource);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_firstrunskip, container, false);
		
		mButtonText = (TextView) view.findViewById(R.id.firstrun_skip);
		
		// This is the same view as mButtonText, so the label and the click target are one widget.
		View skip = view.findViewById(R.id.firstrun_skip);
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Completion is recorded before the activity finishes.
				EulaHelper.setFirstRunComplete(getActivity());
				getActivity().finish();
			}
		});
		
		return view;
	}
	
}
