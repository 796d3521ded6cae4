/*
 * Gson target for an S4 packet; SHandler hands it to the cache.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class S4 {

	@Expose
	public List<S4Res> res;
	
}
