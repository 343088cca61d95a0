/*
 * Saves the chosen notification sound as a string under this preference's key in its shared
 * preferences, and parses it back into a Uri when the picker reopens.
 */
package fm.gigbeat.android.preference;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class NotificationRingtonePreference extends RingtonePreference
{
    public NotificationRingtonePreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    @Override
    protected Uri onRestoreRingtone() 
    {
        // An unset key gives an empty string, so Uri.parse returns an empty Uri rather than null.
        String ringtone = getSharedPreferences().getString(getKey(), "");
        return Uri.parse(ringtone);
    }
    
    @Override
    protected void onSaveRingtone(Uri ringtone)
    {
        if (ringtone != null)
        {
            getEditor().putString(getKey(), ringtone.toString()).commit();
        }
        else
        {
            // A null Uri stands for the silent choice, so the literal "silent" is saved, and on
            // restore it is parsed like any other value.
            getEditor().putString(getKey(), "silent").commit();
        }
    }
}
