/*
 * One S8 entry: terminal tid, business type and the accMessage string.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class S8Res {

	@Expose
	public String tid;
	@Expose
	@SerializedName("biz_type")
	public int bizType;
	@Expose
	@SerializedName("acc_message")
	public String accMessage;
	
}
