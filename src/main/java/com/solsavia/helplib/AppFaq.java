/*
 * Holds one FAQ question and its answer as two strings, and implements Parcelable so lists of them
 * can be stored in a Bundle and rebuilt from it.
 */
package com.solsavia.helplib;

import android.os.Parcel;
import android.os.Parcelable;

public class AppFaq implements Parcelable {
	private static final String TAG = AppFaq.class.getSimpleName();
	
	private String mQuestion;
	private String mAnswer;
	
	/**
	 * Rebuilds each instance through the Parcel constructor, which hands off to readFromParcel.
	 */
	public static final Creator<AppFaq> CREATOR = new Creator<AppFaq>() {

		@Override
		public AppFaq createFromParcel(Parcel in) {
			return new AppFaq(in);
		}

		@Override
		public AppFaq[] newArray(int size) {
			return new AppFaq[size];
		}

	};

	public AppFaq(){
		mQuestion = "";
		mAnswer = "";
	}
	public AppFaq(Parcel in){
		readFromParcel(in);
	}
	
	public AppFaq(String question, String answer){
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mQuestion);
		dest.writeString(mAnswer);
	}

	/**
	 * Reads the two strings in the order writeToParcel wrote them, question first and then answer;
	 * changing the order in only one of the two methods would swap the fields.
	 */
	public void readFromParcel(Parcel in) {
		mQuestion = in.readString();
		mAnswer = in.readString();

	}
}
