/*
 * Gson target for an S3 packet, holding its list of groups.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class S3 {

	@Expose
	public List<S3Res> res;
	
}
