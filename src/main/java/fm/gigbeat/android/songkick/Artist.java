/*
 * Holds one artist's Songkick data for the UI and for the artists table, and can be built from a
 * cursor row, from a Parcel or through setters. The cursor constructor reads columns by the
 * ArtistQuery positions, and getContentValues writes the same fields back by column name. A
 * missing tour end is carried as 0 in both the parcel and the content values.
 */
package fm.gigbeat.android.songkick;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Artist implements Parcelable {

    private String mDisplayName;
    private String mId;
    private Date mTourUntil;
    private String mAvatarUrl;
    private int mBillingIndex = 0;
    private boolean mIsGigbeat = false;
    private String mPhotoOne;
    private String mPhotoTwo;
    private boolean mIsSelected = false;

    public Artist() {
    }

    /**
     * The cursor must be projected in ArtistQuery order. on_tour_until is always wrapped in a
     * Date, so a stored 0 gives an epoch Date rather than null, and the billing index and
     * selection keep their defaults.
     */
    public Artist(Cursor cur) {
        mDisplayName = cur.getString(ArtistQuery.NAME);
        mId = cur.getString(ArtistQuery.SONGKICK_ID);
        mTourUntil = new Date(cur.getLong(ArtistQuery.ON_TOUR_UNTIL));
        mAvatarUrl = cur.getString(ArtistQuery.THUMBNAIL);
        // Only the stored value 1 counts as true.
        if (cur.getInt(ArtistQuery.IS_GIGBEAT) == 1)
            mIsGigbeat = true;
        else
            mIsGigbeat = false;
        mPhotoOne = cur.getString(ArtistQuery.PHOTO_ONE);
        mPhotoTwo = cur.getString(ArtistQuery.PHOTO_TWO);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A tour time of 0 becomes
     * null, and the boolean is parsed back from its string form.
     */
    private Artist(Parcel in) {
        mDisplayName = in.readString();
        mId = in.readString();
        long tourDate = in.readLong();
        if (tourDate != 0)
            mTourUntil = new Date(tourDate);
        else
            mTourUntil = null;
        mAvatarUrl = in.readString();
        mBillingIndex = in.readInt();
        mIsGigbeat = Boolean.parseBoolean(in.readString());
        mPhotoOne = in.readString();
        mPhotoTwo = in.readString();
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String artist) {
        mDisplayName = artist;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Date getOnTourUntil() {
        return mTourUntil;
    }

    public void setOnTourUntil(Date tourEnd) {
        mTourUntil = tourEnd;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String url) {
        mAvatarUrl = url;
    }

    public int getBillingIndex() {
        return mBillingIndex;
    }

    public void setBillingIndex(int index) {
        mBillingIndex = index;
    }

    public void setIsGigbeat(boolean isGigbeat) {
        mIsGigbeat = isGigbeat;
    }

    public boolean isGigbeat() {
        return mIsGigbeat;
    }

    public void setPhotoOne(String url) {
        mPhotoOne = url;
    }

    public String getPhotoOne() {
        // A stored photo value of "0" reads as no photo, but getContentValues still writes the raw
        // value.
        return ((mPhotoOne != null && mPhotoOne.equals("0")) ? null : mPhotoOne);
    }

    public void setPhotoTwo(String url) {
        mPhotoTwo = url;
    }

    public String getPhotoTwo() {
        return ((mPhotoTwo != null && mPhotoTwo.equals("0")) ? null : mPhotoTwo);
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Maps fields to table columns by name. The billing index and selection are not stored, and a
     * null tour end is written as 0.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", mDisplayName);
        values.put("on_tour_until", (mTourUntil != null ? mTourUntil.getTime() : 0));
        values.put("songkick_id", mId);
        values.put("thumbnail", mAvatarUrl);
        values.put("is_gigbeat", (mIsGigbeat ? 1 : 0));
        values.put("photo_one", mPhotoOne);
        values.put("photo_two", mPhotoTwo);

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDisplayName);
        out.writeString(mId);
        if (mTourUntil != null)
            out.writeLong(mTourUntil.getTime());
        else
            out.writeLong(0);
        out.writeString(mAvatarUrl);
        out.writeInt(mBillingIndex);
        out.writeString(Boolean.toString(mIsGigbeat));
        out.writeString(mPhotoOne);
        out.writeString(mPhotoTwo);
    }

    /**
     * Creates a new instance of the Parcelable Artist class
     */
    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel parcel) {
            return new Artist(parcel);
        }

        @Override
        public Artist[] newArray(int i) {
            return new Artist[i];
        }
    };

    /**
     * Column positions for the artist query, so the projection must keep this order. The Cursor
     * constructor reads only NAME, ON_TOUR_UNTIL, SONGKICK_ID, THUMBNAIL, IS_GIGBEAT and the two
     * photo columns.
     */
    interface ArtistQuery {
        int ID = 0;
        int NAME = 1;
        int ON_TOUR_UNTIL = 2;
        int SONGKICK_ID = 3;
        int THUMBNAIL = 4;
        int SYNC_ACCOUNT = 5;
        int IN_METRO_AREA = 6;
        int IS_RECOMMENDATION = 7;
        int SHOULD_BACKUP = 8;
        int IS_GIGBEAT = 9;
        int PHOTO_ONE = 10;
        int PHOTO_TWO = 11;
    }

}
