/*
 * Holds shared numeric limits, nginx file locations and an nginx virtual-host template that a
 * static block builds once, when the class is first used. The template holds the literal tokens
 * DOMAIN_NAME, PROXY_TYPE and SERVER_PASS, and nothing in this class replaces them. It defines two
 * server blocks: one on port 80 that only redirects, and one on 443 with SSL that proxies to the
 * backend and serves a static page when the backend fails.
 */
package com.ys.tunnel;

/**
 * 常量
 */
public class Constants {

	/**
	 * SSH 端口最小值 10000
	 */
	public static final int SSH_MIN_PORT = 10000;

	/**
	 * SSH 端口最大值 65535
	 */
	public static final int SSH_MAX_PORT = 65535;

	/**
	 * DeviceKey 长度为 12
	 */
	public static final int DEVICE_KEY_LENGTH_12 = 12;

	/**
	 * DeviceKey 长度为16
	 */
	public static final int DEVICE_KEY_LENGTH_16 = 16;

	/**
	 * The trailing slash lets a file name plus NGINX_CONFIG_SUFFIX be appended directly to form a
	 * full path.
	 */
	public static final String NGINX_CONFIG_PATH = "/clouddata/server/nginx/conf/vhosts/";
	public static final String NGINX_CONFIG_SUFFIX = ".conf";


	private static final String SSL_CERTIFICATE = "/clouddata/server/nginx/ssl/nginx.pem";
	private static final String SSL_CERTIFICATE_KEY = "/clouddata/server/nginx/ssl/nginx.key";
	/**
	 * Public, static and mutable; its full content exists only after the static block below has
	 * run.
	 */
	public static final StringBuilder NGINX_CONFIG_TEMPLATE = new StringBuilder();
	
	static {
		NGINX_CONFIG_TEMPLATE.append("server {\r\n");
		NGINX_CONFIG_TEMPLATE.append("  listen 80;\r\n");
		NGINX_CONFIG_TEMPLATE.append("  server_name DOMAIN_NAME;\r\n");
		// Plain HTTP requests get a permanent redirect to HTTPS that keeps the same host and
		// request URI.
		NGINX_CONFIG_TEMPLATE.append("  return 301 https://$host$request_uri;\r\n");
		NGINX_CONFIG_TEMPLATE.append("}\r\n\r\n");
		NGINX_CONFIG_TEMPLATE.append("server {\r\n");
		NGINX_CONFIG_TEMPLATE.append("  listen 443 ssl;\r\n");
		NGINX_CONFIG_TEMPLATE.append("  server_name DOMAIN_NAME;\r\n");
		NGINX_CONFIG_TEMPLATE.append("  ssl_certificate " + SSL_CERTIFICATE + ";\r\n");
		NGINX_CONFIG_TEMPLATE.append("  ssl_certificate_key " + SSL_CERTIFICATE_KEY + ";\r\n");
		NGINX_CONFIG_TEMPLATE.append("  location ~ {\r\n");
		// proxy_pass takes a scheme and an upstream address, and the PROXY_TYPE and SERVER_PASS
		// tokens sit in those two places.
		NGINX_CONFIG_TEMPLATE.append("    proxy_pass PROXY_TYPE://SERVER_PASS;\r\n");
		NGINX_CONFIG_TEMPLATE.append("    proxy_set_header X-Real-IP $remote_addr;\r\n");
		NGINX_CONFIG_TEMPLATE.append("    proxy_set_header Host $host;\r\n");
		NGINX_CONFIG_TEMPLATE.append("    proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\r\n");
		// A 502 from the upstream is turned into status 200 and handled by the named location
		// @maintenance.
		NGINX_CONFIG_TEMPLATE.append("    error_page 502 =200 @maintenance;\r\n");
		NGINX_CONFIG_TEMPLATE.append("  }\r\n");
		NGINX_CONFIG_TEMPLATE.append("  location @maintenance {\r\n");
		NGINX_CONFIG_TEMPLATE.append("    root /clouddata/www/static/;\r\n");
		// Serves /502.html from the static root if it exists, otherwise answers with a real 502.
		NGINX_CONFIG_TEMPLATE.append("    try_files $uri /502.html =502;\r\n");
		NGINX_CONFIG_TEMPLATE.append("  }\r\n");
		NGINX_CONFIG_TEMPLATE.append("}\r\n\r\n");
	}

}
