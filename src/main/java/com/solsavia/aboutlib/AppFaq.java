/*
 * A question-and-answer pair that can travel in a Parcel, for example inside a saved-state Bundle.
 * Both fields start as empty strings and are written and read in the same order.
 */
package com.solsavia.aboutlib;

import android.os.Parcel;
import android.os.Parcelable;

public class AppFaq implements Parcelable {

    private String mQuestion = "";
    private String mAnswer = "";

    private static final String TAG = AppFaq.class.getSimpleName();

    public AppFaq() {
    }

    /**
     * Used by CREATOR to rebuild an instance from a Parcel.
     */
    public AppFaq(Parcel in) {
        readFromParcel(in);
    }

    public AppFaq(String question, String answer) {
        mQuestion = question;
        mAnswer = answer;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match readFromParcel: question first, then answer.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mQuestion);
        dest.writeString(mAnswer);
    }

    public static final Parcelable.Creator<AppFaq> CREATOR = new Parcelable.Creator<AppFaq>() {
        public AppFaq createFromParcel(Parcel in) {
            return new AppFaq(in);
        }

        public AppFaq[] newArray(int size) {
            return new AppFaq[size];
        }
    };

    public void readFromParcel(Parcel in) {
        mQuestion = in.readString();
        mAnswer = in.readString();
    }
}
