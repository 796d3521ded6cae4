/*
 * Gson target for an S7 packet; SHandler passes it to the cache.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class S7 {

	@Expose
	public List<S7Res> res;
	
}
