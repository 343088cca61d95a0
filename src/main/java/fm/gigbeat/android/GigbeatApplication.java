/*
 * Application subclass that starts ACRA crash reporting when the process is created, before the
 * base class onCreate runs.
 */
package fm.gigbeat.android;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_BUGSENSE_API_KEY")
public class GigbeatApplication extends Application {

	@Override
	public void onCreate() {
		ACRA.init(this);
		super.onCreate();
	}
}
