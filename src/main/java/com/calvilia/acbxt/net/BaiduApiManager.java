/*
 * Lazily builds one shared Retrofit proxy for the reverse geocoding service, through ApiConverter,
 * ApiClient and ApiInterceptor.
 */
package com.calvilia.acbxt.net;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calvilia.acbxt.net.result.GeocodeResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class BaiduApiManager {
    static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    static final ApiConverter apiConverter = new ApiConverter(gson);
    static BaiduApi baiduApi;

    private BaiduApiManager() {
    }

    /**
     * The adapter and proxy are built on the first call, with the endpoint of the manifest
     * meta-data "calvilia.geocoder", and shared by all callers.
     */
    public static synchronized BaiduApi getApi(Context context) throws PackageManager.NameNotFoundException {
        // If the meta-data lookup throws, nothing is cached, and the next call tries again.
        if (baiduApi == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("calvilia.geocoder"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(apiConverter)
                    .setClient(new ApiClient())
                    .setRequestInterceptor(new ApiInterceptor())
                    .build();
            baiduApi = restAdapter.create(BaiduApi.class);
        }
        return baiduApi;
    }

    public interface BaiduApi {
        /**
         * A synchronous call: the request and the parsing into GeocodeResult happen on the calling
         * thread, so it has to run off the main thread, where Android forbids network access.
         */
        @GET("/geocoder/v2/")
        GeocodeResult geocode(@Query("ak") String access,
                              @Query("location") String location,
                              @Query("output") String output,
                              @Query("pois") int pois);
    }
}
