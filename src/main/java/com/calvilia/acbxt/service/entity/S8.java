/*
 * Gson target for an S8 packet; SHandler passes it to the cache.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class S8 {

	@Expose
	public List<S8Res> res;
	
}
