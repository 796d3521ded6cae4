/*
 * ORMLite table of terminals keyed by tid, with one column per field and a constructor that builds
 * a row from the cache layer's Terminal of the same name. Every column except isBinding uses a
 * String or boxed type, so it can be stored as NULL.
 */
package com.calvilia.acbxt.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 终端数据类
 */
@DatabaseTable
public class Terminal {
	/**
	 * ORMLite needs a no-argument constructor to create instances when it reads rows back.
	 */
	public Terminal(){}

	/**
	 * Assigns each of the 27 columns from the cache object one field at a time. Strings and boxed
	 * values become shared references, not copies. A null argument throws NullPointerException on
	 * the first read.
	 */
	public Terminal(com.calvilia.acbxt.cache.entity.Terminal terminal){
		// tid becomes the primary key, so two cache terminals with the same tid map to the same
		// row.
		this.tid = terminal.tid;
		this.groupName = terminal.groupName;
		this.serviceStatus = terminal.serviceStatus;
		this.ownerMobile = terminal.ownerMobile;
		this.avatarTime = terminal.avatarTime;
		this.alias = terminal.alias;
		this.btMac = terminal.btMac;
		this.avatarPath = terminal.avatarPath;
		this.btName = terminal.btName;
		this.pbat = terminal.pbat;
		this.iconType = terminal.iconType;
		this.devType = terminal.devType;
		this.mobile = terminal.mobile;
		this.login = terminal.login;
		this.groupId = terminal.groupId;
		this.mannualStatus = terminal.mannualStatus;
		this.latitude = terminal.latitude;
		this.longitude = terminal.longitude;
		this.address = terminal.address;
		this.type = terminal.type;
		this.timestamp = terminal.timestamp;
		this.accuracy = terminal.accuracy;
		this.degree = terminal.degree;
		this.speed = terminal.speed;
		// isBinding is the one primitive column, so it stores false rather than NULL when never
		// set.
		this.isBinding = terminal.isBinding;
		this.accTime = terminal.accTime;
		this.accMessage = terminal.accMessage;



	}


	/* 终端标识 唯一 */
	@DatabaseField(id = true)
	public String tid;
	/* 分组名 */
	@DatabaseField
	public String groupName;
	/* 服务到期状态 */
	@DatabaseField
	public Short serviceStatus;
	/* 绑定设备的手机 */
	@DatabaseField
	public String ownerMobile;
	/* 头像时间戳 */
	@DatabaseField
	public Long avatarTime;
	/* 别名 */
	@DatabaseField
	public String alias;
	/* 绑定的ble设备 */
	@DatabaseField
	public String btMac;
	/* app本地头像路径*/
	@DatabaseField
	public String avatarPath;
	/* 绑定的ble名 */
	@DatabaseField
	public String btName;
	/* 电量 */
	@DatabaseField
	public String pbat;
	/* 图标类型 */
	@DatabaseField
	public Short iconType;
	/* 设备类型 */
	@DatabaseField
	public String devType;
	/* 设备绑定手机 */
	@DatabaseField
	public String mobile;
	/* 设备是否在线 */
	@DatabaseField
	public Short login;
	/* 分组id */
	@DatabaseField
	public Integer groupId;
	/* 保护状态 */
	@DatabaseField
	public Integer mannualStatus;
	/* 纬度 */
	@DatabaseField
	public Long latitude;
	/* 经度 */
	@DatabaseField
	public Long longitude;
	/* 位置地址 */
	@DatabaseField
	public String address;
	/* 定位类型 */
	@DatabaseField
	public Short type;
	/* 定位上传时间 */
	@DatabaseField
	public Long timestamp;
	/* 定位精度 */
	@DatabaseField
	public Integer accuracy;
	/* 定位方向 */
	@DatabaseField
	public Float degree;
	/* 定位速度 */
	@DatabaseField
	public Float speed;
	/* 该设备是否与本机绑定 */
	@DatabaseField
	public boolean isBinding;
	/* 点火时间 */
	@DatabaseField
	public Long accTime;
	/* 点火位置描述 */
	@DatabaseField
	public String accMessage;
}
