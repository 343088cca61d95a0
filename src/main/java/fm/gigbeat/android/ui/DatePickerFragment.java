package fm.gigbeat.android.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * The date picker dialog (BaseActivity's dialog 516), opening on today. Its "title" and "message"
 * arguments head the dialog, and the date set goes to the listener as yyyy-MM-dd, the form of
 * Songkick's min_date and max_date.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface OnDateSelectedListener {
		void onDateSelected(String date);
	}

	private OnDateSelectedListener mListener;

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar today = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(getArguments().getString("title"));
		dialog.setMessage(getArguments().getString("message"));
		return dialog;
	}

	/** The month comes zero-based from the picker. */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// With no listener set, the chosen date is dropped.
		if (mListener != null) {
			// Picker values 2012, 0, 5 give "2012-01-05". Locale.US keeps the digits ASCII in
			// every locale.
			mListener.onDateSelected(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
		}
	}
}
