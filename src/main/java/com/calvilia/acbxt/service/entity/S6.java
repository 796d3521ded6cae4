/*
 * Gson target for an S6 packet; SHandler passes it to the cache.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class S6 {

	@Expose
	public List<S6Res> res;

}
