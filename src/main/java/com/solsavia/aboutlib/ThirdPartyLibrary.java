/*
 * Value object for a third-party library credit: author, name, project link and license link. It
 * implements Parcelable so it can travel in a Bundle or Intent. writeToParcel and readFromParcel
 * handle the four strings in the same order, and the no-argument constructor starts every field as
 * an empty string.
 */
package com.solsavia.aboutlib;

import android.os.Parcel;
import android.os.Parcelable;

public class ThirdPartyLibrary implements Parcelable {

    private static final String TAG = ThirdPartyLibrary.class.getSimpleName();

    private String mAuthor;
    private String mName;
    private String mLink;
    private String mLicenseLink;
    
    public ThirdPartyLibrary() {
        mAuthor  = "";
        mName = "";
        mLink = "";
        mLicenseLink = "";
    }

    /**
     * Rebuilds an instance by reading the four strings in the order writeToParcel wrote them.
     */
    public ThirdPartyLibrary(Parcel parcel) {
        readFromParcel(parcel);
    }
    
    public String getAuthor() {
        return mAuthor;
    }

    public String getName() {
        return mName;
    }
    
    public String getLink() {
        return mLink;
    }

    public String getLicenseLink() {
        return mLicenseLink;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public void setLicenseLink(String licenseLink) {
        mLicenseLink = licenseLink;
    }

    //Parcelable APIs
        @Override
        public int describeContents() {
            return 0;
        }

    	/**
    	 * The Android framework uses this creator to rebuild instances, or arrays of them, from a
    	 * Parcel.
    	 */
    	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    		public ThirdPartyLibrary createFromParcel(Parcel in) {
    			return new ThirdPartyLibrary(in);
    		}

    		public ThirdPartyLibrary[] newArray(int size) {
    			return new ThirdPartyLibrary[size];
    		}
    	};

        @Override
        public void writeToParcel(Parcel dest, int flags) {
			// The order here must match readFromParcel exactly, or fields will be read back into
			// the wrong members.
			dest.writeString(mAuthor);
			dest.writeString(mName);
			dest.writeString(mLink);
			dest.writeString(mLicenseLink);
        }


    	public void readFromParcel(Parcel in) {
			mAuthor = in.readString();
			mName = in.readString();
			mLink = in.readString();
			mLicenseLink = in.readString();
		}
}
