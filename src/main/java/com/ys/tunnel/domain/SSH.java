/*
 * Mutable row holder for one tunnel record: device serial, server IP and port, a state string, and
 * creation and expiry times in epoch seconds.
 */
package com.ys.tunnel.domain;

/**
 * SSH 隧道信息, 对应 tbl_acs_ssh_tunnel
 */
public class SSH {

	/**
	 * Record id. The expiry cleanup task logs it.
	 */
	private Integer id;
	private String ip;
	/**
	 * Server port of the tunnel. The cleanup task passes it to SSHService.cleanSSH to free the
	 * port.
	 */
	private Integer port;
	private String sn;
	private String state;
	/**
	 * 创建时间, 秒
	 */
	private Long gmtCreate;
	/**
	 * 过期时间, 秒
	 */
	private Long gmtExpire;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setGmtCreate(Long gmtCreate) {
		this.gmtCreate = gmtCreate;
	}

	public void setGmtExpire(Long gmtExpire) {
		this.gmtExpire = gmtExpire;
	}

}
