/*
 * Gson model for a settings query reply made of four objects: profile into Profile, corp into
 * Group, sms_options into Message and tracker into Terminal. Many Java field names differ from
 * their JSON keys, so the @SerializedName values, not the field names, are what must match the
 * server.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsInquiryResult extends HttpResult {
    public static class Profile {
        @Expose
        @SerializedName("tid")
        public String tid;
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("mobile")
        public String mobile;
        @Expose
        @SerializedName("email")
        public String email;
        @Expose
        @SerializedName("cnum")
        public String terminalName;
    }

    public static class Group {
        @Expose
        @SerializedName("tid")
        public String tid;
        @Expose
        @SerializedName("c_name")
        public String name;
        @Expose
        @SerializedName("c_linkman")
        public String contacts;
        @Expose
        @SerializedName("c_mobile")
        public String mobile;
        @Expose
        @SerializedName("c_alert_mobile")
        public String offlineMobile;
        @Expose
        @SerializedName("c_email")
        public String email;
        @Expose
        @SerializedName("c_address")
        public String address;
    }

    /**
     * Every option is a boxed Integer, so one the server leaves out stays null rather than 0;
     * check for null before unboxing.
     */
    public static class Message {
        @Expose
        @SerializedName("charge")
        public Integer charge; // 收费提醒
        @Expose
        @SerializedName("powerdown")
        public Integer powerOff; // 电瓶断电报警
        @Expose
        @SerializedName("illegalshake")
        public Integer shake; // 震动
        @Expose
        @SerializedName("illegalmove")
        public Integer move; // 非法移动
        @Expose
        @SerializedName("speed_limit")
        public Integer speedLimit; // 超速
        @Expose
        @SerializedName("login")
        public Integer login; // 设备登录
        @Expose
        @SerializedName("region_out")
        public Integer regionOut; // 出围栏
        @Expose
        @SerializedName("region_enter")
        public Integer regionEnter; // 入围栏
        @Expose
        @SerializedName("heartbeat_lost")
        public Integer conmunication; // 设备不在线
        @Expose
        @SerializedName("powerlow")
        public Integer battery; // 设备电量低

    }

    /**
     * Gson fills the private fields mobile, staticVal and sosPop through reflection just as it
     * does the public ones.
     */
    public static class Terminal {
        @Expose
        @SerializedName("tid")
        public String tid;
        /**
         * vibl and parking_defend are boxed Integers, so missing keys leave null.
         */
        @Expose
        @SerializedName("vibl")
        public Integer sensitivity;
        @Expose
        @SerializedName("parking_defend")
        public Integer parkStatus;
        @Expose
        @SerializedName("mobile")
        private String mobile;
        @Expose
        @SerializedName("owner_mobile")
        public String ownerMobile;
        @Expose
        @SerializedName("static_val")
        private Integer staticVal;
        @Expose
        @SerializedName("sos_pop")
        private Integer sosPop;
        /**
         * Shares the key "speed_limit" with Message.speedLimit, but each is read from its own
         * object, tracker or sms_options.
         */
        @Expose
        @SerializedName("speed_limit")
        public Integer speedLimit;// 车辆限速值

    }

    @Expose
    @SerializedName("profile")
    public Profile profile;

    @Expose
    @SerializedName("corp")
    public Group group;

    @Expose
    @SerializedName("sms_options")
    public Message message;

    @Expose
    @SerializedName("tracker")
    public Terminal terminal;
}
