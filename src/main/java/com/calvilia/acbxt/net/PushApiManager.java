/*
 * Lazily builds a shared Retrofit proxy for the push server, with the endpoint read from manifest
 * meta-data and the same converter, client and interceptor as the other API managers.
 */
package com.calvilia.acbxt.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class PushApiManager {

    static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    static final ApiConverter apiConverter = new ApiConverter(gson);
    static RestAdapter restAdapter;
    static PushApi pushApi;

    private PushApiManager() {
    }

    public static PushApi getApi(Context context) {
        // Built once; an empty host left by a failed lookup is also kept for later calls.
        if (restAdapter == null) {

            // The endpoint comes from the manifest meta-data "calvilia.push". If the lookup fails
            // it stays empty.
            String host = "";
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                host = appInfo.metaData.getString("calvilia.push");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(host)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(apiConverter)
                    .setClient(new ApiClient())
                    .setRequestInterceptor(new ApiInterceptor())
                    .build();
            pushApi = restAdapter.create(PushApi.class);
        }

        return pushApi;
    }

    public interface PushApi {
        /**
         * GET /socket.io/1/ with the six values as query parameters, userId going out under the
         * name psd; the String return gives the response body as text through ApiConverter.
         */
        @GET("/socket.io/1/")
        String login(@Query("push_id") String pushId,
                     @Query("psd") String userId,
                     @Query("devid") String devId,
                     @Query("from") int from,
                     @Query("packet_type") String packetType,
                     @Query("request_offline_message") int requestOfflineMessage);
    }
}
