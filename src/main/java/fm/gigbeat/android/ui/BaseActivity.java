package fm.gigbeat.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.util.ActivityHelper;
import fm.gigbeat.android.util.UIUtils;

/**
 * The base of the app's activities: the action bar helper, the action bar menu, opening another
 * screen, and the dialogs that fragments ask their activity for by id.
 *
 * The dialog ids and arguments (VenueMapActivity, which cannot extend this class, builds the
 * first three the same way):
 * 513 "no network", closing the screen on OK;
 * 514 progress, with "message";
 * 515 a message, with "title", "message" and "isError": an error shows the alert icon and closes
 * the screen on OK;
 * 516 a date picker, with "title" and "message", giving the date to an OnDateSelectedListener;
 * 517 a yes/no question, with "title" and "message", giving "yes" to a DialogInterface.OnClickListener.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * 516 has no constant here because the date picker is a DialogFragment and never goes through
	 * onCreateDialog.
	 */
	public static final int DIALOG_NO_NETWORK = 513;
	public static final int DIALOG_PROGRESS_MESSAGE = 514;
	public static final int DIALOG_BASIC_MESSAGE = 515;
	public static final int DIALOG_YES_NO = 517;

	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	/**
	 * The arguments of the dialog being shown. onCreateDialog reads them when it builds the
	 * dialog, so they are set before showDialog.
	 */
	private String mTitle;
	private String mMessage;
	private boolean mIsError;
	/** The "yes" listener of the current yes/no dialog. */
	private DialogInterface.OnClickListener mDialogListener;

	public ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}

	/**
	 * From Honeycomb on, activities put their own items into the native action bar's menu, so
	 * this adds nothing. Before Honeycomb the menu is the one onCreateActionBarMenu builds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!UIUtils.isHoneycomb()) {
			return onCreateActionBarMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** The screen's action bar items: by default the settings item. False shows no menu. */
	public boolean onCreateActionBarMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// The helper gets the item first; items it does not handle go to the framework.
		return mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/** Opens the screen the intent names. A multi-pane activity may show it in its panes instead. */
	public void openActivityOrFragment(Intent intent) {
		startActivity(intent);
	}

	/** Shows the dialog with the given id (see above), built afresh from args. */
	public void displayDialog(int id, Bundle args) {
		// Missing keys give null strings and false, so a message without "isError" is not an
		// error.
		mTitle = args.getString("title");
		mMessage = args.getString("message");
		mIsError = args.getBoolean("isError");
		// Android keeps a dialog from the last showDialog with the same id and would show it again
		// without calling onCreateDialog. Removing it first makes the new title and message
		// appear.
		removeDialog(id);
		showDialog(id);
	}

	/** The date picker, 516, is the one dialog with a date listener; it is a DialogFragment. */
	public void displayDialog(int id, Bundle args, DatePickerFragment.OnDateSelectedListener listener) {
		// The id is not read; this overload always shows the date picker.
		DatePickerFragment fragment = new DatePickerFragment();
		fragment.setArguments(args);
		fragment.setOnDateSelectedListener(listener);
		fragment.show(getSupportFragmentManager(), "date-picker");
	}

	public void displayDialog(int id, Bundle args, DialogInterface.OnClickListener listener) {
		// Must be set before the dialog is built, because onCreateDialog hands it to the yes
		// button.
		mDialogListener = listener;
		displayDialog(id, args);
	}

	/**
	 * Closes the progress dialog, which has to have been shown. The next displayDialog builds it
	 * afresh with its new message.
	 */
	public void dismissDialog() {
		dismissDialog(DIALOG_PROGRESS_MESSAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_NO_NETWORK:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.no_network_title)
					.setMessage(R.string.no_network_message)
					.setNeutralButton(R.string.confirm_dialog, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					})
					.create();

		case DIALOG_PROGRESS_MESSAGE:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(mMessage);
			progress.setIndeterminate(true);
			return progress;

		case DIALOG_BASIC_MESSAGE:
			// Copied to a final local so that the OK handler keeps this dialog's value after a
			// later displayDialog changes mIsError.
			final boolean isError = mIsError;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(mTitle)
					.setMessage(mMessage);
			if (isError) {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			}
			builder.setNeutralButton(R.string.confirm_dialog, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// An error forces the user out of the screen
					if (isError) {
						finish();
					}
				}
			});
			return builder.create();

		case DIALOG_YES_NO:
			return new AlertDialog.Builder(this)
					.setTitle(mTitle)
					.setMessage(mMessage)
					.setPositiveButton(R.string.btn_yes, mDialogListener)
					.setNegativeButton(R.string.btn_no, null)
					.create();
		}
		// Any other id goes to the framework.
		return super.onCreateDialog(id);
	}
}
