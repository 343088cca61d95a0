package fm.gigbeat.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks made before a remote call, so a screen can show its "no network" state
 * instead of waiting for a request to fail.
 */
public class NetworkUtils {

	/** True when the active network is connected, whatever its type. */
	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no active network, which counts as not connected. Reading it needs
		// the ACCESS_NETWORK_STATE permission.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the active network is a connected Wi-Fi one, for the "sync on Wi-Fi only" setting. */
	public static boolean isConnectedToWiFi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A connected mobile or any other non-Wi-Fi network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
