/*
 * Holds one process-wide switch, true unless changed, for whether the digital certificate is used.
 */
package cn.com.garsator.controller;

/**
 * 全局变量类
 */
public class GlobalBidInfo {
    public static boolean needCa = true;//是否使用数字证书

}
