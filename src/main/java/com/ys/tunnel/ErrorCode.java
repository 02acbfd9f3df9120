/*
 * Error codes sent back to API clients. Each one pairs a numeric code with an English description.
 */
package com.ys.tunnel;

/**
 * 错误码
 */
public enum ErrorCode {

	/**
	 * 参数非法
	 */
	ARGS_ILLEGAL(400, "args illegal"),

	/**
	 * 获取设备端口失败
	 */
	GET_DEVICE_PORT_FAILED(404, "get device port failed"),

	/**
	 * 分配端口失败
	 */
	ALLOC_PORT_FAILED(503, "alloc port failed");

	/**
	 * This number goes into a reply's code field, and the tests compare it with the parsed JSON
	 * reply.
	 */
	private final Integer code;
	private final String desc;

	ErrorCode(Integer code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public Integer getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

}
