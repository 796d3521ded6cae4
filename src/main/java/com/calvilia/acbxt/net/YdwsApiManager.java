/*
 * Builds and hands out one shared Retrofit proxy for the server API declared by the nested YdwsApi
 * interface. getApi creates a RestAdapter on first use and keeps both the adapter and the proxy in
 * static fields. The adapter points at a host taken from the app's meta-data and uses
 * ApiConverter, ApiClient and ApiInterceptor. Request classes call getApi(context) and invoke one
 * interface method each. clean drops the adapter so the next getApi builds everything again; both
 * methods lock on the class, so a reset cannot run in the middle of a build.
 */
package com.calvilia.acbxt.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.calvilia.acbxt.net.result.AccResult;
import com.calvilia.acbxt.net.result.AlertInquiryResult;
import com.calvilia.acbxt.net.result.CheckUpdateResult;
import com.calvilia.acbxt.net.result.LastinfoResult;
import com.calvilia.acbxt.net.result.LoginResult;
import com.calvilia.acbxt.net.result.MasspointInquiryBasicResult;
import com.calvilia.acbxt.net.result.MileageInquiryResult;
import com.calvilia.acbxt.net.result.PreferentialResult;
import com.calvilia.acbxt.net.result.PushResult;
import com.calvilia.acbxt.net.result.SettingsInquiryResult;
import com.calvilia.acbxt.net.result.TraceInquiryResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;

public class YdwsApiManager {

	/**
	 * In Retrofit 1, each method here returns a value and takes no Callback, so it runs
	 * synchronously and blocks the caller until the response is converted.
	 */
	public interface YdwsApi {
		
		@GET("/captchapsd")
		public Bitmap psdCaptcha();

		@GET("/captchaimage")
		public Bitmap imageCaptcha();

		@GET("/wspush")
		public PushResult wspush();
		
		@GET("/checkupdate")
		public CheckUpdateResult checkUpdate(@Query("category") int category); 
		
		@FormUrlEncoded
		@POST("/android")
		public LoginResult login(
				@Field("username") String username,
				@Field("password") String password,
				@Field("devid") String devid,
				@Field("versionname") String versionname,
				@Field("user_type") String user_type,
				@Field("biz_type") int biz_type,
				@Field("version_type") int version_type); 
		
		@FormUrlEncoded
		@POST("/logintest/android")
		public LoginResult loginTrial(@Field("version_type") int version_type); 
		
		@POST("/logout/android")
		public HttpResult logout(@Body Object body); 
		
		@POST("/realtime")
		public HttpResult terminalLocate(@Body Object body);
		
		@POST("/kqly")
		public HttpResult terminalSearch(@Body Object body);
		
		@POST("/tracklq")
		public HttpResult terminalTrack(@Body Object body);
		
		@POST("/acc")
		public AccResult accEdit(@Body Object body);
		
		@POST("/defend")
		public HttpResult defend(@Body Object body);
		
		/**
		 * The same path is read with GET and a tid query, and written with PUT and a body.
		 */
		@GET("/mileagenotification")
		public MileageInquiryResult mileageInquiry(@Query("tid") String tid);

		@PUT("/mileagenotification")
		public HttpResult mileageEdit(@Body Object body);
		
		@POST("/lastposition")
		public LastinfoResult lastinfo(@Body Object body);
		
		@POST("/event")
		public AlertInquiryResult alertInquiry(@Body Object body);
		
		@POST("/track")
		public TraceInquiryResult traceInquiry(@Body Object body);
		
		@POST("/masspoint/basic")
		public MasspointInquiryBasicResult masspointInquiry(@Body Object body);
		
		@POST("/feedback")
		public HttpResult feedback(@Body Object body);
		
		@POST("/unbind")
		public HttpResult unbind(@Body Object body);

		@GET("/appsettings")
		public SettingsInquiryResult settingsInquiry(@Query("tid") String tid);

		@PUT("/terminal")
		public HttpResult settingsTerminal(@Body Object body);
		
		@PUT("/profile")
		public HttpResult settingsProfile(@Body Object body);
		
		@PUT("/smsoption")
		public HttpResult settingsMessage(@Body Object body);
		
		@GET("/activity")
		public PreferentialResult preferential(@Query("timestamp") long timestamp);
		
		@PUT("/password")
		public HttpResult resetPassword(@Body Object body);
		
		@POST("/password")
		public HttpResult forgetPassword(@Body Object body);
		
		@POST("/secgetcaptcha")
		public HttpResult forgetPasswordCaptcha(@Body Object body);
		
		@POST("/password/corp")
		public HttpResult forgetPasswordEnterprise(@Body Object body);
		
		@POST("/secgetcaptcha/corp")
		public HttpResult forgetPasswordCaptchaEnterprise(@Body Object body);
		
		@GET("/secregister")
		public HttpResult registerCaptcha(
				@Query("umobile") String userMobile, 
				@Query("tmobile") String terminalMobile, 
				@Query("captcha_img") String captchaImg);
		
		@POST("/secregister")
		public HttpResult register(@Body Object body);
	}
	
	static final Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation().create();
	static final ApiConverter apiConverter = new ApiConverter(gson);

	/**
	 * getApi tests this field, not ydwsApi, to decide whether to rebuild.
	 */
	static RestAdapter restAdapter;
	static YdwsApi ydwsApi;
	
	private YdwsApiManager() {} 

	/**
	 * Locks the class, so two threads making the first call cannot build two adapters. The context
	 * is used only during a build; later calls ignore it.
	 */
	public static synchronized YdwsApi getApi(Context context) {

		if (restAdapter == null) {
			String endpoint = "";
			
			try {
				// The host is read from the manifest meta-data key "calvilia.host", so switching
				// servers needs no code change.
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				endpoint = info.metaData.getString("calvilia.host");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Logging is NONE. Each build makes a new ApiClient and ApiInterceptor but reuses the
			// shared converter.
			restAdapter = new RestAdapter.Builder()
					.setEndpoint(endpoint)
					.setLogLevel(RestAdapter.LogLevel.NONE)
					.setConverter(apiConverter)
					.setClient(new ApiClient())
					.setRequestInterceptor(new ApiInterceptor())
	                .build();
	        
	        ydwsApi = restAdapter.create(YdwsApi.class);
        }

		return ydwsApi;
    }
    
    /**
     * 重置，下次调用getApi时重新创建api接口
     */
	public static synchronized void clean() {
		// Only the adapter is cleared, so ydwsApi keeps the old proxy until the next getApi finds
		// the null adapter and replaces both.
		restAdapter = null;
	}
}
