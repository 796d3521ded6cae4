/*
 * Entry of an S5 packet that extends Point with terminal fields and can be parcelled into an
 * Intent.
 */
package com.calvilia.acbxt.service.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvilia.acbxt.cache.entity.Point;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class S5Res extends Point implements Parcelable {

	@Expose
	public String tid;
	@Expose
	public String alias;
	@Expose
	public String pbat;
	/**
	 * Chooses how SHandler treats the entry and which alarm label it shows.
	 */
	@Expose
	public int category;
	@Expose
	@SerializedName("biz_type")
	public int bizType;
	@Expose
	@SerializedName("gps_time")
	public Long gpsTime;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
	 * added at the same position in the other.
	 */
	public S5Res(Parcel in) {
		tid = in.readString();
		alias = in.readString();
		pbat = in.readString();
		category = in.readInt();
		latitude = in.readLong();
		longitude = in.readLong();
		address = in.readString();
		speed = in.readFloat();
		degree = in.readFloat();
		timestamp = in.readLong();
		gpsTime = (Long) in.readValue(Long.class.getClassLoader());
	}

	/**
	 * Lets Android rebuild S5Res from a Parcel, as for the s5Res Intent extra that SHandler sets.
	 */
	public static final Parcelable.Creator<S5Res> CREATOR = new Parcelable.Creator<S5Res>() {
		public S5Res createFromParcel(Parcel in) {
			return new S5Res(in);
		}

		public S5Res[] newArray(int size) {
			return new S5Res[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero, since no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tid);
		dest.writeString(alias);
		dest.writeString(pbat);
		dest.writeInt(category);
		dest.writeLong(latitude);
		dest.writeLong(longitude);
		dest.writeString(address);
		dest.writeFloat(speed);
		dest.writeFloat(degree);
		dest.writeLong(timestamp);
		// Written as a value, so a packet without a gps time stays null.
		dest.writeValue(gpsTime);
	}

}
