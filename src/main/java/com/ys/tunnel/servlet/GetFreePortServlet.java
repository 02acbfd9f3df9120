/*
 * Handles /getFreePort, which gives a device an SSH port to connect its tunnel on. A port already
 * recorded for the device is reused; otherwise an unused one is taken from the pool through
 * SSHService. The chosen record is tagged with the device key and the PUNCH state and saved. Any
 * process still bound to the port is killed before the record is returned as JSON. The port
 * recorded here is what /establish later looks up by the same key.
 */
package com.ys.tunnel.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Constants;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.SSHPortState;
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
 * 分配空闲端口接口
 */
@WebServlet(value = "/getFreePort")
public class GetFreePortServlet extends HttpServlet {
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(GetFreePortServlet.class);
    /**
     * 设备key
     */
    private static final String ATTR_DEVICE_KEY = "sn";
    /**
     * 时间戳
     */
    private static final String ATTR_TIMESTAMP  = "ts";
    /**
     * 签名
     */
    private static final String ATTR_SIGNATURE  = "sig";

    /**
     * 处理GET请求
     * @param req  request
     * @param resp response
     *
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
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
     * @param request request
     * @param response response
     * @throws IOException
     */
    private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String deviceKey = request.getParameter(ATTR_DEVICE_KEY);
        String timestamp = request.getParameter(ATTR_TIMESTAMP);
        String signature = request.getParameter(ATTR_SIGNATURE);
        //输入参数检查
        if (StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(signature)) {
            // Missing or empty parameters get ARGS_ILLEGAL, and the return keeps the handler from
            // writing a second response.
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

        //签名空白检查
        if (signature.trim().length() == 0) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL);
            HttpMessageReply.JSON(response, msg);
            return;
        }

        //分配端口
        SSHPort needAllocate;
        // Reusing the device's own port means repeated requests hand back the same port instead of
        // taking another from the pool.
        try {
            //优先使用已占用端口
            needAllocate = SSHService.getDeviceOccupationPort(deviceKey);
        } catch (NotFoundException exp) {
            try {
                //分配空闲端口
                needAllocate = SSHService.getUnusedPort();
            } catch (NotFoundException e) {
                // An exhausted pool is the only case that ends without a port, and it is answered
                // with ALLOC_PORT_FAILED.
                String msg = JsonMessageBuilder.failure(ErrorCode.ALLOC_PORT_FAILED);
                HttpMessageReply.JSON(response, msg);
                LOG.error("alloc {} unused port failed.", deviceKey);
                return;
            }

        }

        //更新分配的端口信息
        needAllocate.setSn(deviceKey);
        // PUNCH is set on both paths, so a reused port is moved back to PUNCH whatever state
        // earlier calls left it in.
        needAllocate.setState(SSHPortState.PUNCH.getState());
        // The record is saved before the kill. A failed kill is only logged, so the reply below is
        // sent either way.
        SSHService.updateSSHPortState(needAllocate);
        // Any process still holding the port is killed so the port is free when the reply goes
        // out.
        SSHService.cleanOccupationPort(needAllocate.getPort());

        String msg = JsonMessageBuilder.success(needAllocate);
        HttpMessageReply.JSON(response, msg);
        // This log line is written after the reply, so it reports a port the client has already
        // been sent.
        LOG.debug("alloc {} unused port {} success from {}",
                needAllocate.getSn(),
                needAllocate.getPort(),
                needAllocate.getIp());
    }
}
