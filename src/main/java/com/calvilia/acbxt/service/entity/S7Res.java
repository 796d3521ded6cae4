/*
 * One S7 entry: terminal tid, business type, icon type, mannualStatus, alias and owner mobile. The
 * boxed fields stay null when the JSON omits them.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class S7Res {

	@Expose
	public String tid;
	@Expose
	@SerializedName("biz_type")
	public int bizType;
	@Expose
	@SerializedName("icon_type")
	public Short iconType;
	@Expose
	@SerializedName("mannual_status")
	public Integer mannualStatus;
	@Expose
	public String alias;
	@Expose
	@SerializedName("owner_mobile")
	public String ownerMobile;
	
}
