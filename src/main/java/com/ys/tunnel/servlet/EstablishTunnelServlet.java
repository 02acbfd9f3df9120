/*
 * Handles /establish. For a device that already holds a port, it assigns a public address for the
 * tunnel and records it on the port. When Application has no sub-domain, the address is just
 * protocol, IP and port. Otherwise a generated host name is combined with the sub-domain, an nginx
 * proxy config is written for the device, and nginx is reloaded. The port record is then saved
 * through SSHService and returned as JSON. The device must have been given a port first, as
 * /getFreePort does, or the request fails with GET_DEVICE_PORT_FAILED.
 */
package com.ys.tunnel.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Application;
import com.ys.tunnel.Constants;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.domain.SSHPort;
import com.ys.tunnel.service.NginxService;
import com.ys.tunnel.service.SSHService;
import com.ys.util.DomainGenerator;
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
 * 建立隧道
 */
@WebServlet(value = "/establish")
public class EstablishTunnelServlet extends HttpServlet {
    /**
     * Logger for this class
     */
    public static final Logger LOG = LoggerFactory.getLogger(EstablishTunnelServlet.class);

    /**
     * 设备key
     */
    private static final String ATTR_DEVICE_KEY = "sn";

    /**
     * 代理类型
     */
    private static final String ATTR_PROXY_TYPE = "proxy";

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
        // This endpoint requires a proxy parameter in addition to the sn, ts and sig that the
        // other tunnel endpoints read.
        String deviceKey = request.getParameter(ATTR_DEVICE_KEY);
        String proxyType = request.getParameter(ATTR_PROXY_TYPE);
        String timestamp = request.getParameter(ATTR_TIMESTAMP);
        String signature = request.getParameter(ATTR_SIGNATURE);

        //输入参数检查
        if (StringUtils.isEmpty(deviceKey)
                || StringUtils.isEmpty(timestamp)
                || StringUtils.isEmpty(proxyType)
                || StringUtils.isEmpty(signature)) {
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

        //请求协议检查
        if (!proxyType.equalsIgnoreCase("https") && !proxyType.equalsIgnoreCase("http")) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL);
            HttpMessageReply.JSON(response, msg);
            return;
        }

        //获取隧道
        SSHPort sshPort;
        try {
            // Only an existing port is used; this endpoint never allocates one.
            sshPort = SSHService.getDeviceOccupationPort(deviceKey);
        } catch (NotFoundException e) {
            LOG.error("establish {} tunnel failed. device not found", deviceKey);
            String msg = JsonMessageBuilder.failure(ErrorCode.GET_DEVICE_PORT_FAILED);
            HttpMessageReply.JSON(response, msg);
            return;
        }

        //获取一个域名
        if (StringUtils.isEmpty(sshPort.getDomain())) {
            if (StringUtils.isEmpty(Application.getSubDomain())) {
                //生成一个域名
                sshPort.setDomain(String.format("%s://%s:%s",
                        proxyType.toLowerCase(),
                        sshPort.getIp(),
                        sshPort.getPort()));

            } else {
                //生成一个域名
                sshPort.setDomain(DomainGenerator.generate() + Application.getSubDomain());

                //生成nginx配置
                String content = NginxService.generateConfig(sshPort.getIp(),
                        sshPort.getPort(),
                        sshPort.getDomain(),
                        proxyType);

                //添加nginx配置
                NginxService.addConfig(deviceKey, content);
            }
        }

        //成功返回
        LOG.info("------------- the {} domain is {} ---------------", deviceKey, sshPort.getDomain());
        // Saving after the domain is set is what stores it. A later call then finds the domain on
        // the record, skips generation and leaves nginx untouched.
        SSHService.updateSSHPortState(sshPort);
        // The whole SSHPort, including ip, port and domain, is serialized into the success reply.
        String msg = JsonMessageBuilder.success(sshPort);
        HttpMessageReply.JSON(response, msg);
    }
}
