/*
 * Links each port state to the integer stored in the port table's state column.
 */
package com.ys.tunnel;

/**
 * SSH 隧道端口状态, 即 tbl_acs_ssh_tunnel_port.state 的值
 */
public enum SSHPortState {

	/**
	 * 空闲
	 */
	UNUSED(0),

	/**
	 * 已分配给设备
	 */
	PUNCH(1);

	private final Integer state;

	SSHPortState(Integer state) {
		this.state = state;
	}

	public Integer getState() {
		return state;
	}

}
