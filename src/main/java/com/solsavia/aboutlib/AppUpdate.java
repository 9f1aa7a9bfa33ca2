/*
 * Holds one release entry from a changelog (date, version name, version code, summary, link and a
 * list of feature lines) and carries it between components as a Parcelable. getAllAppUpdates
 * downloads an XML file from the server data path and runs it through ChangelogParser, which fills
 * a list that the two methods share. It returns that list, or null when setup, download or parsing
 * throws, or when no release was found. isCurrentVersion compares this entry's version name
 * against the installed package's version name, part by part.
 */
package com.solsavia.aboutlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AppUpdate implements Parcelable  {

    private static final String TAG = AppUpdate.class.getSimpleName();

	private String mDate = "";
    private String mVersion = "";
    private String mVersionCode = "";
    private String mSummary = "";
    private String mLink = "";
    /**
     * Created only by the no-argument constructor; the Parcel constructor replaces it with the
     * list read back from the parcel.
     */
    private ArrayList<String> mFeatures;

    
    public AppUpdate() {
        mDate = "";
        mVersion  = "";
        mVersionCode = "";
        mSummary = "";
        mLink = "";
        mFeatures = new ArrayList<String>();
    }

    /**
     * Fields come back in the same order writeToParcel wrote them.
     */
    public AppUpdate(Parcel parcel) {
        readFromParcel(parcel);
    }

    public void addFeature(String feature) {
        mFeatures.add(feature);
    }

    public String getDate() {
        return mDate;
    }


    public String getVersion() {
        return mVersion;
    }
    
    public String getVersionCode() {
        return mVersionCode;
    }

    public String getSummary() {
        return mSummary;
    }

    /**
     * Returns the live list, so changes made by a caller change this entry.
     */
    public ArrayList<String> getFeatures() {
        return mFeatures;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setVersionCode(String versionCode) {
        mVersionCode = versionCode;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getLink() {
        return mLink;
    }

    /**
     * Blocks the calling thread for the whole download and parse. Null means failure or an empty
     * changelog, so callers must check for null instead of an empty list.
     */
    public static ArrayList<AppUpdate> getAllAppUpdates(Context context) {
    	
        String url = AboutFragmentActivity.SERVER_DATA_PATH + "/data/current_version.xml";
            
        ArrayList<AppUpdate> items = new ArrayList<AppUpdate>();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // ChangelogParser matches on localName, which a parser fills in only when namespace aware.
        spf.setNamespaceAware(true);
        XMLReader xr;
        URL sourceUrl;
        DefaultHandler myXMLHandler;

        try {
            SAXParser sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            sourceUrl = new URL(url);
            // The handler gets the same items list and appends to it during parse, so results are
            // read from items once parse returns.
            myXMLHandler = new ChangelogParser(context, items);
        }
        catch (Exception e) {
            if(AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "", e);
            }
            return null;
        }
        
        // The try-with-resources block closes the stream even when parse throws part-way through.
        try (InputStream in = sourceUrl.openStream()) {
            xr.setContentHandler(myXMLHandler);
            xr.parse(new InputSource(in));
        }
        catch (Exception e) {
            if(AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "", e);
            }
            return null;
        }

        // An empty result becomes null, so callers treat "no releases" like a failed fetch.
        if (items.size() < 1) {
            items = null;
        }

        return items;
    }


    //Parcelable APIs
        @Override
        public int describeContents() {
            return 0;
        }

    	public static final Parcelable.Creator<AppUpdate> CREATOR = new Parcelable.Creator<AppUpdate>() {
    		public AppUpdate createFromParcel(Parcel in) {
    			return new AppUpdate(in);
    		}

    		public AppUpdate[] newArray(int size) {
    			return new AppUpdate[size];
    		}
    	};

        @Override
        public void writeToParcel(Parcel dest, int flags) {
			// The write order must match readFromParcel field for field; adding a field means
			// changing both methods.
			dest.writeString(mDate);
			dest.writeString(mVersion);
			dest.writeString(mVersionCode);
			dest.writeString(mSummary);
			dest.writeString(mLink);
        	dest.writeStringList(mFeatures);
        }


    	public void readFromParcel(Parcel in) {
			mDate = in.readString();
			mVersion = in.readString();
			mVersionCode = in.readString();
			mSummary = in.readString();
			mLink = in.readString();
			mFeatures = in.createStringArrayList();
		}

	    /**
	     * Returns true when the installed version is equal to or newer than this entry. It expects
	     * three dot-separated integers, such as "1.4.2". Any exception returns false: a missing
	     * dot, a non-number, a null version or a package lookup failure. For example, server
	     * "1.4.2" against installed "1.3.9" gives 1 == 1, then 4 > 3, so the result is false.
	     */
	    public boolean isCurrentVersion(Context context) {
            PackageInfo pInfo = null;
            PackageManager pm = context.getPackageManager();

            try {
                pInfo = pm.getPackageInfo(context.getPackageName(), 0);
                String packageVersion = pInfo.versionName;
                if (!getVersion().equals(packageVersion)) {
                	String serverVersion = getVersion();
                	// Passes 0 and 1 compare the part before the first dot and then cut it off.
                	// Pass 2 compares what remains.
                	for(int i = 0; i < 3; i += 1) {
                		if (i < 2) {
                			int serverNumber = Integer.parseInt(serverVersion.substring(0, serverVersion.indexOf(".")));
                			int packageNumber = Integer.parseInt(packageVersion.substring(0, packageVersion.indexOf(".")));
                			if (serverNumber != packageNumber) {
                				// The first part that differs decides the result: the entry is
                				// current only if the installed part is larger.
                				return serverNumber < packageNumber;
                			}
                			serverVersion = serverVersion.substring(serverVersion.indexOf(".") + 1);
                			packageVersion = packageVersion.substring(packageVersion.indexOf(".") + 1);
                		}
                		else {
                			int serverNumber = Integer.parseInt(serverVersion);
                			int packageNumber = Integer.parseInt(packageVersion);
                			// Equal last parts count as current. For example, server "1.2.10"
                			// against installed "1.2.9" gives 10 <= 9, which is false.
                			return serverNumber <= packageNumber;
                		}
                	}
                }
                return true;
            }
            catch (Exception e) {
                if(AboutFragmentActivity.DEBUG_LOGGING) {
                    Log.e(TAG, "", e);
                }
            }

            return false;
	    }
}
