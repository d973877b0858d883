/*
 * Holds one playlist entry for MediaPlayer: a title, a media location, a start offset and optional
 * credentials. It can be sent through a Parcel. writeToParcel and the Parcel constructor must use
 * the same field order, and CREATOR is the hook Android uses to rebuild instances.
 */
package com.syvavio.android.media;

import android.os.Parcel;
import android.os.Parcelable;

public class Playback implements Parcelable {
	/**
	 * MediaPlayer passes this to LibVLC setTime only when it is positive; zero plays from the
	 * beginning.
	 */
	public int startTime;
	public String title;
	public String mrl;
	public String username;
	public String password;

	/**
	 * Leaves username and password null.
	 */
	public Playback(String title, String mrl) {
		this.title = title;
		this.mrl = mrl;
		this.startTime = 0;
	}
	
	public Playback(String title, String mrl, int startTime) {
		this.title = title;
		this.mrl = mrl;
		this.startTime = startTime;
	}
	
	public Playback(String title, String mrl,String username,String password) {
		this.title = title;
		this.mrl = mrl;
		this.startTime = 0;
		this.username=username;
		this.password=password;
	}
	
	@Override
	public String toString() {
		// String.valueOf turns a null title into the text null; the output reads title [at] mrl ~
		// startTime.
		return new StringBuilder(String.valueOf(title))
				.append(" [at] ")
				.append(mrl)
				.append(" ~ ")
				.append(startTime)
				.toString();
	}

	public Playback(Parcel source) {
		// Reads must match the order in writeToParcel.
		title = source.readString();
		mrl = source.readString();
		startTime = source.readInt();
		username = source.readString();
		password = source.readString();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(mrl);
		dest.writeInt(startTime);
		dest.writeString(username);
		dest.writeString(password);
	}
	
	public static final Parcelable.Creator<Playback> CREATOR = new Parcelable.Creator<Playback>() {

		@Override
		public Playback createFromParcel(Parcel source) {
			return new Playback(source);
		}

		@Override
		public Playback[] newArray(int size) {
			return new Playback[size];
		}
		
	};

}
