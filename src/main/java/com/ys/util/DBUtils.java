/*
 * Builds one shared Druid connection pool for MySQL when the class first loads, reading its URL,
 * user and password from jdbc.properties on the classpath. Callers then get that same pool from
 * getDataSource.
 */
package com.ys.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create data source.
 */
public class DBUtils {

  private static final Logger LOG = LoggerFactory.getLogger(DBUtils.class);

  /**
   * Assigned only after the properties load succeeds, so it stays null when reading them throws an
   * IOException.
   */
  private static DruidDataSource dataSource;

  static {
    Properties props = new Properties();
    try (InputStream in = DBUtils.class.getClassLoader().getResourceAsStream("jdbc.properties")) {
      props.load(in);
      dataSource = new DruidDataSource();
      dataSource.setDriverClassName("com.mysql.jdbc.Driver");
      dataSource.setUrl(props.getProperty("jdbc.url"));
      dataSource.setUsername(props.getProperty("jdbc.user"));
      dataSource.setPassword(props.getProperty("jdbc.password"));
      // The pool starts with one connection and lends out at most ten at once.
      dataSource.setInitialSize(1);
      dataSource.setMaxActive(10);
    } catch (IOException e) {
      // Only the message is logged and nothing is rethrown, so a failed load shows up later as a
      // null DataSource.
      LOG.error("load jdbc properties failed. error: {}", e.getMessage());
    }
  }

  public static DataSource getDataSource() {
    return dataSource;
  }

}
