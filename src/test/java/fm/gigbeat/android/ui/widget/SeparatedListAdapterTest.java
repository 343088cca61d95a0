/*
 * Builds a SeparatedListAdapter from a MetroAdapter of two cities and a VenueAdapter of one venue.
 * It checks how list positions map to section headers and section items, which rows are enabled,
 * and what view each kind of position gets. It also checks what happens when a section title is
 * added a second time.
 */
package fm.gigbeat.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;

@RunWith(GigbeatTestRunner.class)
public class SeparatedListAdapterTest {

    @Test
    public void headersCountAsPositionsAndItemsComeFromTheirSection() {
        Context context = RuntimeEnvironment.getApplication();
        Metro london = new Metro();
        london.setDisplayName("London");
        london.setMetroId("24426");
        Metro paris = new Metro();
        paris.setDisplayName("Paris");
        paris.setMetroId("28909");
        MetroAdapter metros = new MetroAdapter(context);
        metros.addMetro(london);
        metros.addMetro(paris);
        Venue venue = new Venue();
        venue.setVenueId("17522");
        venue.setDisplayName("Brixton Academy");
        VenueAdapter venues = new VenueAdapter(context);
        venues.addVenue(venue);

        // Sections keep the order in which they are added; each one adds one header position plus
        // its adapter's count, so Cities gives 1+2 and Venues gives 1+1, 5 in all.
        SeparatedListAdapter adapter = new SeparatedListAdapter(context);
        adapter.addSection("Cities", metros);
        adapter.addSection("Venues", venues);

        // Cities header, London, Paris, Venues header, Brixton Academy
        assertEquals(5, adapter.getCount());
        assertEquals("Cities", adapter.getItem(0));
        assertSame(london, adapter.getItem(1));
        assertSame(paris, adapter.getItem(2));
        assertEquals("Venues", adapter.getItem(3));
        assertSame(venue, adapter.getItem(4));
        // A header row is disabled and cannot be clicked; an item row can be.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));

        FrameLayout parent = new FrameLayout(context);
        // A header's view is a bare TextView holding the title, while an item's view comes from
        // its section's adapter, here the venue row with its name view.
        assertEquals("Venues", ((TextView)adapter.getView(3, null, parent)).getText().toString());
        TextView name = (TextView)adapter.getView(4, null, parent).findViewById(R.id.venue_name_view);
        assertEquals("Brixton Academy", name.getText().toString());

        // Adding under a title that exists replaces that section and keeps a single header.
        adapter.addSection("Cities", new MetroAdapter(context));
        // The replaced section keeps its first place and its header but now brings no items: 1+0
        // for Cities and 1+1 for Venues make 3, with the Venues header moving to position 1.
        assertEquals(3, adapter.getCount());
        assertEquals("Venues", adapter.getItem(1));
        assertSame(venue, adapter.getItem(2));
    }
}
