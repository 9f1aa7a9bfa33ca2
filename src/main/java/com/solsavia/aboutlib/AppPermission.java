package com.solsavia.aboutlib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A permission the app asks for and what it is used for, Parcelable so permission lists can be
 * stored in bundles.
 */
public class AppPermission implements Parcelable {

    /**
     * Names start empty rather than null, but a parser or a parcel can still set null.
     */
    private String mName = "";
    private String mDescription = "";

    private static final String TAG = AppPermission.class.getSimpleName();

    public AppPermission() {
    }

    public AppPermission(Parcel in) {
        readFromParcel(in);
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    /**
     * The write order, name then description, must match readFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDescription);
    }

    /**
     * Parcelable requires this public static field to be named CREATOR.
     */
    public static final Parcelable.Creator<AppPermission> CREATOR = new Parcelable.Creator<AppPermission>() {
        public AppPermission createFromParcel(Parcel in) {
            return new AppPermission(in);
        }

        public AppPermission[] newArray(int size) {
            return new AppPermission[size];
        }
    };

    public void readFromParcel(Parcel in) {
        mName = in.readString();
        mDescription = in.readString();
    }
}
