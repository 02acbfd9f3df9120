/*
 * Checked exception for data that is not there, so callers must catch or declare it.
 */
package com.ys.config;

/**
 * 查找的数据不存在
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

}
