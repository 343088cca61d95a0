package fm.gigbeat.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Platform and screen checks, and the MD5 hex digest that the Last.fm signatures are built from.
 */
public class UIUtils {

	/** Honeycomb (API 11) brought the native action bar and fragments. */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Ice Cream Sandwich (API 14) brought Android Beam. */
	public static boolean isIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** Large and extra-large screens get the multi-pane activities. */
	public static boolean isTablet(Context context) {
		// screenLayout packs several fields. The mask keeps the size bits, whose values rise from
		// small through normal and large to xlarge, so xlarge passes too.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The MD5 of the UTF-8 bytes as 32 lower-case hex digits, leading zeros kept, the form Last.fm
	 * expects for authToken and api_sig.
	 */
	public static String md5(String s) {
		try {
			// A null s throws NullPointerException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, e.g. -1 into 255, written "ff". %02x
				// pads 10 to "0a", so the result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform has UTF-8.
			throw new IllegalStateException(e);
		}
	}
}
