/*
 * Holds three public boolean flags for introduction screens, each false until set.
 */
package com.calvilia.acbxt.cache.entity;

@SuppressWarnings("ALL")
public class Guid {
    //第一次登陆时显示登陆界面介绍
    public boolean showLogin;
    //第一次进入应用时显示程序介绍
    public boolean showHelp;
    //第一次进入设置界面时显示程序设置
    public boolean showSettings;
}
