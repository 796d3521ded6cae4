/*
 * ORMLite table with one row per versionCode, its primary key, holding three boolean flags:
 * showSettings, showLogin and showHelp.
 */
package com.calvilia.acbxt.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 新用户引导数据库
 */
@DatabaseTable
public class Guid {

	@DatabaseField(id = true)
	public int versionCode;
	@DatabaseField
	public boolean showSettings;
	@DatabaseField
	public boolean showLogin;
	@DatabaseField
	public boolean showHelp;

}
