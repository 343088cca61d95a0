/*
 * Holds one event with its display name, id, URI, type, date, venue and performers, and carries it
 * through a Parcel. writeToParcel and the private Parcel constructor must handle the fields in the
 * same order, since the parcel holds no field names; CREATOR is how Android rebuilds an Event from
 * one.
 */
package fm.gigbeat.android.songkick;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Event implements Parcelable {

    private String mDisplayName;
    private String mId;
    private String mUri;
    private int mType;
    private Date mDate;
    private Venue mVenue;
    private Artist[] mPerformers;

    public Event() {
    }

    private Event(Parcel in) {
        mDisplayName = in.readString();
        mId = in.readString();
        mUri = in.readString();
        mType = in.readInt();
        // A stored 0 stands for no date, so a Date at exactly epoch millisecond 0 also comes back
        // as null.
        long date = in.readLong();
        if (date != 0)
            mDate = new Date(date);
        else
            mDate = null;
        mVenue = in.readParcelable(Venue.class.getClassLoader());
        // readParcelableArray gives a Parcelable[], which cannot be cast to Artist[] as a whole,
        // so the elements are copied one by one; a null array leaves mPerformers null.
        Parcelable[] performers = in.readParcelableArray(Artist.class.getClassLoader());
        if (performers != null) {
            mPerformers = new Artist[performers.length];
            for (int i = 0; i < performers.length; i++)
                mPerformers[i] = (Artist)performers[i];
        }
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Venue getVenue() {
        return mVenue;
    }

    public void setVenue(Venue venue) {
        mVenue = venue;
    }

    public Artist[] getPerformers() {
        return mPerformers;
    }

    public void setPerformers(Artist[] performers) {
        mPerformers = performers;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Event))
            return false;
        Event e = (Event)obj;

        // Identity is the id alone: two events with the same id are equal whatever their other
        // fields hold, and two with null ids are equal too.
        if (mId == null)
            return e.getId() == null;
        return mId.equals(e.getId());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id, and 0 for a null id.
        return (mId == null ? 0 : mId.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDisplayName);
        out.writeString(mId);
        out.writeString(mUri);
        out.writeInt(mType);
        if (mDate != null)
            out.writeLong(mDate.getTime());
        else
            out.writeLong(0);
        // The venue and performers are written with their class names, which the constructor
        // resolves through the class loaders it passes.
        out.writeParcelable(mVenue, flags);
        out.writeParcelableArray(mPerformers, flags);
    }

    /**
     * Creates a new instance of the Parcelable Event class
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel parcel) {
            return new Event(parcel);
        }

        @Override
        public Event[] newArray(int i) {
            return new Event[i];
        }
    };
}
