package com.calvilia.acbxt.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 位置<br>
 * <p>
 * 保存了经纬度和地址
 * </p>
 */
@DatabaseTable
public class Point {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String address;
	/**
	 * Indexed integer columns; coordinates are kept as whole numbers, not floating degrees.
	 */
	@DatabaseField(columnName = "lat", index = true)
	public int lat;
	@DatabaseField(columnName = "lng", index = true)
	public int lng;

}
