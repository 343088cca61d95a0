/*
 * Stand-in for the parts of a phone that Robolectric does not have: the music library that the
 * media provider serves (MediaStore.Audio.Artists rows, read from stubs/device/music-library.txt)
 * and a last known location (London, unless -Dgigbeat.location=lat,lng says otherwise).
 * The tests and the launcher call install() once the application exists.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Device {

    private Device() {
    }

    public static void install() {
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);

        String[] latLng = System.getProperty("gigbeat.location", "51.5074,-0.1278").split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLng[0].trim()));
        location.setLongitude(Double.parseDouble(latLng[1].trim()));
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** The media provider's artists table, one row per line of the data file. */
    public static class MusicLibrary extends ContentProvider {

        private static final String[] COLUMNS = {
                MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.ARTIST_KEY, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and sort order are all ignored, so each query
            // returns all five columns and every line of the data file in file order; the platform
            // media provider applies them.
            if (!uri.getPath().endsWith("/audio/artists")) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            try {
                long id = 1;
                for (String line : Files.readAllLines(Paths.get("stubs/device/music-library.txt"), StandardCharsets.UTF_8)) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] f = line.split("\\|");
                    cursor.addRow(new Object[] { id++, f[0], MediaStore.Audio.keyFor(f[0]),
                            Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
                }
            } catch (IOException e) {
                throw new IllegalStateException("No music library data", e);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return MediaStore.Audio.Artists.CONTENT_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("The music library is read-only");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException("The music library is read-only");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException("The music library is read-only");
        }
    }
}
