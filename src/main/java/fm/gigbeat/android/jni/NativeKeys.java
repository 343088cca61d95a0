/*
 * Declares static native getters, each returning a key or secret string for an outside service,
 * implemented in a native library loaded once when the class initializes.
 */
package fm.gigbeat.android.jni;

/** Java wrapper for the shared library containing native api keys for Gigbeat. */
public class NativeKeys {
    static {
        // This runs before the first native call; if the library cannot be loaded, the error
        // surfaces on first use of the class and every getter is unusable.
        System.loadLibrary("gigbeat");
    }
    
    public static native String getGoogleClientId();
    
    public static native String getGoogleApiKey();
    
    public static native String getSongkickKey();
    
    public static native String getFoursquareSecret();
    
    public static native String getFoursquareKey();
    
    public static native String getSoundcloudKey();
    
    public static native String getRdioSecret();
    
    public static native String getRdioKey();
    
    public static native String getLastfmSecret();
    
    public static native String getLastfmKey();
    
    public static native String getTwitterKey();
    
    public static native String getTwitterSecret();
    
    public static native String getAnalyticsKey();
}
