/*
 * A translator entry with a name, language and link that can travel in a Parcel. All three fields
 * start as empty strings; AboutThirdPartyFragment hides the link icon when the link is empty.
 */
package com.solsavia.aboutlib;

import android.os.Parcel;
import android.os.Parcelable;

public class AppTranslator implements Parcelable {

    private String mName = "";
    private String mLanguage = "";
    private String mLink = "";

    private static final String TAG = AppTranslator.class.getSimpleName();

    public AppTranslator() {
    }

    /**
     * Used by CREATOR to rebuild an instance from a Parcel.
     */
    public AppTranslator(Parcel in) {
        readFromParcel(in);
    }

    public AppTranslator(String name, String language, String link) {
        mName = name;
        mLanguage = language;
        mLink = link;
    }

    public String getName() {
        return mName;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match readFromParcel: name, language, link.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mLanguage);
        dest.writeString(mLink);
    }

    public static final Parcelable.Creator<AppTranslator> CREATOR = new Parcelable.Creator<AppTranslator>() {
        public AppTranslator createFromParcel(Parcel in) {
            return new AppTranslator(in);
        }

        public AppTranslator[] newArray(int size) {
            return new AppTranslator[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote; a null that was written comes back as null, not as
     * an empty string.
     */
    public void readFromParcel(Parcel in) {
        mName = in.readString();
        mLanguage = in.readString();
        mLink = in.readString();
    }
}
