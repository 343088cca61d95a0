/*
 * Part of the stand-in for the remote servers the app calls (see StandInServers): the OAuth 1.0a
 * sites of Rdio (api.rdio.com/oauth/*, www.rdio.com/oauth/authorize, and the API at
 * api.rdio.com/1/) and Twitter (api.twitter.com/oauth/*). Request tokens and verifiers are made
 * here; the access tokens and the Rdio collection come from stubs/server/data/oauth.json. Every
 * request is checked for the consumer key, the token and its HMAC-SHA1 signature; the authorize
 * page answers at once with the redirect to the callback that a person's sign-in would give.
 */
package stubs.server;

import static stubs.server.Json.list;
import static stubs.server.Json.map;
import static stubs.server.Json.obj;
import static stubs.server.StandInServers.key;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StandInServers.Req;
import stubs.server.StandInServers.Resp;

final class OAuth {

    private static Map<String, Object> sData;
    /** Request tokens not yet exchanged: token to {secret, callback, service, verifier}. */
    private static final Map<String, String[]> REQUEST_TOKENS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private OAuth() {
    }

    static void load(Map<String, Object> data) {
        sData = data;
    }

    static Resp serve(Req r, String service) {
        Map<String, Object> account = map(sData.get(service));
        if (r.path.equals("/oauth/authorize")) {
            String token = String.valueOf(r.param("oauth_token"));
            String[] request = REQUEST_TOKENS.get(token);
            if (request == null || !request[2].equals(service)) {
                return new Resp(401, "text/html", "<html><body>Invalid or expired request token</body></html>".getBytes(), null);
            }
            request[3] = random();
            return StandInServers.redirect(request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token="
                    + token + "&oauth_verifier=" + request[3]);
        }
        Map<String, String> oauth = header(r);
        String token = oauth.get("oauth_token");
        if (!key(service).equals(oauth.get("oauth_consumer_key"))) return refused("Invalid consumer key");
        switch (r.path) {
            case "/oauth/request_token": {
                if (token != null || oauth.get("oauth_callback") == null) return refused("oauth_callback is required");
                if (!signed(r, oauth, service, "")) return refused("Invalid signature");
                String requestToken = random(), secret = random();
                REQUEST_TOKENS.put(requestToken, new String[] { secret, oauth.get("oauth_callback"), service, null });
                return form("oauth_token=" + requestToken + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            }
            case "/oauth/access_token": {
                String[] request = token == null ? null : REQUEST_TOKENS.get(token);
                if (request == null || !request[2].equals(service) || request[3] == null
                        || !request[3].equals(oauth.get("oauth_verifier"))) {
                    return refused("Invalid request token or verifier");
                }
                if (!signed(r, oauth, service, request[0])) return refused("Invalid signature");
                REQUEST_TOKENS.remove(token);
                String body = "oauth_token=" + enc((String) account.get("accessToken")) + "&oauth_token_secret="
                        + enc((String) account.get("tokenSecret"));
                if (account.containsKey("screenName")) {
                    body += "&user_id=" + account.get("userId") + "&screen_name=" + account.get("screenName");
                }
                return form(body);
            }
            case "/1/":
            case "/1":
                if (!service.equals("rdio")) break;
                if (!account.get("accessToken").equals(token) || !signed(r, oauth, service, (String) account.get("tokenSecret"))) {
                    return refused("Invalid access token or signature");
                }
                if (!"getArtistsInCollection".equals(r.param("method"))) {
                    return StandInServers.json(200, obj("status", "error", "message", "Unknown method: " + r.param("method")));
                }
                List<Object> result = new ArrayList<>();
                for (Object a : list(account.get("collection"))) {
                    String name = (String) map(a).get("name");
                    result.add(obj("name", name, "artistKey", map(a).get("artistKey"), "key", map(a).get("artistKey"),
                            "type", "rl", "url", "/artist/" + Services.slug(name) + "/"));
                }
                return StandInServers.json(200, obj("status", "ok", "result", result));
            default:
        }
        return StandInServers.text(404, "Not Found");
    }

    private static Resp refused(String why) {
        return StandInServers.text(401, why);
    }

    private static Resp form(String body) {
        return new Resp(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String random() {
        return new java.math.BigInteger(120, RANDOM).toString(36);
    }

    /** The oauth_* parameters of the Authorization header, decoded. */
    private static Map<String, String> header(Req r) {
        Map<String, String> oauth = new LinkedHashMap<>();
        String header = r.headers.getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                if (!m.group(1).equals("realm")) oauth.put(m.group(1), StandInServers.decode(m.group(2)));
            }
        }
        return oauth;
    }

    /** RFC 5849 HMAC-SHA1 over the method, the URL and the query, form and oauth parameters. */
    private static boolean signed(Req r, Map<String, String> oauth, String service, String tokenSecret) {
        // oauth_timestamp and oauth_nonce are used only in the signature base string and are never
        // checked on their own, whereas RFC 5849 lets a server refuse stale timestamps and
        // repeated nonces.
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || oauth.get("oauth_signature") == null) return false;
        List<String[]> params = new ArrayList<>();
        for (String[] p : r.params) params.add(new String[] { enc(p[0]), enc(p[1]) });
        oauth.forEach((name, value) -> {
            if (!name.equals("oauth_signature")) params.add(new String[] { enc(name), enc(value) });
        });
        params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : params) normalized.append(normalized.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        String base = r.method + "&" + enc((r.https ? "https://" : "http://") + r.host + r.path) + "&" + enc(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String signingKey = enc(key(service + ".secret")) + "&" + enc(tokenSecret);
            mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
