/*
 * Writes a prepared JSON string as the servlet response body, with a UTF-8 JSON content type.
 */
package com.ys.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * HTTP 响应输出
 */
public class HttpMessageReply {

    /**
     * 以 JSON 返回消息
     *
     * @param response response
     * @param message  JSON 消息
     * @throws IOException
     */
    public static void JSON(HttpServletResponse response, String message) throws IOException {
        // The content type must be set before getWriter, so that the writer encodes in UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(message);
    }
}
