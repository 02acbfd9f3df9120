/*
 * Gathers one device's proxy settings and renders them into an nginx virtual-host config by text
 * substitution on a shared template.
 */
package com.ys.tunnel.domain;

import com.ys.tunnel.Constants;

/**
 * 设备的 nginx 虚拟主机配置
 */
public class NginxConfig {

	private String ip;
	private Integer port;
	private String domain;
	private String proxyType;

	public void setIP(String ip) {
		this.ip = ip;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	/**
	 * 用本配置替换模板中的占位符, 共享模板本身不变
	 * 
	 * @return nginx 配置内容
	 */
	public String generate() {
		// String.replace throws on a null replacement, so domain and proxyType must be set before
		// calling this. The ip and port are joined as ip:port for SERVER_PASS.
		return Constants.NGINX_CONFIG_TEMPLATE.toString()
				.replace("DOMAIN_NAME", domain)
				.replace("PROXY_TYPE", proxyType)
				.replace("SERVER_PASS", ip + ":" + port);
	}

}
