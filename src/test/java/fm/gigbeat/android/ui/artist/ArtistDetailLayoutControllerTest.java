/*
 * Builds the artist detail screen from an Artist passed as an extra and checks that it has a Tour
 * tab and an Info tab, and that a click on the Info tab moves the pager to page 1 and shows that
 * tab's indicator, not Tour's.
 */
package fm.gigbeat.android.ui.artist;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.ArtistDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.device.Device;
import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class ArtistDetailLayoutControllerTest {

    @Before
    public void setUp() {
        StandInServers.start();
        Device.install();
    }

    @Test
    public void phoneShowsBothTabsAndTheInfoTabTurnsThePager() {
        // Only the id and the display name are set; putExtra compiles here only because Artist is
        // Serializable or Parcelable.
        Artist artist = new Artist();
        artist.setId("1001");
        artist.setDisplayName("Radiohead");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtistDetailActivity.class)
                .putExtra("artist", artist);
        ArtistDetailActivity activity = Robolectric.buildActivity(ArtistDetailActivity.class, intent).setup().get();

        View tour = activity.findViewById(R.id.tab_tour);
        View info = activity.findViewById(R.id.tab_info);
        assertEquals("Tour", ((TextView) tour.findViewById(R.id.label)).getText().toString());
        assertEquals("Info", ((TextView) info.findViewById(R.id.label)).getText().toString());

        // The click is sent to the overlay child inside the tab, and the checks below expect it to
        // select that tab.
        info.findViewById(R.id.touch_intercept_overlay).performClick();

        // Tour is page 0 and Info is page 1; the indicator of the tab that is not selected is
        // GONE, not just hidden.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, info.findViewById(R.id.carousel_tab_indicator).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.carousel_tab_indicator).getVisibility());
    }
}
