/*
 * Holds the shared-preference key strings the settings screens and services use to read and write
 * values. The keys cover app version, metro area, notification switches, vibrate and ringtone
 * choices, account and settings entries, and artist scanning. Saved values are found only through
 * these exact strings.
 */
package fm.gigbeat.android.preference;

public interface PreferenceKeys
{   
   public static final String KEY_APP_VERSION = "preference_app_version";
   
   public static final String KEY_METRO_AREA  = "preference_metro_area";
   
   /**
    * Each notification setting has one key for new events and one for upcoming events, and the
    * vibrate and ringtone pairs below follow the same split.
    */
   public static final String KEY_NEW_EVENT_NOTIFICATIONS = "preference_new_event_notifications";
   public static final String KEY_UPCOMING_NOTIFICATIONS  = "preference_upcoming_notifications";
   
   public static final String KEY_NEW_EVENT_VIBRATE  = "preference_new_event_vibrate";
   public static final String KEY_UPCOMING_VIBRATE   = "preference_upcoming_vibrate";
   
   public static final String KEY_NEW_EVENT_RINGTONE = "preference_new_event_notification_ringtone";
   public static final String KEY_UPCOMING_RINGTONE  = "preference_upcoming_notification_ringtone";
   
   public static final String KEY_LASTFM_ACCOUNT       = "preference_lastfm_account";
   public static final String KEY_LASTFM_SETTINGS      = "preference_lastfm_settings";
   public static final String KEY_SONGKICK_ACCOUNT     = "preference_songkick_account";
   /**
    * This key uses a shorter prefix than the Songkick account key, and renaming any key here
    * leaves values saved under the old string unread.
    */
   public static final String KEY_SONGKICK_SETTINGS    = "preference_sk_settings";
   
   public static final String KEY_SCAN_ARTISTS  = "preference_scan_artists";
}
