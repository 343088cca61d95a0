/*
 * Part of the stand-in for the remote servers the app calls (see StandInServers): the Songkick
 * API v3 (api.songkick.com/api/3.0/) and the songkick.com user pages, answered from
 * stubs/server/data/songkick.json. Event dates there are days from today; calendars list
 * upcoming events only.
 */
package stubs.server;

import static stubs.server.Json.list;
import static stubs.server.Json.map;
import static stubs.server.Json.obj;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StandInServers.Fail;
import stubs.server.StandInServers.Req;
import stubs.server.StandInServers.Resp;

final class Songkick {

    private static final Pattern EVENT = Pattern.compile("/api/3\\.0/events/(\\d+)\\.json");
    private static final Pattern CALENDAR = Pattern.compile("/api/3\\.0/(artists|metro_areas|venues)/(\\d+)/calendar\\.json");
    private static final Pattern USER = Pattern.compile(
            "/api/3\\.0/users/([^/]+)/(artists/tracked|calendar|metro_areas/tracked)\\.json");

    static final Map<Long, Map<String, Object>> ARTISTS = new LinkedHashMap<>();
    private static final Map<Long, Map<String, Object>> METROS = new LinkedHashMap<>();
    private static final Map<Long, Map<String, Object>> VENUES = new LinkedHashMap<>();
    private static final Map<Long, Map<String, Object>> EVENTS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> USERS = new LinkedHashMap<>();
    static int sPerPage;

    private Songkick() {
    }

    static void load(Map<String, Object> data) {
        sPerPage = ((Number) data.get("perPage")).intValue();
        index(data, "artists", ARTISTS);
        index(data, "metroAreas", METROS);
        index(data, "venues", VENUES);
        index(data, "events", EVENTS);
        for (Object u : list(data.get("users"))) {
            USERS.put((String) map(u).get("username"), map(u));
        }
    }

    private static void index(Map<String, Object> data, String name, Map<Long, Map<String, Object>> into) {
        for (Object item : list(data.get(name))) {
            into.put(id(map(item).get("id")), map(item));
        }
    }

    static long id(Object number) {
        return ((Number) number).longValue();
    }

    static Resp api(Req r) {
        if (!r.https) return error(403, "The API key is only accepted over https");
        if (!StandInServers.key("songkick").equals(r.param("apikey"))) {
            return error(401, "Invalid or missing apikey");
        }
        String path = r.path;
        if (path.equals("/api/3.0/search/artists.json")) {
            return page(r, "artist", searchArtists(required(r, "query")), Songkick::artist);
        }
        if (path.equals("/api/3.0/search/locations.json")) {
            return page(r, "location", locations(r), m -> obj("city", metro(m), "metroArea", metro(m)));
        }
        if (path.equals("/api/3.0/events.json")) {
            // Songkick's event search also takes a location and can be called without artist_name.
            // This stub requires artist_name and answers 400 without it, and it ignores location.
            String name = norm(required(r, "artist_name"));
            return page(r, "event", events(r, e -> performers(e).stream().anyMatch(a -> norm(name(a)).equals(name))),
                    Songkick::event);
        }
        Matcher m = EVENT.matcher(path);
        if (m.matches()) {
            found(EVENTS, Long.parseLong(m.group(1)), "Event");
            return StandInServers.json(200, obj("resultsPage", obj("status", "ok",
                    "results", obj("event", event(EVENTS.get(Long.parseLong(m.group(1))))))));
        }
        m = CALENDAR.matcher(path);
        if (m.matches()) {
            long id = Long.parseLong(m.group(2));
            switch (m.group(1)) {
                case "artists":
                    found(ARTISTS, id, "Artist");
                    return page(r, "event", events(r, e -> performers(e).contains(ARTISTS.get(id))), Songkick::event);
                case "metro_areas":
                    found(METROS, id, "Metro area");
                    return page(r, "event", events(r, e -> id(venue(e).get("metroArea")) == id), Songkick::event);
                default:
                    found(VENUES, id, "Venue");
                    return page(r, "event", events(r, e -> id(venue(e).get("id")) == id), Songkick::event);
            }
        }
        m = USER.matcher(path);
        if (m.matches()) {
            Map<String, Object> user = USERS.get(m.group(1));
            if (user == null) return error(404, "User not found: " + m.group(1));
            List<Map<String, Object>> artists = lookUp(user.get("trackedArtists"), ARTISTS);
            switch (m.group(2)) {
                case "artists/tracked":
                    return page(r, "artist", artists, Songkick::artist);
                case "metro_areas/tracked":
                    return page(r, "metroArea", lookUp(user.get("trackedMetroAreas"), METROS), Songkick::metro);
                default:
                    String reason = r.param("reason");
                    if ("attendance".equals(reason)) {
                        List<Map<String, Object>> going = lookUp(user.get("attendance"), EVENTS);
                        return page(r, "calendarEntry", events(r, going::contains),
                                e -> obj("reason", obj("attendance", "im_going"), "event", event(e)));
                    }
                    if (!"tracked_artist".equals(reason)) return error(400, "reason must be tracked_artist or attendance");
                    return page(r, "calendarEntry", events(r, e -> performers(e).stream().anyMatch(artists::contains)),
                            e -> obj("reason", obj("trackedArtist", tracked(e, artists)), "event", event(e)));
            }
        }
        return error(404, "Not found: " + path);
    }

