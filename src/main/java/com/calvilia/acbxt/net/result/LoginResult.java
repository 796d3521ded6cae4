/*
 * Gson model for the login reply: the account name, user_type, the "wspush" id and key parsed into
 * Push, and the terminals list parsed into LastinfoResult.Terminal.Info entries.
 */
package com.calvilia.acbxt.net.result;

import com.calvilia.acbxt.net.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginResult extends HttpResult {
    /**
     * PushResult also uses Push, under the same "wspush" key.
     */
    public static class Push {
        @Expose
        @SerializedName("id")
        public String id;
        @Expose
        @SerializedName("key")
        public String key;
    }

    /**
     * The account's name, JSON "name".
     */
    @Expose
    @SerializedName("name")
    public String unserName;
    @Expose
    @SerializedName("wspush")
    public Push push;
    @Expose
    @SerializedName("terminals")
    public List<LastinfoResult.Terminal.Info> terminals;
    @Expose
    @SerializedName("user_type")
    public String userType;
}
