/*
 * Holds app-wide settings as mutable statics: feature switches such as HEART_SWITCH and
 * GUARDPRIVATE_SWITCH, which HeartBeatService reads in onCreate, onStartCommand and onDestroy,
 * plus a version string, addresses and client identifiers. None is final, so a value changed at
 * runtime is seen by any code that reads it afterwards.
 */
package com.seltevo.wenat;

/**
 * Config for app.
 */

public class Config {

	public static boolean vpn_portal_flag = false;

	/**
	 * Version number
	 */
	public static String version = "1.1.11";

	/**
	 * 守护自己的私有网络开关
	 */
	public static boolean GUARDPRIVATE_SWITCH = false;

	/**
	 * 心跳开关
	 */
	public static boolean HEART_SWITCH = false ;

	/**
	 * 开机自启动开关
	 */
	public static boolean BOOT_SWITCH = false ;

	/**
	 * 二维码功能开关
	 */
	public static boolean QR_SWITCH = false ;

	/**
	 * 翼认证客户端 功能开关
	 */
	public static boolean WENET_SWITCH = true ;

	/**
	 *  湖北滴灌平台地址
	 */
	public static String HU_BEI_URL = "http://portal.example:8080/sessions" ;

	/**
	 * VPN Server Port
	 */
	public static String vpnServerPort = "8080";

	public static String id = "<app-id>";
	public static String os = "android";

	/**
	 * Package-private, unlike the other fields, so only classes in com.seltevo.wenat can read it.
	 */
	static String sharedSecret = "<shared-secret>";


	/**
	 * 保存运行日志开关
	 */
	public static boolean LOGSAVE_SWITCH = false;


	public static boolean LOGSDISPLAY_SWITCH = false;


	/**
	 * PGY SHOW
	 */
	public static boolean PGY_SHOW = false;

}
