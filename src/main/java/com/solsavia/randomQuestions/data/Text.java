/*
 * Holds one question text with its index, timestamp, favorite flag, a sort-mode selector and a
 * selection flag. It can be sent through a Parcel and is ordered by compareTo according to its own
 * sortMethod. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: text, index, time, sortMethod, then one boolean array.
 */
package com.solsavia.randomQuestions.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Text implements Comparable<Text>, Parcelable {

    private final String TAG = Text.class.getSimpleName();

    public String text;
    public int index;
    public boolean inFavs;
    public long time;
    /**
     * Picks the ordering compareTo uses. DatabaseHandler neither stores nor reads it, so objects
     * loaded from the database keep the constructor's -1.
     */
    public int sortMethod;
    public boolean checked;

    public Text() {
        text = "";
        index = -1;
        time = -1;
        sortMethod = -1;
        inFavs = false;
        checked = false;
    }

    /**
     * The reads must follow the write order in writeToParcel exactly. Swapping two of them would
     * fill fields with the wrong values.
     */
    public Text(Parcel source) {
        this.text = source.readString();
        this.index = source.readInt();
        this.time = source.readLong();
        this.sortMethod = source.readInt();
        // Both flags travel in one two-element array, with inFavs at index 0 and checked at index
        // 1.
        boolean[] b = new boolean[2];
        source.readBooleanArray(b);
        this.inFavs = b[0];
        this.checked = b[1];
    }

    @Override
    public int describeContents() {
        // No file descriptor is written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeInt(this.index);
        dest.writeLong(this.time);
        dest.writeInt(this.sortMethod);
        dest.writeBooleanArray(new boolean[]{this.inFavs, this.checked});
    }

    public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>() {
        @Override
        public Text createFromParcel(Parcel source) {
            return new Text(source);
        }

        @Override
        public Text[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public int compareTo(Text another) {
        int result;
        // Only the receiver's sortMethod counts. With sortMethod 3 and times 100 against 200,
        // Long.compare gives -1, and negating it gives 1, so newer items come first.
        switch (sortMethod) {
            case 0:
                result =  text.compareTo(another.text);
                break;
            case 1:
                result = text.compareTo(another.text) * -1;
                break;
            case 2:
                result = Long.compare(time, another.time);
                break;
            case 3:
                result = Long.compare(time, another.time) * -1;
                break;
            case 4:
                result = Integer.compare(index, another.index);
                break;
            case 5:
                result = Integer.compare(index, another.index) * -1;
                break;
            default:
                // Any other value, including the constructor's -1, sorts by index ascending, the
                // same as case 4.
                result = Integer.compare(index, another.index);
                break;

        }

        return result;
    }
}
