/*
 * One S4 entry: terminal tid, business type and login status, which stays null when absent.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class S4Res {

	@Expose
	@SerializedName("biz_type")
	public int bizType;
	@Expose
	@SerializedName("login_status")
	public Short loginStatus;
	@Expose
	public String tid;
	
}
