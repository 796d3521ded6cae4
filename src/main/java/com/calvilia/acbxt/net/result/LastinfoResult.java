/*
 * Gson model for the latest state of each terminal: the top-level lastposition_time and usable
 * values plus a "terminals" array. Each Terminal pairs a tid with car_info, parsed into Info, and
 * track_info, parsed into a list of Trace points. LoginResult reuses Info for its terminals list,
 * so a change to Info's fields affects both replies.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LastinfoResult extends HttpResult {
    public static class Terminal {
        /**
         * Adds no fields, so each track_info entry carries only what it inherits from Point.
         */
        public static class Trace extends Point {
        }

        /**
         * Info's numeric fields use boxed Integer, Short and Long, so a key missing from the JSON
         * leaves null instead of zero; unboxing one without a null check throws
         * NullPointerException.
         */
        public static class Info extends Point {
            @Expose
            @SerializedName("tid")
            public String tid;
            @Expose
            @SerializedName("mobile")
            public String mobile;
            @Expose
            @SerializedName("group_id")
            public Integer groupId;
            @Expose
            @SerializedName("group_name")
            public String groupName;
            /**
             * The key is spelt as in the server's JSON.
             */
            @Expose
            @SerializedName("mannual_status")
            public Integer mannualStatus;
            @Expose
            @SerializedName("login")
            public Short login;
            @Expose
            @SerializedName("acc_message")
            public String accMessage;
            @Expose
            @SerializedName("alias")
            public String alias;
            @Expose
            @SerializedName("icon_type")
            public Short iconType;
            @Expose
            @SerializedName("service_status")
            public Short serviceStatus;
            @Expose
            @SerializedName("dev_type")
            public String devType;
            @Expose
            @SerializedName("pbat")
            public String pbat;
            @Expose
            @SerializedName("avatar_time")
            public Long avatarTime;
            @Expose
            @SerializedName("avatar_path")
            public String avatarPath;
            @Expose
            @SerializedName("bt_name")
            public String btName;
            @Expose
            @SerializedName("bt_mac")
            public String btMac;
            @Expose
            @SerializedName("owner_mobile")
            public String ownerMobile;
        }

        /**
         * This tid comes from the terminal object itself, while Info.tid is read separately from
         * inside car_info.
         */
        @Expose
        @SerializedName("tid")
        public String tid;
        @Expose
        @SerializedName("car_info")
        public Info info;
        @Expose
        @SerializedName("track_info")
        public List<Trace> traces;
    }

    /**
     * Primitive long and int: an absent key leaves 0, so a zero here cannot be told apart from a
     * missing value.
     */
    @Expose
    @SerializedName("lastposition_time")
    public long lastpositionTime;
    @Expose
    @SerializedName("usable")
    public int usable;

    @Expose
    @SerializedName("terminals")
    public List<Terminal> terminals;
}
