package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import fm.gigbeat.android.GigbeatTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GigbeatTestRunner.class)
public class BaseActivityTest {

    /** A screen with nothing but what BaseActivity gives it. */
    public static class PlainActivity extends BaseActivity {
    }

    private final PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();

    private static Bundle args(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        return args;
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorMessageShowsTitleMessageAndIconAndClosesTheScreen() {
        Bundle args = args("Error", "Login failed");
        args.putBoolean("isError", true);
        activity.displayDialog(515, args);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Login failed", shadowOf(dialog).getMessage().toString());
        assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(dialog).getIconId());

        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesOfTheQuestionGoesToTheListener() {
        final int[] clicked = { 0 };
        activity.displayDialog(517, args("Add all", "Add every artist?"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicked[0] = which;
            }
        });

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }

    @Test
    public void datePickerGivesTheDateAsYearMonthDay() {
        final String[] selected = { null };
        activity.displayDialog(516, args("Set a date range", "Set the start date"),
                new DatePickerFragment.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(String date) {
                        selected[0] = date;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2012, 5, 9);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2012-06-09", selected[0]);
    }

    @Test
    public void dismissDialogClosesTheProgressDialog() {
        activity.displayDialog(514, args(null, "Logging in"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        activity.dismissDialog();
        assertFalse(progress.isShowing());
    }
}
