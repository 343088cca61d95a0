/*
 * Part of the stand-in for the remote servers the app calls (see StandInServers): Last.fm
 * (ws.audioscrobbler.com/2.0/), Foursquare (foursquare.com OAuth2 and api.foursquare.com/v2/) and
 * the app's own servers (api.concertfinder.example, api.example, featured.example,
 * api.showlist.example, api.concerts.example), answered from stubs/server/data/lastfm.json,
 * foursquare.json and gigbeat.json together with the Songkick data.
 */
package stubs.server;

import static stubs.server.Json.list;
import static stubs.server.Json.map;
import static stubs.server.Json.obj;
import static stubs.server.StandInServers.json;
import static stubs.server.StandInServers.key;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StandInServers.Req;
import stubs.server.StandInServers.Resp;

final class Services {

    private static Map<String, Object> sLastfm, sFoursquare, sGigbeat;
    /** The check-ins Foursquare has taken, newest last. */
    private static final List<Object> CHECKINS = Collections.synchronizedList(new ArrayList<>());

    private Services() {
    }

    static void load(Map<String, Object> lastfm, Map<String, Object> foursquare, Map<String, Object> gigbeat) {
        sLastfm = lastfm;
        sFoursquare = foursquare;
        sGigbeat = gigbeat;
    }

    // Last.fm -------------------------------------------------------------------------------

    private static Resp lastfmError(int code, String message) {
        return json(200, obj("error", code, "message", message, "links", new ArrayList<>()));
    }

