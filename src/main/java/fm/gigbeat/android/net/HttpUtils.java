/*
 * Sends HTTP requests built from a Bundle of params and returns each answer's body as text, either
 * through HttpURLConnection or, for OAuth calls, through Apache HttpClient with the request signed
 * first. Both openUrl variants build the GET query from the Bundle with encodeParams, and the
 * unsigned one and saveFile read the body through read. decodeParams turns a query string back
 * into a Bundle. No state is kept between calls.
 */
package fm.gigbeat.android.net;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls. method 1 is a GET with the params in the query string, 2 a POST with them
 * form-encoded. A non-2xx answer throws HttpResponseException; an I/O failure is logged and
 * gives null.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	public static final int POST = 2;

	public static String openUrl(String url, int method, Bundle params) throws HttpResponseException {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			// Any method other than POST puts the params in the URL, joined with '&' when the URL
			// already has a query: '/events?page=1' with 'a=b' becomes '/events?page=1&a=b'.
			if (method != POST && query.length() > 0) {
				url = url + (url.contains("?") ? "&" : "?") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (method == POST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// Reading the status code is what sends the request and waits for the answer, so the
			// POST body above has to be written and closed before it.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new HttpResponseException(code, conn.getResponseMessage());
			}
			return new String(read(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "Request to " + url + " failed", e);
			return null;
		} finally {
			// Runs on every exit, the thrown exception and the null return included, so the
			// connection is always released.
			if (conn != null) conn.disconnect();
		}
	}

	/** The same call through Apache HttpClient, signed by the OAuth consumer before it is sent. */
	public static String openUrl(String url, int method, Bundle params, OAuthConsumer consumer)
			throws HttpResponseException {
		try {
			HttpUriRequest request;
			if (method == POST) {
				HttpPost post = new HttpPost(url);
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (String key : params.keySet()) {
					pairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
				}
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				request = post;
			} else {
				String query = encodeParams(params);
				request = new HttpGet(query.length() > 0 ? url + "?" + query : url);
			}
			// Signing comes after the URL and the form body are fixed, so the consumer signs the
			// request as it will be sent.
			consumer.sign(request);
			HttpResponse response = new DefaultHttpClient().execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code < 200 || code >= 300) {
				throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (HttpResponseException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Signed request to " + url + " failed", e);
			return null;
		}
	}

	/** Reads "a=b&c=d" into a Bundle, URL-decoding names and values. */
	public static Bundle decodeParams(String query) {
		Bundle params = new Bundle();
		if (query == null) return params;
		// Splits on every '&' and on only the first '=' of a pair: 'a=b=c&&d' gives a='b=c' and
		// d='', with the empty piece skipped; a repeated name keeps its last value.
		for (String pair : query.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.putString(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Could not decode " + pair, e);
			}
		}
		return params;
	}

	/** Downloads url into the file at path; true when the whole body was written. */
	public static boolean saveFile(String url, String path) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any 2xx passes, as 204 / 100 is 2; a 304 or 404 gives false without touching the
			// file.
			if (conn.getResponseCode() / 100 != 2) {
				return false;
			}
			// The whole body is held in memory before the file is opened, so a failed download
			// creates no file.
			byte[] body = read(conn.getInputStream());
			FileOutputStream out = new FileOutputStream(path);
			out.write(body);
			out.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not save " + url, e);
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Joins key=value pairs with '&', both URL-encoded as UTF-8, in the Bundle's key order; values
	 * go through String.valueOf, so a space becomes '+' and a null value becomes 'null'.
	 */
	private static String encodeParams(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null) return "";
		for (String key : params.keySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Copies the stream in 8 KB chunks until end of stream, then closes it and returns every byte
	 * read.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
