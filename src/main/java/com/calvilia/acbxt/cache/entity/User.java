/*
 * Registered user credentials and push identifiers, built empty or from a database row, and cloned
 * field by field.
 */
package com.calvilia.acbxt.cache.entity;

/**
 * 注册用户信息
 */
@SuppressWarnings("ALL")
public class User implements Cloneable {
    public static int TYPE_NORMAL = 0x100;
    public static int TYPE_ENTERPRISE = 0x200;
    public static int TYPE_TRIAL = 0x300;

    public String username;// 用户名
    public String password;
    public String pushId;// 推送ID
    public String pushKey;
    public int type;

    /**
     * Starts with empty strings, not nulls, and the normal account type.
     */
    public User() {
        this.username = "";
        this.password = "";
        this.pushId = "";
        this.pushKey = "";
        this.type = TYPE_NORMAL;
    }

    public User(com.calvilia.acbxt.db.entity.User user) {
        this.username = user.username;
        this.password = user.password;
        this.pushId = user.pushId;
        this.pushKey = user.pushKey;
        this.type = user.type;
    }

    /**
     * The shallow copy is independent in practice, since every field is a String or an int.
     */
    @Override
    public User clone() {
        User u = null;
        try {
            u = (User) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return u;
    }

}
