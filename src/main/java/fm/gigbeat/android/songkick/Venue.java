/*
 * Holds one venue's id, name, city, country, coordinates and metro id, all as strings, and carries
 * it through a Parcel, as Event does when it writes its venue. The Parcel constructor and
 * writeToParcel walk the seven fields in the same order; changing one without the other shifts
 * every later field.
 */
package fm.gigbeat.android.songkick;

import android.os.Parcel;
import android.os.Parcelable;

public class Venue implements Parcelable {

    private String mVenueId;
    private String mDisplayName;
    private String mCity;
    private String mCountry;
    /**
     * The coordinates stay the text they were set with; nothing here parses them.
     */
    private String mLatitude;
    private String mLongitude;
    private String mMetroId;

    public Venue() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; a null string written
     * comes back null.
     */
    private Venue(Parcel in) {
        mVenueId = in.readString();
        mDisplayName = in.readString();
        mCity = in.readString();
        mCountry = in.readString();
        mLatitude = in.readString();
        mLongitude = in.readString();
        mMetroId = in.readString();
    }

    public String getVenueId() {
        return mVenueId;
    }

    public void setVenueId(String id) {
        mVenueId = id;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String lat) {
        mLatitude = lat;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String lng) {
        mLongitude = lng;
    }

    public String getMetroId() {
        return mMetroId;
    }

    public void setMetroId(String id) {
        mMetroId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mVenueId);
        out.writeString(mDisplayName);
        out.writeString(mCity);
        out.writeString(mCountry);
        out.writeString(mLatitude);
        out.writeString(mLongitude);
        out.writeString(mMetroId);
    }

    /**
     * Creates a new instance of the Parcelable Venue class
     */
    public static final Creator<Venue> CREATOR = new Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel parcel) {
            return new Venue(parcel);
        }

        @Override
        public Venue[] newArray(int i) {
            return new Venue[i];
        }
    };
}
