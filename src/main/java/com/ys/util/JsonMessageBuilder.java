/*
 * Builds JSON response strings by filling a map and serializing it with fastjson. Success replies
 * carry code 200 and success true. Failure replies carry the caller's code, success false and a
 * message. Every reply gets a fresh requestId.
 */
package com.ys.util;

import com.alibaba.fastjson.JSON;
import com.ys.tunnel.ErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 构造返回的JSON结构
 */
public class JsonMessageBuilder {

    public static String success() {
        Map<String, Object> mapper = new HashMap<>(3);
        mapper.put("code", 200);
        mapper.put("success", true);
        mapper.put("requestId", generateRequestId());
        return JSON.toJSONString(mapper);
    }

    public static String success(Object data) {
        Map<String, Object> mapper = new HashMap<>(4);
        mapper.put("code", 200);
        mapper.put("success", true);
        mapper.put("requestId", generateRequestId());
        // The data object is stored as is and is serialized inside the same JSON object.
        mapper.put("data", data);
        return JSON.toJSONString(mapper);
    }

    public static String failure(Integer code, String message) {
        Map<String, Object> mapper = new HashMap<>(4);
        mapper.put("code", code);
        mapper.put("success", false);
        mapper.put("requestId", generateRequestId());
        mapper.put("message", message);
        return JSON.toJSONString(mapper);
    }

    public static String failure(ErrorCode error) {
        // Passes the ErrorCode's code and description to the code-and-message form.
        return failure(error.getCode(), error.getDesc());
    }

    public static String generateRequestId() {
        // A random UUID, so repeated calls give different ids in the 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }
}
