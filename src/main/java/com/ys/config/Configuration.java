/*
 * Loads one server configuration row from tbl_acs_config by server type and returns it as a map
 * from column name to value. The serverIP argument only appears in log messages and never in the
 * query. An empty result and an SQLException both end in NotFoundException, so callers handle a
 * single failure type.
 */
package com.ys.config;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务配置
 * 
 */
public class Configuration {
	public static final Logger LOG = LoggerFactory.getLogger(Configuration.class);
	/**
	 * The WHERE clause uses server_type alone, so every server of the same type reads the same
	 * row.
	 */
	private static final String SQL_QUERY_SERVER_CONFIG = "select `server_ip`, `server_type`, `stun_port`, `ssh_user`, `ssh_pwd`, `ssh_host`, `ssh_port`, `tunnel_sub_domain`, `tunnel_http_srv`, `cpe_req_user`, `cpe_req_pwd` from `tbl_acs_config` where server_type = ?";

	/**
	 * 从配置表获取指定类型的服务器配置信息
	 * 
	 * @param serverIP
	 *            服务器公网IP
	 * @param serverType
	 *            配置类型
	 * @return 服务器配置信息
	 * @throws NotFoundException
	 */
	public static Map<String, Object> getConfig(String serverIP, String serverType) throws NotFoundException {
		try {
			List<Map<String, Object>> results = JdbcUtils.executeQuery(DBUtils.getDataSource(),
					SQL_QUERY_SERVER_CONFIG, new Object[] { serverType });
			if (results.isEmpty()) {
				LOG.error("Server Config NotFound. IP:{}, Type: {}", serverIP, serverType);
				throw new NotFoundException();
			}
			// With several matching rows, only the first is returned, and the query has no ORDER
			// BY to fix which one that is.
			return results.get(0);
		} catch (SQLException e) {
			LOG.error("(SQLException) Server Config NotFound. IP:{}, Type: {}, Exception: {}", serverIP,
					serverType, e.getMessage());
			// Only the SQL error message is logged; the SQLException is not attached as a cause to
			// the NotFoundException.
			throw new NotFoundException();
		}

	}

}
