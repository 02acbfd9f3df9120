/*
 * Runtime settings kept in static fields, so all threads and requests share one server IP and one
 * tunnel sub-domain. A setter call replaces the value for every later reader.
 */
package com.ys.tunnel;

/**
 * 服务运行时配置, 启动时由 ServerStartListener 从配置表读取
 */
public class Application {

	/**
	 * 服务器公网IP
	 */
	private static String serverIP;

	/**
	 * 隧道子域名, 以点开头, 例如 .tunnel.example.com
	 */
	private static String subDomain;

	public static String getServerIP() {
		return serverIP;
	}

	public static void setServerIP(String serverIP) {
		Application.serverIP = serverIP;
	}

	public static String getSubDomain() {
		return subDomain;
	}

	public static void setSubDomain(String subDomain) {
		Application.subDomain = subDomain;
	}

}
