/*
 * Manages the pool of tunnel ports in tbl_acs_ssh_tunnel_port: it finds the port bound to a device
 * serial, picks a free port, and writes state, serial and domain back by port number. Both lookups
 * go through sshTunnelPort, which turns the first row into an SSHPort or throws NotFoundException
 * when there are no rows. An SQLException is logged and the lookup returns null, so callers must
 * handle both null and NotFoundException. cleanup returns a port to the pool by clearing sn and
 * domain and marking it UNUSED.
 */
package com.ys.tunnel.dao;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.SSHPortState;
import com.ys.tunnel.domain.SSHPort;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH 隧道端口 DAO
 * 
 */
public class SSHPortDAO {
	private static final Logger LOG = LoggerFactory.getLogger(SSHPortDAO.class);
	private static final String SQL_QUERY_DEVICE_TUNNEL_PORT = "select ip, port, state, sn, domain from `tbl_acs_ssh_tunnel_port` where sn = ?";
	/**
	 * limit 1 without ORDER BY lets the database decide which free port is picked.
	 */
	private static final String SQL_QUERY_UNUSED_PORT = "select ip, port, state, sn, domain from `tbl_acs_ssh_tunnel_port` where state = ? limit 1";
	/**
	 * The row is matched by port only, so ip plays no part in choosing which rows change.
	 */
	private static final String SQL_UPDATE_PORT_STATE = "update `tbl_acs_ssh_tunnel_port` set state = ?, sn = ?, domain = ? where port = ?";

	/**
	 * 查询设备使用中的端口
	 * 
	 * @param deviceKey
	 *            设备 DeviceKey
	 * @return SSH 隧道端口信息
	 */
	public static SSHPort getPort(String deviceKey) throws NotFoundException {
		// Stays null when the query throws an SQLException.
		SSHPort sshPort = null;
		try {
			List<Map<String, Object>> maps = JdbcUtils.executeQuery(DBUtils.getDataSource(),
					SQL_QUERY_DEVICE_TUNNEL_PORT, new Object[] { deviceKey });
			sshPort = sshTunnelPort(maps);
		} catch (SQLException e) {
			LOG.error("get port failed. ", e);
		}
		return sshPort;
	}

	/**
	 * 查询未使用的端口
	 * 
	 * @return SSH 隧道端口信息
	 */
	public static SSHPort getUnusedPort() throws NotFoundException {
		SSHPort sshPort = null;
		try {
			List<Map<String, Object>> maps = JdbcUtils.executeQuery(DBUtils.getDataSource(),
					SQL_QUERY_UNUSED_PORT, new Object[] { SSHPortState.UNUSED.getState() });
			sshPort = sshTunnelPort(maps);
		} catch (SQLException e) {
			LOG.error("get unused port failed. ", e);
		}
		return sshPort;
	}

	/**
	 * Uses only the first row; any further rows for the same serial are ignored.
	 */
	private static SSHPort sshTunnelPort(List<Map<String, Object>> maps) throws NotFoundException {
		if (maps.isEmpty()) {
			throw new NotFoundException();
		}
		Map<String, Object> map = maps.get(0);
		SSHPort sshPort = new SSHPort();
		sshPort.setIp((String) map.get("ip"));
		sshPort.setPort((Integer) map.get("port"));
		sshPort.setSn((String) map.get("sn"));
		sshPort.setState((Integer) map.get("state"));
		sshPort.setDomain((String) map.get("domain"));
		return sshPort;
	}

	public static void updatePortState(SSHPort sshPort) {
		// Passes ip along, but the UPDATE statement does not use it.
		updatePortState(sshPort.getIp(), sshPort.getPort(), sshPort.getSn(), sshPort.getDomain(), sshPort.getState());
	}

	public static void cleanup(String ip, Integer port) {
		// sn and domain are written as SQL NULL, which detaches the port from any device.
		updatePortState(ip, port, null, null, SSHPortState.UNUSED.getState());
	}

	private static void updatePortState(String ip, Integer port, String sn, String domain, Integer state) {
		try {
			// Arguments are logged in the same order as the SQL placeholders: state, sn, domain,
			// port.
			LOG.info("execute {}, {}, {}, {}, {}", SQL_UPDATE_PORT_STATE, state, sn, domain, port);
			JdbcUtils.executeUpdate(DBUtils.getDataSource(), SQL_UPDATE_PORT_STATE, new Object[] { state, sn, domain, port });
		} catch (SQLException e) {
			LOG.error("update ssh port state failed. ", e);
		}
	}

}
