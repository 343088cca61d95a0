/*
 * Feeds SongkickParser JSON arrays built from strings and checks the model objects it returns. The
 * tests cover event type codes, nested venue and performer fields, filtering by venue id, distinct
 * venues, metro display names with and without a state, and failure when a venue is missing. event
 * builds one event whose id, type and venue vary, while the date, location and the two billed
 * performers stay fixed.
 */
package fm.gigbeat.android.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GigbeatTestRunner.class)
public class SongkickParserTest {

    /**
     * Builds the event by string joining, so its arguments must not contain quotes.
     */
    private static String event(String id, String type, String venueId, String venueName) {
        return "{\"id\":\"" + id + "\",\"displayName\":\"Gig " + id + "\",\"type\":\"" + type + "\","
                + "\"uri\":\"http://www.songkick.com/concerts/" + id + "\",\"start\":{\"date\":\"2030-05-17\"},"
                + "\"venue\":{\"id\":\"" + venueId + "\",\"displayName\":\"" + venueName + "\",\"lat\":51.5,\"lng\":-0.1,"
                + "\"metroArea\":{\"id\":24426}},\"location\":{\"city\":\"London, UK\",\"lat\":51.5,\"lng\":-0.1},"
                + "\"performance\":[{\"billingIndex\":1,\"artist\":{\"id\":253846,\"displayName\":\"Radiohead\"}},"
                + "{\"billingIndex\":2,\"artist\":{\"id\":324967,\"displayName\":\"Portishead\"}}]}";
    }

    @Test
    public void eventsCarryVenueAndPerformers() throws JSONException {
        Event[] events = SongkickParser.parseEvents(new JSONArray("[" + event("1", "Concert", "17", "Brixton Academy")
                + "," + event("2", "Festival", "18", "Hyde Park") + "]"));
        assertEquals(2, events.length);
        // Type "Concert" maps to 1 and "Festival" to 2.
        assertEquals(1, events[0].getType());
        assertEquals(2, events[1].getType());
        assertEquals("Brixton Academy", events[0].getVenue().getDisplayName());
        // The venue's city comes from the event's location. Its metro id is the metroArea number,
        // returned as a string.
        assertEquals("London, UK", events[0].getVenue().getCity());
        assertEquals("24426", events[0].getVenue().getMetroId());
        // Performers keep their array order, so index 1 is the second-billed act with billing
        // index 2.
        assertEquals("324967", events[0].getPerformers()[1].getId());
        assertEquals(2, events[0].getPerformers()[1].getBillingIndex());
    }

    @Test
    public void venueFilteringAndDistinctVenues() throws JSONException {
        JSONArray array = new JSONArray("[" + event("1", "Concert", "17", "Brixton Academy") + ","
                + event("2", "Concert", "18", "Unknown venue") + "," + event("3", "Concert", "17", "Brixton Academy")
                + "," + event("4", "Concert", "19", "Roundhouse") + "]");

        // Venue 17 holds events 1 and 3. Both are kept, in input order.
        Event[] atBrixton = SongkickParser.parseEventsForVenue(array, "17");
        assertEquals(2, atBrixton.length);
        assertEquals("3", atBrixton[1].getId());

        // Venues 17, 18, 17 and 19 give two venues. "Unknown venue" is dropped and the repeated 17
        // collapses, leaving 17 and 19 in order of first appearance.
        Venue[] venues = SongkickParser.parseVenuesFromEvents(array);
        assertEquals(2, venues.length);
        assertEquals("17", venues[0].getVenueId());
        assertEquals("19", venues[1].getVenueId());
    }

    @Test
    public void metrosWithAndWithoutState() throws JSONException {
        Metro[] metros = SongkickParser.parseMetroResults(new JSONArray("["
                + "{\"metroArea\":{\"id\":7644,\"displayName\":\"New York\",\"lat\":40.7,\"lng\":-73.9,"
                + "\"country\":{\"displayName\":\"US\"},\"state\":{\"displayName\":\"NY\"}}},"
                + "{\"metroArea\":{\"id\":24426,\"displayName\":\"London\",\"lat\":51.5,\"lng\":-0.1,"
                + "\"country\":{\"displayName\":\"UK\"}}}]"));
        // A state is appended after a comma. Without one, only the city name is shown.
        assertEquals("New York, NY", metros[0].getDisplayName());
        assertEquals("London", metros[1].getDisplayName());
        assertEquals("UK", metros[1].getCountry());
        assertEquals("24426", metros[1].getMetroId());
    }

    @Test
    public void eventWithoutVenueFailsTheParse() {
        // The pattern removes the whole venue object, including its nested metroArea braces and
        // the comma after it.
        String noVenue = event("1", "Concert", "17", "x").replaceAll("\"venue\":\\{[^}]*\\{[^}]*\\}\\},", "");
        // An event without a venue must fail the parse, not yield an event with no venue.
        assertThrows(JSONException.class, () -> SongkickParser.parseEvents(new JSONArray("[" + noVenue + "]")));
    }
}
