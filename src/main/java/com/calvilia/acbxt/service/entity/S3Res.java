/*
 * One group in an S3 packet: its group id, group name and list of terminal entries.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class S3Res {

	@Expose
	@SerializedName("group_id")
	public Integer groupId;
	@Expose
	@SerializedName("group_name")
	public String groupName;
	@Expose
	public List<S3Tid> tids;
	
}
