/*
 * Gson target for an S5 packet; SHandler handles each entry by category.
 */
package com.calvilia.acbxt.service.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class S5 {

	@Expose
	public List<S5Res> res;

}
