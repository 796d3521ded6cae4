/*
 * ORMLite table of users keyed by username, with a constructor that builds a row from the cache
 * layer's User.
 */
package com.calvilia.acbxt.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * User 数据类
 */
@DatabaseTable()
public class User {

	public User(){

	}

	/**
	 * Only five columns are copied; devid and switchId stay null on the new object.
	 */
	public User(com.calvilia.acbxt.cache.entity.User user){
		this.username = user.username;
		this.password = user.password;
		this.pushId = user.pushId;
		this.pushKey = user.pushKey;
		this.type = user.type;
	}

	@DatabaseField(id = true)
	public String username;
	@DatabaseField
	public String password;
	@DatabaseField
	public String  devid;
	@DatabaseField
	public int type;
	@DatabaseField
	public String switchId;
	@DatabaseField
	public String pushId;
	@DatabaseField
	public String pushKey;

}
