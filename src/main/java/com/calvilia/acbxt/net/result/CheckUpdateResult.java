/*
 * Gson model for an update-check reply whose "version_info" object is parsed into the nested
 * VersionInfo.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckUpdateResult extends HttpResult {
    /**
     * Only versionCode is numeric; updateTime and fileSize arrive as strings and must be parsed
     * before any arithmetic or comparison.
     */
    public static class VersionInfo {
        @Expose
        @SerializedName("versionname")
        public String versionName;
        @Expose
        @SerializedName("versioncode")
        public int versionCode;
        @Expose
        @SerializedName("updatetime")
        public String updateTime;
        @Expose
        @SerializedName("filepath")
        public String filePath;
        @Expose
        @SerializedName("filesize")
        public String fileSize;
        /**
         * The key here is "versioninfo", unlike the outer "version_info", so the two keys must not
         * be swapped.
         */
        @Expose
        @SerializedName("versioninfo")
        public String versionInfo;
    }

    @Expose
    @SerializedName("version_info")
    public VersionInfo versionInfo;
}
