/*
 * One S6 entry: terminal tid, business type and pbat value.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class S6Res {

	@Expose
	public String tid;
	@Expose
	@SerializedName("biz_type")
	public int bizType;
	@Expose
	public String pbat;
	
}