    /** api_sig: md5 of every parameter but format and api_sig, sorted by name, then the secret. */
    private static String signature(Req r) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String[] p : r.params) {
            if (!p[0].equals("format") && !p[0].equals("api_sig") && !p[0].equals("callback")) sorted.put(p[0], p[1]);
        }
        StringBuilder sb = new StringBuilder();
        sorted.forEach((name, value) -> sb.append(name).append(value));
        return StandInServers.md5(sb + key("lastfm.secret"));
    }

    static Resp lastfm(Req r) {
        if (!r.path.startsWith("/2.0")) return StandInServers.text(404, "Not Found");
        // This stub refuses plain-http calls with error 10, while Last.fm's 2.0 web service also
        // answers over http.
        if (!r.https) return lastfmError(10, "The API key is only accepted over https");
        if (!key("lastfm").equals(r.param("api_key"))) {
            return lastfmError(10, "Invalid API key - You must be granted a valid key by last.fm");
        }
        String method = String.valueOf(r.param("method")).toLowerCase();
        boolean signed = method.equals("auth.getmobilesession") || method.equals("user.getrecommendedartists");
        if ((signed || r.param("api_sig") != null) && !signature(r).equals(r.param("api_sig"))) {
            return lastfmError(13, "Invalid method signature supplied");
        }
        switch (method) {
            case "artist.getimages":
            case "artist.getinfo": {
                String artist = lastfmArtist(r.param("artist"));
                if (artist == null) return lastfmError(6, "The artist you supplied could not be found");
                if (method.equals("artist.getinfo")) {
                    String bio = (String) map(sLastfm.get("bios")).getOrDefault(artist, artist + " is an artist on Last.fm.");
                    return json(200, obj("artist", obj("name", artist, "url", "http://www.last.fm/music/" + slug(artist),
                            "bio", obj("summary", bio, "content", bio))));
                }
                List<Object> images = new ArrayList<>();
                for (int n = 1; n <= 2; n++) {
                    List<Object> sizes = new ArrayList<>();
                    for (String size : new String[] { "original", "large", "largesquare", "medium", "small", "extralarge" }) {
                        sizes.add(obj("#text", "http://img.example/lastfm/" + slug(artist) + "-" + n + "-" + size + ".png",
                                "name", size));
                    }
                    images.add(obj("title", artist + " " + n, "format", "png", "sizes", obj("size", sizes)));
                }
                return json(200, obj("images", obj("image", images, "@attr", obj("artist", artist, "page", "1",
                        "perPage", "50", "totalPages", "1", "total", "2"))));
            }
            case "user.gettopartists":
            case "user.getrecommendedartists": {
                boolean top = method.equals("user.gettopartists");
                Map<String, Object> user = lastfmUser(top ? "name" : "sessionKey", r.param(top ? "user" : "sk"));
                if (user == null) {
                    return top ? lastfmError(6, "No user with that name was found")
                            : lastfmError(9, "Invalid session key - Please re-authenticate");
                }
                List<Object> all = list(user.get(top ? "topArtists" : "recommended"));
                // Last.fm's user.getTopArtists also takes a period parameter (overall, 7day and so
                // on). This stub ignores it, so every period returns the same list.
                int limit = r.number("limit", 50, lastfmError(6, "Invalid limit"));
                int page = r.number("page", 1, lastfmError(6, "Invalid page"));
                if (limit < 1 || page < 1) return lastfmError(6, "Invalid limit or page");
                List<Object> artists = new ArrayList<>();
                for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
                    String name = top ? (String) list(all.get(i)).get(0) : (String) all.get(i);
                    Map<String, Object> artist = obj("name", name, "url", "http://www.last.fm/music/" + slug(name));
                    if (top) {
                        artist.put("playcount", String.valueOf(Songkick.id(list(all.get(i)).get(1))));
                        artist.put("@attr", obj("rank", String.valueOf(i + 1)));
                    }
                    artists.add(artist);
                }
                Map<String, Object> attr = obj("user", user.get("name"), "page", String.valueOf(page),
                        "perPage", String.valueOf(limit), "totalPages", String.valueOf((all.size() + limit - 1) / limit),
                        "total", String.valueOf(all.size()));
                return json(200, obj(top ? "topartists" : "recommendations", obj("artist", artists, "@attr", attr)));
            }
            case "auth.getmobilesession": {
                Map<String, Object> user = lastfmUser("name", r.param("username"));
                if (user == null || !StandInServers.md5(user.get("name") + StandInServers.md5((String) user.get("password")))
                        .equals(r.param("authToken"))) {
                    return lastfmError(4, "Invalid authentication token supplied");
                }
                return json(200, obj("session", obj("name", user.get("name"), "key", user.get("sessionKey"), "subscriber", "0")));
            }
            default:
                return lastfmError(3, "Invalid Method - No method with that name in this package");
        }
    }

    private static Map<String, Object> lastfmUser(String field, String value) {
        for (Object u : list(sLastfm.get("users"))) {
            if (map(u).get(field).equals(value)) return map(u);
        }
        return null;
    }

    /** Last.fm knows the Songkick artists and every name in its own data; the name as Last.fm spells it. */
    private static String lastfmArtist(String name) {
        if (name == null) return null;
        List<String> known = new ArrayList<>(map(sLastfm.get("bios")).keySet());
        for (Map<String, Object> a : Songkick.ARTISTS.values()) known.add(Songkick.name(a));
        for (Object u : list(sLastfm.get("users"))) {
            for (Object top : list(map(u).get("topArtists"))) known.add((String) list(top).get(0));
            for (Object rec : list(map(u).get("recommended"))) known.add((String) rec);
        }
        for (String k : known) {
            if (Songkick.norm(k).equals(Songkick.norm(name))) return k;
        }
        return null;
    }

    /** "Björk" gives "bjork", "The National" gives "the-national". */
    static String slug(String name) {
        return Songkick.fold(name).replaceAll("[^a-z0-9]+", "-");
    }

    // Foursquare ----------------------------------------------------------------------------

    private static Resp foursquareError(int code, String type, String detail) {
        return json(code, obj("meta", obj("code", code, "errorType", type, "errorDetail", detail), "response", obj()));
    }

    static Resp foursquare(Req r) {
        String token = (String) sFoursquare.get("accessToken");
        if (r.host.equals("foursquare.com")) {
            // The implicit grant: a person signs in and is sent back with the token in the fragment.
            if (!r.path.equals("/oauth2/authenticate") || !key("foursquare").equals(r.param("client_id"))
                    || !"token".equals(r.param("response_type")) || r.param("redirect_uri") == null) {
                return new Resp(400, "text/html", "<html><body>Invalid request</body></html>".getBytes(), null);
            }
            return StandInServers.redirect(r.param("redirect_uri") + "#access_token=" + token);
        }
        // Foursquare's v2 API expects the version parameter v on each call. This stub neither
        // reads nor checks it, so calls without it succeed here.
        boolean user = token.equals(r.param("oauth_token"));
        boolean userless = key("foursquare").equals(r.param("client_id"))
                && key("foursquare.secret").equals(r.param("client_secret"));
        if (!user && !userless) return foursquareError(401, "invalid_auth", "OAuth token invalid or revoked.");
        Map<String, Object> events = map(sFoursquare.get("events")), venues = map(sFoursquare.get("venues"));
        Matcher venuePath = Pattern.compile("/v2/venues/([^/]+)").matcher(r.path);
        switch (r.path) {
            case "/v2/events/search": {
                Map<String, Object> event = map(events.get(r.param("id")));
                if (!"songkick.com".equals(r.param("domain")) || event == null) {
                    return foursquareError(400, "param_error", "No event for domain " + r.param("domain") + " and id " + r.param("id"));
                }
                return json(200, obj("meta", obj("code", 200), "response", obj("event", obj("id", event.get("id"),
                        "name", event.get("name"), "venueId", event.get("venueId"), "foreignIds", obj("count", 1,
                                "items", List.of(obj("domain", "songkick.com", "id", r.param("id"))))))));
            }
            case "/v2/checkins/add": {
                if (!r.method.equals("POST")) return foursquareError(405, "other", "This endpoint must be called with POST");
                if (!user) return foursquareError(401, "invalid_auth", "Missing access credentials");
                String venueId = r.param("venueId"), eventId = r.param("eventId");
                Map<String, Object> event = null;
                for (Object e : events.values()) {
                    if (map(e).get("id").equals(eventId)) event = map(e);
                }
                if (venues.get(venueId) == null || (eventId != null && (event == null || !event.get("venueId").equals(venueId)))) {
                    return foursquareError(400, "param_error", "Invalid venueId or eventId");
                }
                Map<String, Object> checkin = obj("id", UUID.randomUUID().toString().replace("-", "").substring(0, 24),
                        "createdAt", Instant.now().getEpochSecond(), "type", "checkin", "shout", r.param("shout"),
                        "venue", venue(venueId, venues));
                if (event != null) checkin.put("event", obj("id", eventId, "name", event.get("name")));
                CHECKINS.add(checkin);
                return json(200, obj("meta", obj("code", 200), "notifications", new ArrayList<>(),
                        "response", obj("checkin", checkin)));
            }
            default:
                if (venuePath.matches() && venues.containsKey(venuePath.group(1))) {
                    return json(200, obj("meta", obj("code", 200), "response", obj("venue", venue(venuePath.group(1), venues))));
                }
                if (venuePath.matches()) return foursquareError(400, "param_error", "Value " + venuePath.group(1) + " is invalid for venue id");
                return foursquareError(404, "endpoint_error", "Foursquare API endpoint not found");
        }
    }

    private static Map<String, Object> venue(String id, Map<String, Object> venues) {
        Map<String, Object> v = map(venues.get(id));
        Map<String, Object> location = obj("address", v.get("address"),
                "lat", v.get("lat"), "lng", v.get("lng"), "city", v.get("city"), "country", v.get("country"));
        // Foursquare leaves out the fields it does not know, an address most often.
        location.values().removeIf(value -> value == null);
        return obj("id", id, "name", v.get("name"), "contact", obj(), "location", location,
                "categories", new ArrayList<>());
    }

    // The app's own servers ----------------------------------------------------------------

    static Resp gigbeat(Req r) {
        String where = r.host + r.path;
        Matcher section = Pattern.compile("api\\.example/sections/(\\d+)/artists\\.json").matcher(where);
        Matcher profile = Pattern.compile("api\\.showlist\\.example/artists/(\\d+)/profile\\.json").matcher(where);
        switch (where) {
            case "api.concertfinder.example/artist_search.json": {
                if (!key("songkick").equals(r.param("apikey"))) return json(401, obj("error", "Invalid apikey"));
                String query = r.param("query");
                if (query == null || query.isEmpty()) return json(400, obj("error", "query must be given"));
                List<Map<String, Object>> all = Songkick.searchArtists(query);
                int perPage = Songkick.sPerPage, page = r.number("page", 1, json(400, obj("error", "Invalid page")));
                List<Object> artists = new ArrayList<>();
                for (int i = Math.max(0, (page - 1) * perPage); i < Math.min(all.size(), page * perPage); i++) {
                    artists.add(gigbeatArtist(all.get(i)));
                }
                return json(200, obj("artists", artists, "results", artists.size(), "perPage", perPage, "page", page,
                        "totalEntries", all.size()));
            }
            case "api.example/api/external/featured.json": {
                Map<String, Object> featured = map(sGigbeat.get("featured"));
                return json(200, obj("top_tier", featuredArtists(featured.get("top_tier")),
                        "artists", featuredArtists(featured.get("artists"))));
            }
            case "featured.example/api/external/staff_picks.json":
                return json(200, obj("artists", featuredArtists(sGigbeat.get("staff_picks"))));
            case "featured.example/api/external/popular.json":
                return json(200, obj("artists", featuredArtists(sGigbeat.get("popular"))));
            case "api.concerts.example/artists/dashboard.json":
                return json(200, obj("artists", obj("recent", gigbeatArtists(sGigbeat.get("recent")),
                        "featured", gigbeatArtists(map(sGigbeat.get("featured")).get("top_tier")),
                        "staff_picked", gigbeatArtists(sGigbeat.get("staff_picks")))));
            default:
                if (section.matches() && map(sGigbeat.get("sections")).containsKey(section.group(1))) {
                    Map<String, Object> s = map(map(sGigbeat.get("sections")).get(section.group(1)));
                    List<Object> promoted = new ArrayList<>(), standard = new ArrayList<>();
                    for (Object id : list(s.get("promoted"))) promoted.add(Songkick.artist(Songkick.ARTISTS.get(Songkick.id(id))));
                    for (Object id : list(s.get("standard"))) standard.add(Songkick.artist(Songkick.ARTISTS.get(Songkick.id(id))));
                    return json(200, obj("promoted", promoted, "standard", standard));
                }
                if (profile.matches() && profile(profile.group(1)) != null) {
                    return json(200, profile(profile.group(1)));
                }
                return json(404, obj("error", "Not found"));
        }
    }

    private static List<Object> featuredArtists(Object ids) {
        List<Object> artists = new ArrayList<>();
        for (Object id : list(ids)) {
            Map<String, Object> a = Songkick.ARTISTS.get(Songkick.id(id));
            artists.add(obj("name", Songkick.name(a), "songkick_id", Songkick.id(id), "on_tour_until", Songkick.onTourUntil(a)));
        }
        return artists;
    }

    private static List<Object> gigbeatArtists(Object ids) {
        List<Object> artists = new ArrayList<>();
        for (Object id : list(ids)) artists.add(gigbeatArtist(Songkick.ARTISTS.get(Songkick.id(id))));
        return artists;
    }

    /** An artist as the app's servers give it; one with a profile is a Gigbeat artist with photos. */
    private static Map<String, Object> gigbeatArtist(Map<String, Object> a) {
        String id = String.valueOf(Songkick.id(a.get("id")));
        boolean gigbeat = map(sGigbeat.get("profiles")).containsKey(id);
        Map<String, Object> artist = obj("name", Songkick.name(a), "id", Songkick.id(a.get("id")), "is_gigbeat", gigbeat);
        if (gigbeat) {
            artist.put("avatar", photo(a, "avatar"));
            artist.put("photoOne", photo(a, "photo-1"));
            artist.put("photoTwo", photo(a, "photo-2"));
        }
        artist.put("on_tour_until", Songkick.onTourUntil(a));
        return artist;
    }

    private static String photo(Map<String, Object> artist, String which) {
        return "http://img.example/gigbeat/" + slug(Songkick.name(artist)) + "-" + which + ".png";
    }

    private static Map<String, Object> profile(String id) {
        Map<String, Object> p = map(map(sGigbeat.get("profiles")).get(id));
        if (p == null) return null;
        Map<String, Object> artist = Songkick.ARTISTS.get(Long.parseLong(id));
        Map<String, Object> json = obj("bio", p.get("bio"), "photoOne", photo(artist, "photo-1"), "photoTwo", photo(artist, "photo-2"));
        if (p.containsKey("youtube")) json.put("youtube", p.get("youtube"));
        if (p.containsKey("soundcloud")) {
            List<Object> tracks = new ArrayList<>();
            for (Object t : list(p.get("soundcloud"))) {
                tracks.add(obj("trackName", map(t).get("trackName"),
                        "trackUrl", "http://audio.example/tracks/" + id + "-" + (tracks.size() + 1) + "/stream"));
            }
            json.put("soundcloud", tracks);
        }
        if (p.containsKey("links")) json.put("links", p.get("links"));
        return json;
    }
}
