/*
 * Row holder for one pooled tunnel port: server IP and port, the serial of the device holding it,
 * its state value and the proxy domain assigned to it.
 */
package com.ys.tunnel.domain;

/**
 * SSH 隧道端口信息, 对应 tbl_acs_ssh_tunnel_port
 */
public class SSHPort {

	private String ip;
	private Integer port;
	/**
	 * Serial of the device holding the port. The tests expect it to be null once the port is
	 * released.
	 */
	private String sn;
	/**
	 * 端口状态, 见 SSHPortState
	 */
	private Integer state;
	private String domain;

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

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

}
