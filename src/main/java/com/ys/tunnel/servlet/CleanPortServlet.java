/*
 * Handles /cleanPort for GET and POST alike. It first checks that sn, ts and sig are present and
 * that sn has one of the two allowed lengths. It then looks up the port recorded for that device
 * and kills any process bound to it. Only the process is stopped: the port record keeps its sn,
 * domain and state, unlike /forceQuit, which also resets the record. Every outcome is answered as
 * a JSON message built by JsonMessageBuilder.
 */
package com.ys.tunnel.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Constants;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.domain.SSHPort;
import com.ys.tunnel.service.SSHService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 清除SSH端口Servlet
 */
@WebServlet(value = "/cleanPort")
public class CleanPortServlet extends HttpServlet {
    /**
     * Logger for this class
     */
    public static final Logger LOG = LoggerFactory.getLogger(CleanPortServlet.class);

    /**
     * 设备key
     */
    private static final String ATTR_DEVICE_KEY = "sn";

    /**
     * 时间戳
     */
    private static final String ATTR_TIMESTAMP = "ts";

    /**
     * 签名
     */
    private static final String ATTR_SIGNATURE = "sig";

    /**
     * 处理GET请求
     *
     * @param req  request
     * @param resp response
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // GET and POST share one handler, so the parameters may come from the query string or from
        // a form body.
        process(req, resp);
    }

    /**
     * 处理POST请求
     *
     * @param req  request
     * @param resp response
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        process(req, resp);
    }

    /**
     * 逻辑处理
     *
     * @param request  request
     * @param response response
     * @throws IOException
     */
    private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String deviceKey = request.getParameter(ATTR_DEVICE_KEY);
        String timestamp = request.getParameter(ATTR_TIMESTAMP);
        String signature = request.getParameter(ATTR_SIGNATURE);

        //输入参数检查
        if (StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(signature)) {
            // Missing and empty parameters both get the same ARGS_ILLEGAL reply. The return keeps
            // the handler from writing a second response.
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL);
            HttpMessageReply.JSON(response, msg);
            return;
        }

        //设备key检查
        if (deviceKey.length() != Constants.DEVICE_KEY_LENGTH_12 && deviceKey.length() != Constants.DEVICE_KEY_LENGTH_16) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL);
            HttpMessageReply.JSON(response, msg);
            return;
        }

        try {
            //获取占用端口
            SSHPort needClean = SSHService.getDeviceOccupationPort(deviceKey);
            //释放占用端口
            LOG.info("clean {} occupation port {}", deviceKey, needClean.getPort());
            // cleanOccupationPort silently skips a port outside the SSH range, so in that case the
            // reply below is still success.
            SSHService.cleanOccupationPort(needClean.getPort());
        } catch (NotFoundException e) {
            // When no port is recorded for the device, the reply is GET_DEVICE_PORT_FAILED, and
            // the return skips the success reply.
            String msg = JsonMessageBuilder.failure(ErrorCode.GET_DEVICE_PORT_FAILED);
            HttpMessageReply.JSON(response, msg);
            LOG.error("clean the occupied port failed. {} occupation port not found.", deviceKey);
            return;
        }

        // A successful reply carries no port data, only the success marker.
        String msg = JsonMessageBuilder.success();
        HttpMessageReply.JSON(response, msg);
    }
}
