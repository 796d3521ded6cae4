/*
 * Gson model for a mileage reply whose "res" object becomes a Mileage. Mileage can also pass
 * between Android components as a Parcelable and be copied with clone; writeToParcel and
 * CREATOR.createFromParcel must handle the seven fields in the same order.
 */
package com.calvilia.acbxt.net.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MileageInquiryResult extends HttpResult {
    public static class Mileage implements Parcelable, Cloneable {
        @Expose
        @SerializedName("tid")
        public String tid;
        @Expose
        @SerializedName("owner_mobile")
        public String mobile;
        @Expose
        @SerializedName("assist_mobile")
        public String assistMobile;
        /**
         * The distances are primitive longs, so any key missing from the JSON leaves 0.
         */
        @Expose
        @SerializedName("distance_current")
        public long currentDistance;
        @Expose
        @SerializedName("distance_left")
        public long leftDistance;
        @Expose
        @SerializedName("distance_notification")
        public long notificationDistance;
        @Expose
        @SerializedName("day_notification")
        public long dayNotification;

        public static final Parcelable.Creator<Mileage> CREATOR = new Parcelable.Creator<Mileage>() {
            @Override
            public Mileage createFromParcel(Parcel in) {
                // Reads back in writeToParcel's order, three strings then four longs; a new field
                // must go at the same position in both methods, or later values shift into the
                // wrong fields.
                Mileage mileage = new Mileage();
                mileage.tid = in.readString();
                mileage.mobile = in.readString();
                mileage.assistMobile = in.readString();
                mileage.currentDistance = in.readLong();
                mileage.leftDistance = in.readLong();
                mileage.notificationDistance = in.readLong();
                mileage.dayNotification = in.readLong();
                return mileage;
            }

            @Override
            public Mileage[] newArray(int size) {
                return null;
            }
        };

        @Override
        public int describeContents() {
            // 0 because the parcel holds only strings and longs, with no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel.writeString accepts null and readString returns it as null, so absent strings
            // survive the round trip.
            dest.writeString(tid);
            dest.writeString(mobile);
            dest.writeString(assistMobile);
            dest.writeLong(currentDistance);
            dest.writeLong(leftDistance);
            dest.writeLong(notificationDistance);
            dest.writeLong(dayNotification);
        }

        @Override
        public Mileage clone() {
            Mileage mileage = null;
            try {
                // Object.clone copies field by field; every field is a String or a primitive, so
                // the copy and the original share no mutable state.
                mileage = (Mileage) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return mileage;
        }
    }

    @Expose
    @SerializedName("res")
    public Mileage mileage;
}
