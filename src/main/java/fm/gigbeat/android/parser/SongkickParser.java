/*
 * Builds Event, Venue, Metro and Artist objects from JSON arrays and objects in the Songkick
 * result layout. Event parsing takes the venue from the event's "venue" object and the city from
 * its sibling "location", and takes performers from "performance" entries via parseArtist. Several
 * artist readers cover differently keyed inputs: camelCase, snake_case, nested and flat. Missing
 * required keys throw JSONException; bad dates become -1 milliseconds.
 */
package fm.gigbeat.android.parser;

import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongkickParser {

	public static Event[] parseEvents(JSONArray eventArray) throws JSONException {
		int length = eventArray.length();
		Event[] events = new Event[length];
		for (int i = 0; i < length; i++) {
			JSONObject obj = eventArray.getJSONObject(i);
			Event event = new Event();
			event.setDisplayName(obj.getString("displayName"));
			// 1 = concert, 2 = any other event type
			if (obj.getString("type").equalsIgnoreCase("concert")) {
				event.setType(GigbeatContract.Events.TYPE_CONCERT);
			} else {
				// Every type other than "concert", in any case, is stored as TYPE_FESTIVAL.
				event.setType(GigbeatContract.Events.TYPE_FESTIVAL);
			}
			event.setUri(obj.getString("uri"));
			event.setId(obj.getString("id"));
			event.setVenue(parseVenue(obj.getJSONObject("venue"), obj.getJSONObject("location")));
			// The event date is taken from start.date, and a bad value becomes -1 milliseconds.
			event.setDate(new Date(parseDate(obj.getJSONObject("start").getString("date"))));
			JSONArray artists = obj.getJSONArray("performance");
			int artistLength = artists.length();
			Artist[] eventArtists = new Artist[artistLength];
			for (int j = 0; j < artistLength; j++) {
				JSONObject artistObj = artists.getJSONObject(j);
				// Each performance entry keeps its billingIndex next to the nested artist fields.
				eventArtists[j] = parseArtist(artistObj);
			}
			event.setPerformers(eventArtists);
			events[i] = event;
		}
		return events;
	}

	/**
	 * Keeps only events whose venue id matches venueId, ignoring case, and returns a shorter array
	 * that may be empty.
	 */
	public static Event[] parseEventsForVenue(JSONArray eventArray, String venueId) throws JSONException {
		int length = eventArray.length();
		ArrayList<Event> events = new ArrayList<Event>();
		for (int i = 0; i < length; i++) {
			JSONObject obj = eventArray.getJSONObject(i);
			Event event = new Event();
			
			// The venue is parsed before the match test, so even non-matching events must carry a
			// valid venue and location or the whole call throws.
			Venue venue = SongkickParser.parseVenue(obj.getJSONObject("venue"), obj.getJSONObject("location"));
			if(venue.getVenueId().equalsIgnoreCase(venueId)) {
				event.setDisplayName(obj.getString("displayName"));
				if (obj.getString("type").equalsIgnoreCase("concert")) {
					event.setType(GigbeatContract.Events.TYPE_CONCERT);
				} else {
					event.setType(GigbeatContract.Events.TYPE_FESTIVAL);
				}
				event.setUri(obj.getString("uri"));
				event.setId(obj.getString("id"));
				event.setVenue(venue);
				event.setDate(new Date(parseDate(obj.getJSONObject("start").getString("date"))));
				JSONArray artists = obj.getJSONArray("performance");
				int artistLength = artists.length();
				Artist[] eventArtists = new Artist[artistLength];
				for (int j = 0; j < artistLength; j++) {
					JSONObject artistObj = artists.getJSONObject(j);
					eventArtists[j] = parseArtist(artistObj);
				}
				event.setPerformers(eventArtists);
				events.add(event);
			}
		}
		return events.toArray(new Event[events.size()]);
	}
	
	public static Metro[] parseMetroResults(JSONArray jMetroResults) throws JSONException {
		int length = jMetroResults.length();
		Metro[] metroResults = new Metro[length];
		for (int i = 0; i < length; i++) {
			JSONObject obj = jMetroResults.getJSONObject(i);
			Metro metro = new Metro();
			// When a state is present the name becomes "metro, state", e.g. "Springfield" and "IL"
			// give "Springfield, IL".
			if (obj.getJSONObject("metroArea").has("state")) {
				metro.setDisplayName(obj.getJSONObject("metroArea").getString("displayName") + ", "
						+ obj.getJSONObject("metroArea").getJSONObject("state").getString("displayName"));
			} else {
				metro.setDisplayName(obj.getJSONObject("metroArea").getString("displayName"));
			}
			metro.setCountry(obj.getJSONObject("metroArea").getJSONObject("country").getString("displayName"));
			// Coordinates and ids are stored as strings, not numbers.
			metro.setLatitude(obj.getJSONObject("metroArea").getString("lat"));
			metro.setLongitude(obj.getJSONObject("metroArea").getString("lng"));
			metro.setMetroId(obj.getJSONObject("metroArea").getString("id"));
			metroResults[i] = metro;
		}
		return metroResults;
	}

	public static Venue[] parseVenuesFromEvents(JSONArray eventArray) throws JSONException {
		int length = eventArray.length();
		ArrayList<Venue> venues = new ArrayList<Venue>();
		// Ids already added are held here so each venue appears once, the first occurrence
		// winning; the id check is case-sensitive and scans the list linearly.
		Vector<String> venueIds = new Vector<String>();
		for (int i = 0; i < length; i++) {
			JSONObject venueObj = eventArray.getJSONObject(i).getJSONObject("venue");
			JSONObject locationObj = eventArray.getJSONObject(i).getJSONObject("location");
			Venue venue = SongkickParser.parseVenue(venueObj, locationObj);
			// Venues named "unknown venue", in any case, are left out, and their ids are not
			// recorded.
			if (!venueIds.contains(venue.getVenueId()) && !venue.getDisplayName().equalsIgnoreCase("unknown venue")) {
				venueIds.add(venue.getVenueId());
				venues.add(venue);
			}
		}
		return venues.toArray(new Venue[venues.size()]);
	}

	/**
	 * The city is optional, while id, displayName, lat, lng and metroArea.id are required on the
	 * venue object.
	 */
	public static Venue parseVenue(JSONObject obj, JSONObject location) throws JSONException {
		Venue venue = new Venue();
		venue.setVenueId(obj.getString("id"));
		venue.setDisplayName(obj.getString("displayName"));
		if (location.has("city")) venue.setCity(location.getString("city"));
		venue.setLatitude(obj.getString("lat"));
		venue.setLongitude(obj.getString("lng"));
		venue.setMetroId(obj.getJSONObject("metroArea").getString("id"));
		return venue;
	}

	/**
	 * Reads camelCase keys (displayName, onTourUntil), unlike the snake_case keys read elsewhere.
	 */
	public static Artist[] parseArtists(JSONArray artistArray) throws JSONException {
		int length = artistArray.length();
		Artist[] artists = new Artist[length];
		for (int i = 0; i < length; i++) {
			JSONObject obj = artistArray.getJSONObject(i);
			Artist artist = new Artist();
			artist.setDisplayName(obj.getString("displayName"));
			artist.setId(obj.getString("id"));
			if (obj.has("onTourUntil") && !obj.isNull("onTourUntil")) {
				artist.setOnTourUntil(new Date(parseDate(obj.getString("onTourUntil"))));
			} else {
				artist.setOnTourUntil(null);
			}
			artists[i] = artist;
		}
		return artists;
	}

	/**
	 * The name and id are nested under "artist", while billingIndex sits on the outer performance
	 * object.
	 */
	public static Artist parseArtist(JSONObject obj) throws JSONException {
		Artist artist = new Artist();
		JSONObject o = obj.getJSONObject("artist");
		artist.setDisplayName(o.getString("displayName"));
		artist.setId(o.getString("id"));
		artist.setBillingIndex(obj.getInt("billingIndex"));
		return artist;
	}

	/**
	 * The same fields as parseArtist, but read from flat snake_case keys.
	 */
	public static Artist parsePerformer(JSONObject obj) throws JSONException {
		Artist artist = new Artist();
		artist.setDisplayName(obj.getString("display_name"));
		artist.setId(obj.getString("id"));
		artist.setBillingIndex(obj.getInt("billing_index"));
		return artist;
	}
	
	/**
	 * Sets only name and id; the tour date and billing index stay at their defaults.
	 */
	public static Artist parseSyncArtist(JSONObject obj) throws JSONException {
		Artist artist = new Artist();
		artist.setDisplayName(obj.getString("name"));
		artist.setId(obj.getString("id"));
		return artist;
	}
	
	public static Artist parseArtistSearch (JSONObject obj) throws JSONException {
		Artist artist = new Artist();
		artist.setDisplayName(obj.getString("displayName"));
		artist.setId(obj.getString("id"));
		if (obj.has("onTourUntil") && !obj.isNull("onTourUntil")) {
			artist.setOnTourUntil(new Date(parseDate(obj.getString("onTourUntil"))));
		} else {
			artist.setOnTourUntil(null);
		}
		return artist;
	}
	
    /**
     * A bad or unparsable string yields -1 rather than throwing; valid strings are parsed as local
     * midnight.
     */
    private static long parseDate(String tourDate) {
    	SimpleDateFormat songkickFormat = new SimpleDateFormat("yyyy-MM-dd");
    	long time = -1;
    	try {
			time = songkickFormat.parse(tourDate).getTime();
		} catch (ParseException pe) {
		}
    	return time;
    }

}
