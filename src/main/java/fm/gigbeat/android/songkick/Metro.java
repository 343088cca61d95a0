/*
 * Holds a metro area's display name, coordinates, id and country, and is passed between components
 * as a Parcelable. Two Metro objects count as equal when their metro ids match, whatever their
 * other fields hold; the selection flag lives only in memory.
 */
package fm.gigbeat.android.songkick;

import android.os.Parcel;
import android.os.Parcelable;

public class Metro implements Parcelable {

    private String mDisplayName;
    private String mLatitude;
    private String mLongitude;
    private String mMetroId;
    private String mCountry;
    private boolean mIsSelected = false;

    public Metro() {
    }

    /**
     * Reads the five strings in the same order writeToParcel writes them. Selection is not
     * parcelled, so it starts false.
     */
    private Metro(Parcel in) {
        mDisplayName = in.readString();
        mLatitude = in.readString();
        mLongitude = in.readString();
        mMetroId = in.readString();
        mCountry = in.readString();
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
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

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the metro ids, calling equals on the other object's id with this object's
        // id as the argument.
        Metro m = (Metro)obj;

        if (m.getMetroId().equals(mMetroId))
            return true;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDisplayName);
        out.writeString(mLatitude);
        out.writeString(mLongitude);
        out.writeString(mMetroId);
        out.writeString(mCountry);
    }

  /**
   * Creates a new instance of the Parcelable Metro class
   */
  public static final Creator<Metro> CREATOR = new Creator<Metro>() {
    @Override
    public Metro createFromParcel(Parcel parcel) {
      return new Metro(parcel);
    }

    @Override
    public Metro[] newArray(int i) {
      return new Metro[i];
    }
  };
}
