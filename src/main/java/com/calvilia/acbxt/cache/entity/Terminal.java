/*
 * Terminal state cached in memory, extending Point with identity, status, Bluetooth and trace
 * fields. It is built from a bare id, from a server info record or from a database row, and then
 * patched by the update overloads, each taking one kind of result. The info-record update
 * overwrites almost every field, while the S4 to S8 updates copy only non-null values. None of the
 * updates calls coordinateConverter, so lat, lng, latLng and degreeStr stay as last computed until
 * it is run again.
 */
package com.calvilia.acbxt.cache.entity;

import com.baidu.mapapi.model.LatLng;
import com.calvilia.acbxt.net.result.LastinfoResult;
import com.calvilia.acbxt.service.entity.S4Res;
import com.calvilia.acbxt.service.entity.S5Res;
import com.calvilia.acbxt.service.entity.S6Res;
import com.calvilia.acbxt.service.entity.S7Res;
import com.calvilia.acbxt.service.entity.S8Res;

import java.util.List;
import java.util.Locale;

/**
 * 终端信息
 */
public class Terminal extends Point implements Cloneable {
    public String tid;
    public String mobile;//终端的SIM卡号码
    public Integer groupId;//所属群组ID

    public Short login;//0：离线1：在线
    public String alias;//终端的别名
    public Integer mannualStatus; //定位： 0： 被动  1：主动
    public String btName; //连结的蓝牙名
    public String btMac; //连结的蓝牙

    public Short serviceStatus;//服务状态:0：已到期1：正常状态
    public Long avatarTime;//头像更新时间
    public String groupName;//群组名
    public String devType;
    public String avatarPath;//终端头像路径
    public String ownerMobile;//机主号码
    public Short iconType;//车辆图标

    public String pbat;//电量
    public boolean isBinding;//guid是否绑定到Terminal
    public String accMessage;
    public long accTime;//最后一次报警时间

    public List<LatLng> tracePoint;//行踪点
    public long traceTime;

    public boolean isTrace;
    public boolean isSelected;
    public long editTime;

    /**
     * Without a server record, mobile and alias take the tid, the group is 0, login is offline,
     * and the terminal counts as bound.
     */
    public Terminal(String tid) {
        this.tid = tid;
        this.mobile = tid;
        this.alias = tid;
        groupId = 0;
        login = 0;
        isBinding = true;
    }

    /**
     * tid is set here because update never assigns it.
     */
    public Terminal(LastinfoResult.Terminal.Info info) {
        super();
        this.tid = info.tid;
        update(info);
    }

    //构造DB数据，这里会过滤掉某些数据！
    public Terminal(com.calvilia.acbxt.db.entity.Terminal e) {
        // tracePoint, traceTime, isTrace, isSelected and editTime are not copied and keep their
        // defaults; coordinateConverter runs at the end so the derived position is ready.
        super();
        tid = e.tid;
        groupName = e.groupName;
        serviceStatus = e.serviceStatus;
        ownerMobile = e.ownerMobile;
        avatarTime = e.avatarTime;
        alias = e.alias;
        btMac = e.btMac;
        avatarPath = e.avatarPath;
        btName = e.btName;
        pbat = e.pbat;
        iconType = e.iconType;
        devType = e.devType;
        mobile = e.mobile;
        login = e.login;
        groupId = e.groupId;
        mannualStatus = e.mannualStatus;
        latitude = e.latitude;
        longitude = e.longitude;
        address = e.address;
        type = e.type;
        timestamp = e.timestamp;
        accuracy = e.accuracy;
        degree = e.degree;
        speed = e.speed;
        isBinding = e.isBinding;
        accMessage = e.accMessage;
        accTime = e.accTime;
        coordinateConverter();
    }

    /**
     * 安全的update方法
     */
    public void update(LastinfoResult.Terminal.Info t) {
        // Copies nulls from the record too, except accMessage, which is kept when the new one is
        // null or empty; tid is left unchanged.
        this.groupName = t.groupName;
        this.serviceStatus = t.serviceStatus;
        this.ownerMobile = t.ownerMobile;
        this.avatarTime = t.avatarTime;
        this.alias = t.alias;
        this.btMac = t.btMac;
        this.avatarPath = t.avatarPath;
        this.btName = t.btName;
        this.pbat = t.pbat;
        this.iconType = t.iconType;
        this.devType = t.devType;
        this.mobile = t.mobile;
        this.login = t.login;
        this.groupId = t.groupId;
        this.mannualStatus = t.mannualStatus;
        this.latitude = t.latitude;
        this.longitude = t.longitude;
        this.address = t.address;
        this.type = t.type;
        this.timestamp = t.timestamp;
        this.accuracy = t.accuracy;
        this.degree = t.degree;
        this.speed = t.speed;
        if (t.accMessage != null && t.accMessage.length() > 0) {
            this.accMessage = t.accMessage;
        }
    }

    public void update(S4Res res) {
        // Only a non-null login status replaces the stored one.
        if (res.loginStatus != null) {
            this.login = res.loginStatus;
        }
    }

    public void update(S5Res res) {
        // Unlike the other updates, this one can change tid; gpsTime goes into timestamp.
        if (res.tid != null) {
            this.tid = res.tid;
        }
        if (res.alias != null) {
            this.alias = res.alias;
        }
        if (res.latitude != null) {
            this.latitude = res.latitude;
        }
        if (res.longitude != null) {
            this.longitude = res.longitude;
        }
        if (res.address != null) {
            this.address = res.address;
        }
        if (res.speed != null) {
            this.speed = res.speed;
        }
        if (res.degree != null) {
            this.degree = res.degree;
        }
        if (res.pbat != null) {
            this.pbat = res.pbat;
        }
        if (res.gpsTime != null) {
            this.timestamp = res.gpsTime;
        }
    }

    public void update(S6Res res) {
        if (res.pbat != null) {
            this.pbat = res.pbat;
        }
    }

    public void update(S7Res res) {
        // Each of alias, iconType, ownerMobile and mannualStatus changes only when the result
        // carries it.
        if (res.alias != null) {
            this.alias = res.alias;
        }
        if (res.iconType != null) {
            this.iconType = res.iconType;
        }
        if (res.ownerMobile != null) {
            this.ownerMobile = res.ownerMobile;
        }
        if (res.mannualStatus != null) {
            this.mannualStatus = res.mannualStatus;
        }
    }

    public void update(S8Res res) {
        // An empty message is ignored as well as null, so the last alarm text survives.
        if (res.accMessage != null && res.accMessage.length() > 0) {
            this.accMessage = res.accMessage;
        }
    }

    public String getBtMac() {
        // "aa:bb-cc" becomes "AABBCC"; a null or empty address gives "", never null.
        return (this.btMac == null || this.btMac.length() == 0) ? "" : this.btMac.toUpperCase(Locale.CHINA).replaceAll("[:-]+", "");
    }


    /**
     * Shallow copy: the clone shares tracePoint and latLng with the original, so editing one list
     * changes both.
     */
    @Override
    public Terminal clone() {
        Terminal t = null;
        try {
            t = (Terminal) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }
}
