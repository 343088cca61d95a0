/*
 * Turns JSON arrays of artist objects into Artist arrays of the same length and order, converting
 * yyyy-MM-dd strings into Date values. A missing required key or a wrong type throws
 * JSONException, so one bad element fails the whole array.
 */
package fm.gigbeat.android.parser;

import fm.gigbeat.android.songkick.Artist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GigbeatParser {

    public static Artist[] parseArtists(JSONArray artistArray) throws JSONException {
        int length = artistArray.length();
        Artist[] artists = new Artist[length];
        for (int i = 0; i < length; i++) {
            JSONObject obj = artistArray.getJSONObject(i);
            Artist artist = new Artist();
            artist.setDisplayName(obj.getString("name"));
            artist.setId(obj.getString("id"));
            artist.setIsGigbeat(obj.getBoolean("is_gigbeat"));
            // The avatar is required only for is_gigbeat artists; the photos are optional even for
            // them.
            if (artist.isGigbeat()) {
            	artist.setAvatarUrl(obj.getString("avatar"));
            	if (obj.has("photoOne")) artist.setPhotoOne(obj.getString("photoOne"));
            	if (obj.has("photoTwo")) artist.setPhotoTwo(obj.getString("photoTwo"));
            }
            // A key present with a JSON null value is treated the same as an absent key.
            if (obj.has("on_tour_until") && !obj.isNull("on_tour_until")) {
                artist.setOnTourUntil(new Date(parseDate(obj.getString("on_tour_until"))));
            } else {
                artist.setOnTourUntil(null);
            }
            artists[i] = artist;
        }
        return artists;
    }

    public static Artist[] parseFeaturedArtist(JSONArray artistArray) throws JSONException {
        int length = artistArray.length();
        Artist[] artists = new Artist[length];
        for (int i = 0; i < length; i++) {
            JSONObject obj = artistArray.getJSONObject(i);
            Artist artist = new Artist();
            artist.setDisplayName(obj.getString("name"));
            artist.setId(obj.getString("songkick_id"));
            // Here on_tour_until is required, with no check for absence or null.
            artist.setOnTourUntil(new Date(parseDate(obj.getString("on_tour_until"))));
            artists[i] = artist;
        }
        return artists;
    }
    
    private static long parseDate(String tourDate) {
    	SimpleDateFormat songkickFormat = new SimpleDateFormat("yyyy-MM-dd");
    	// An unparsable string keeps -1, so the caller gets a Date one millisecond before the
    	// epoch instead of an exception.
    	long time = -1;
    	try {
			// Parsed as midnight in the default time zone; extra text after the day, such as a
			// time part, is ignored.
			time = songkickFormat.parse(tourDate).getTime();
		} catch (ParseException pe) {
		}
    	return time;
    }
}
