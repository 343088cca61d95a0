/*
 * Robolectric tests of LastFmService rebuilding the recommended artists from Last.fm. Artists a
 * user follows and artists Songkick does not know are skipped. Setup stores one recommendation
 * from an earlier run and one followed artist. Without a stored login, or with a session Last.fm
 * refuses, that earlier recommendation is expected to stay.
 */
package fm.gigbeat.android.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.provider.GigbeatContract.Artists;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServers;

/** Last.fm's recommendations, matched on Songkick, as the Recommended artists. */
@RunWith(GigbeatTestRunner.class)
public class LastFmServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        StandInServers.start();
        // A recommendation from an earlier run, and an artist the user already follows.
        insert("The House of Love", 1010, 1);
        insert("Arcade Fire", 1007, 0);
    }

    /**
     * is_recommendation 1 marks a recommended artist and 0 a followed one; sync_account is left to
     * its stored default.
     */
    private void insert(String name, int songkickId, int recommendation) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("songkick_id", songkickId);
        values.put("is_recommendation", recommendation);
        app.getContentResolver().insert(Artists.CONTENT_URI, values);
    }

    private void run() {
        // handleIntent runs the work on the test thread, so the table is final when run returns.
        Robolectric.buildIntentService(LastFmService.class, new Intent(app, LastFmService.class)).create().handleIntent();
    }

    /**
     * Recommended rows sorted by name, as "name|songkick_id|sync_account".
     */
    private List<String> recommended() {
        Cursor c = app.getContentResolver().query(Artists.CONTENT_URI, new String[] { "name", "songkick_id", "sync_account" },
                "is_recommendation=1", null, "name");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        c.close();
        return rows;
    }

    @Test
    public void recommendationsReplaceTheEarlierOnes() {
        // A stored login and session key let the service call Last.fm.
        prefs.edit().putString("lastfm.login", "gigbeat-fan").putString("lastfm.sk", "lastfm-session-gigbeat-fan").commit();
        run();

        // Arcade Fire is followed already and Boards of Canada is not on Songkick.
        assertEquals(List.of("Caribou|1009|1", "LCD Soundsystem|1008|1"), recommended());
    }

    @Test
    public void withoutASignInOrWithARefusedSessionTheEarlierOnesStay() {
        // No login is stored, so the earlier recommendation stays as inserted, with sync_account
        // 0.
        run();
        assertEquals(List.of("The House of Love|1010|0"), recommended());

        // A session Last.fm refuses leaves the table as it was too.
        prefs.edit().putString("lastfm.login", "gigbeat-fan").putString("lastfm.sk", "expired-session").commit();
        run();
        assertEquals(List.of("The House of Love|1010|0"), recommended());
    }
}