    /** songkick.com: the public user pages. */
    static Resp userPage(Req r) {
        Matcher m = Pattern.compile("/users/([^/]+)/?").matcher(r.path);
        if (m.matches() && USERS.containsKey(m.group(1))) {
            String html = "<html><head><title>" + m.group(1) + "'s profile</title></head><body><h1>" + m.group(1)
                    + "</h1></body></html>";
            return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        }
        return new Resp(404, "text/html", "<html><body>Page not found</body></html>".getBytes(), null);
    }

    static Resp error(int code, String message) {
        return StandInServers.json(code, obj("resultsPage", obj("status", "error", "error", obj("message", message))));
    }

    private static String required(Req r, String name) {
        String value = r.param(name);
        if (value == null || value.isEmpty()) throw new Fail(error(400, name + " must be given"));
        return value;
    }

    private static void found(Map<Long, Map<String, Object>> table, long id, String what) {
        if (!table.containsKey(id)) throw new Fail(error(404, what + " not found: " + id));
    }

    /** One page of items: "page" from 1, "per_page" up to 50 (the data set's size otherwise). */
    static Resp page(Req r, String name, List<Map<String, Object>> all, Function<Map<String, Object>, Object> render) {
        // per_page defaults to the data set's perPage in this stub, while Songkick defaults to 50.
        int perPage = Math.min(50, r.number("per_page", sPerPage, error(400, "Invalid per_page")));
        int page = r.number("page", 1, error(400, "Invalid page"));
        if (perPage < 1 || page < 1) return error(400, "Invalid page");
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            items.add(render.apply(all.get(i)));
        }
        // Past the last page, Songkick answers with an empty results object.
        Object results = items.isEmpty() ? obj() : obj(name, items);
        return StandInServers.json(200, obj("resultsPage", obj("status", "ok", "results", results,
                "perPage", perPage, "page", page, "totalEntries", all.size())));
    }

    /** Names compared the way a search box would: case, accents and a leading "The" ignored. */
    static String norm(String s) {
        s = fold(s);
        return s.startsWith("the ") ? s.substring(4) : s;
    }

    /** Lower case without accents: "Björk" gives "bjork". */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    static String name(Map<String, Object> item) {
        return (String) item.get("displayName");
    }

    /** Artists whose name contains the query; an exact match comes first. */
    static List<Map<String, Object>> searchArtists(String query) {
        String q = norm(query);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : ARTISTS.values()) {
            if (norm(name(a)).contains(q)) found.add(a);
        }
        found.sort(Comparator.comparing(a -> !norm(name(a)).equals(q)));
        return found;
    }

    /** Metro areas by name, or for "geo:lat,lng" the nearest one and the others within 200 km. */
    private static List<Map<String, Object>> locations(Req r) {
        String location = r.param("location");
        List<Map<String, Object>> found = new ArrayList<>();
        if (location == null) {
            String q = norm(required(r, "query"));
            for (Map<String, Object> m : METROS.values()) {
                if (norm(name(m)).contains(q) || norm((String) m.get("city")).contains(q)) found.add(m);
            }
            return found;
        }
        Matcher geo = Pattern.compile("geo:(-?[\\d.]+),(-?[\\d.]+)").matcher(location);
        // Only the geo:lat,lng form is read here. The clientip value, which Songkick's location
        // search also accepts, gives a 400 in this stub.
        if (!geo.matches()) throw new Fail(error(400, "Invalid location: " + location));
        double lat = Double.parseDouble(geo.group(1)), lng = Double.parseDouble(geo.group(2));
        found.addAll(METROS.values());
        found.sort(Comparator.comparingDouble(m -> km(lat, lng, m)));
        Map<String, Object> nearest = found.get(0);
        found.removeIf(m -> m != nearest && km(lat, lng, m) > 200);
        return found;
    }

    private static double km(double lat, double lng, Map<String, Object> m) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians((Double) m.get("lat"));
        double dl = Math.toRadians((Double) m.get("lng") - lng);
        return 6371 * Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
    }

    static LocalDate date(Map<String, Object> event) {
        return LocalDate.now().plusDays(id(event.get("day")));
    }

    /** Upcoming events (or from min_date up to max_date) that match, by date. */
    private static List<Map<String, Object>> events(Req r, Predicate<Map<String, Object>> which) {
        LocalDate from = LocalDate.now(), to = null;
        try {
            if (r.param("min_date") != null && LocalDate.parse(r.param("min_date")).isAfter(from)) {
                from = LocalDate.parse(r.param("min_date"));
            }
            if (r.param("max_date") != null) to = LocalDate.parse(r.param("max_date"));
        } catch (DateTimeParseException e) {
            throw new Fail(error(400, "Invalid date, use yyyy-MM-dd"));
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : EVENTS.values()) {
            if (which.test(e) && !date(e).isBefore(from) && (to == null || !date(e).isAfter(to))) found.add(e);
        }
        found.sort(Comparator.comparing(Songkick::date));
        return found;
    }

    private static List<Map<String, Object>> lookUp(Object ids, Map<Long, Map<String, Object>> table) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object id : list(ids)) items.add(table.get(id(id)));
        return items;
    }

    static List<Map<String, Object>> performers(Map<String, Object> event) {
        return lookUp(event.get("performers"), ARTISTS);
    }

    private static Map<String, Object> venue(Map<String, Object> event) {
        return VENUES.get(id(event.get("venue")));
    }

    private static List<Object> tracked(Map<String, Object> event, List<Map<String, Object>> artists) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> a : performers(event)) {
            if (artists.contains(a)) items.add(artist(a));
        }
        return items;
    }

    /** The last day of the artist's upcoming events, or null. */
    static String onTourUntil(Map<String, Object> artist) {
        LocalDate last = null;
        for (Map<String, Object> e : EVENTS.values()) {
            LocalDate d = date(e);
            if (performers(e).contains(artist) && !d.isBefore(LocalDate.now()) && (last == null || d.isAfter(last))) {
                last = d;
            }
        }
        return last == null ? null : last.toString();
    }

    static Map<String, Object> artist(Map<String, Object> a) {
        return obj("id", id(a.get("id")), "displayName", name(a), "uri", "http://www.songkick.com/artists/" + id(a.get("id")),
                "identifier", new ArrayList<>(), "onTourUntil", onTourUntil(a));
    }

    static Map<String, Object> metro(Map<String, Object> m) {
        Map<String, Object> json = obj("id", id(m.get("id")), "displayName", name(m),
                "uri", "http://www.songkick.com/metro_areas/" + id(m.get("id")),
                "country", obj("displayName", m.get("country")), "lat", m.get("lat"), "lng", m.get("lng"));
        if (m.containsKey("state")) json.put("state", obj("displayName", m.get("state")));
        return json;
    }

    /** An event as Songkick gives it; an unknown venue has no id, uri or position. */
    static Map<String, Object> event(Map<String, Object> e) {
        long id = id(e.get("id"));
        LocalDate date = date(e);
        Map<String, Object> v = venue(e), metro = METROS.get(id(v.get("metroArea")));
        boolean unknown = Boolean.TRUE.equals(v.get("unknown"));
        List<Object> performance = new ArrayList<>();
        List<String> supports = new ArrayList<>();
        List<Map<String, Object>> artists = performers(e);
        for (int i = 0; i < artists.size(); i++) {
            performance.add(obj("id", id * 10 + i, "displayName", name(artists.get(i)), "billing", i == 0 ? "headline" : "support",
                    "billingIndex", i + 1, "artist", artist(artists.get(i))));
            if (i > 0) supports.add(name(artists.get(i)));
        }
        String displayName = e.containsKey("name") ? e.get("name") + " " + date.getYear()
                : name(artists.get(0)) + (supports.isEmpty() ? "" : " with " + String.join(", ", supports)) + " at "
                        + name(v) + " (" + date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)) + ")";
        Object time = e.get("time");
        // Songkick's start.datetime carries a UTC offset after the time. This stub joins the date
        // and time with no offset.
        return obj("id", id, "type", e.getOrDefault("type", "Concert"), "uri", "http://www.songkick.com/concerts/" + id,
                "displayName", displayName, "status", "ok",
                "start", obj("date", date.toString(), "time", time, "datetime", time == null ? null : date + "T" + time),
                "performance", performance,
                "location", obj("city", metro.get("city"), "lat", unknown ? metro.get("lat") : v.get("lat"),
                        "lng", unknown ? metro.get("lng") : v.get("lng")),
                "venue", obj("id", unknown ? null : id(v.get("id")), "displayName", name(v),
                        "uri", unknown ? null : "http://www.songkick.com/venues/" + id(v.get("id")),
                        "lat", unknown ? null : v.get("lat"), "lng", unknown ? null : v.get("lng"), "metroArea", metro(metro)));
    }
}
