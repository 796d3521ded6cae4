package com.calvilia.acbxt.net;

import com.calvilia.acbxt.net.result.GeocodeResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class BaiduApiManager {
    static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    static final ApiConverter apiConverter = new ApiConverter(gson);
    static final RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint("http://api.map.baidu.com")
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setConverter(apiConverter)
            .setClient(new ApiClient())
            .setRequestInterceptor(new ApiInterceptor())
            .build();

    /**
     * The adapter and proxy are built once at class load and shared by all callers.
     */
    static final BaiduApi baiduApi = restAdapter.create(BaiduApi.class);

    private BaiduApiManager() {
    }

    public static BaiduApi getApi() {
        return baiduApi;
    }

    public interface BaiduApi {
        /**
         * The call is synchronous and returns the parsed result. The query values are sent exactly
         * as passed.
         */
        @GET("/geocoder/v2/")
        GeocodeResult geocode(@Query("ak") String access,
                              @Query("location") String location,
                              @Query("output") String output,
                              @Query("pois") int pois);
    }
}
