/*
 * Reads tunnel records from tbl_acs_ssh_tunnel whose expiry lies before the current time and
 * deletes records by id. getExpireTunnel turns each row into an SSH object, and cleanup removes
 * one row. Expiry is compared in Unix seconds, so gmt_expire must be stored in seconds.
 */
package com.ys.tunnel.dao;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Application;
import com.ys.tunnel.domain.SSH;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH 隧道信息 DAO
 * 
 */
public class SSHDAO {
	private static final Logger LOG = LoggerFactory.getLogger(SSHDAO.class);
	private static final String SQL_GET_EXPIRES_TUNNEL = "select `id`, `ip`, `port`, `sn`, `state`, `gmt_create`, `gmt_expire` from `tbl_acs_ssh_tunnel` WHERE `gmt_expire` < ?";
	private static final String SQL_CLEANUP_TUNNEL = "delete from `tbl_acs_ssh_tunnel` where id = ?";

	/**
	 * 从数据库获取过期的 SSH 隧道信息
	 * 
	 * @return SSH 隧道信息列表
	 * @throws NotFoundException
	 *             找不到过期的 SSH 隧道信息
	 */
	public static List<SSH> getExpireTunnel() throws NotFoundException {
		List<SSH> tunnels = new ArrayList<>();
		// Milliseconds are divided down to whole seconds, for example 1700000000123 becomes
		// 1700000000.
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		try {
			List<Map<String, Object>> results = JdbcUtils.executeQuery(DBUtils.getDataSource(),
					SQL_GET_EXPIRES_TUNNEL, new Object[] { time });
			if (results.isEmpty()) {
				// NotFoundException is not an SQLException, so it propagates to the caller; the
				// finally block still logs first.
				throw new NotFoundException();
			}
			for (Map<String, Object> map : results) {
				SSH tunnel = new SSH();
				// The casts assume the driver returns Integer for id and port and Long for the gmt
				// columns; any other type throws ClassCastException.
				tunnel.setId((Integer) map.get("id"));
				tunnel.setIp((String) map.get("ip"));
				tunnel.setPort((Integer) map.get("port"));
				tunnel.setSn((String) map.get("sn"));
				tunnel.setState((String) map.get("state"));
				tunnel.setGmtCreate((Long) map.get("gmt_create"));
				tunnel.setGmtExpire((Long) map.get("gmt_expire"));
				tunnels.add(tunnel);
			}
		} catch (SQLException e1) {
			// A database failure yields an empty list rather than an exception, so the caller sees
			// nothing to clean up.
			tunnels = new ArrayList<>(1);
			LOG.error("get expire tunnel failed. SQLException: {}", e1.getMessage());
		} finally {
			// Logs the server IP next to the query argument, although the SQL does not filter by
			// IP.
			LOG.debug("get expire tunnel SQL: {}, ARGS: {}, {}", SQL_GET_EXPIRES_TUNNEL, time,
					Application.getServerIP());
		}
		return tunnels;
	}

	/**
	 * 清理 SSH 隧道信息
	 * 
	 * @param id
	 *            清理的隧道 ID
	 */
	public static void cleanup(Integer id) {
		try {
			// A failure is only logged; the caller gets no sign that the row still exists.
			JdbcUtils.execute(DBUtils.getDataSource(), SQL_CLEANUP_TUNNEL, new Object[] { id });
		} catch (SQLException e) {
			LOG.error("cleanup tunnel information failed. SQLException: {}", e.getMessage());
		}
	}

}
