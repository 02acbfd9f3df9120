/*
 * Works as a service layer over the SSH port pool and the tunnel records. Lookups and state
 * updates are delegated to SSHPortDAO and SSHDAO, and a port is freed at the OS level by killing
 * whatever holds it with fuser. cleanSSH and cleanup combine these steps: cleanSSH stops the
 * process before resetting the port row, while cleanup clears the database rows first and then
 * removes the device's nginx config.
 */
package com.ys.tunnel.service;

import com.ys.config.NotFoundException;
import com.ys.tunnel.Application;
import com.ys.tunnel.Constants;
import com.ys.tunnel.SSHPortState;
import com.ys.tunnel.dao.SSHDAO;
import com.ys.tunnel.dao.SSHPortDAO;
import com.ys.tunnel.domain.SSH;
import com.ys.tunnel.domain.SSHPort;
import com.ys.util.ExecuteShellCommand;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH服务
 */
public class SSHService {
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(SSHService.class);

    /**
     * 分配一个空闲SSH端口
     *
     * @return 空闲SSH端口
     * @throws NotFoundException 没有空闲端口
     */
    public static SSHPort getUnusedPort() throws NotFoundException {
        return SSHPortDAO.getUnusedPort();
    }

    /**
     * 获取设备占用ssh端口
     *
     * @param deviceKey 设备key
     * @return ssh端口
     * @throws NotFoundException 设备未占用SSH端口
     */
    public static SSHPort getDeviceOccupationPort(String deviceKey) throws NotFoundException {
        if (deviceKey == null) {
            throw new IllegalArgumentException();
        }

        return SSHPortDAO.getPort(deviceKey);
    }

    /**
     * 更新SSH端口状态
     *
     * @param sshPort ssh端口
     */
    public static void updateSSHPortState(SSHPort sshPort) {
        if (sshPort == null) {
            throw new IllegalArgumentException();
        }

        SSHPortDAO.updatePortState(sshPort);
    }

    /**
     * 清理ssh连接
     *
     * @param port 端口
     */
    public static void cleanSSH(Integer port) {
        // A null port fails here with a NullPointerException on unboxing. An out-of-range port
        // throws, unlike cleanOccupationPort, which silently ignores it.
        if (port < Constants.SSH_MIN_PORT || port > Constants.SSH_MAX_PORT) {
            throw new IllegalArgumentException();
        }

        cleanOccupationPort(port);
        // The reset record is built from scratch and keyed by this server's IP and the port, with
        // sn and domain cleared and the state set to UNUSED.
        SSHPort needUpdate = new SSHPort();
        needUpdate.setIp(Application.getServerIP());
        needUpdate.setPort(port);
        needUpdate.setSn(null);
        needUpdate.setDomain(null);
        needUpdate.setState(SSHPortState.UNUSED.getState());
        SSHPortDAO.updatePortState(needUpdate);
    }

    /**
     * 释放占用端口
     *
     * @param port 端口
     */
    public static void cleanOccupationPort(Integer port) {
        // An out-of-range port is skipped without an error, so callers cannot tell that nothing
        // was killed.
        if (port < Constants.SSH_MIN_PORT || port > Constants.SSH_MAX_PORT) {
            return;
        }

        try {
            // fuser -k kills every process using the TCP port. An IOException is only logged, so
            // callers continue as if the port were free.
            ExecuteShellCommand.execute(new String[]{"fuser", "-k", port + "/tcp"});
        } catch (IOException e) {
            LOG.error("system kill occupation port {} failed.", port);
        }
    }

    /**
     * 获取过期隧道
     *
     * @return 过期隧道
     */
    public static List<SSH> getExpireTunnel() throws NotFoundException {
        return SSHDAO.getExpireTunnel();
    }

    /**
     * 清除ssh信息
     *
     * @param ssh ssh
     */
    public static void cleanup(SSH ssh) {
        if (ssh == null) {
            return;
        }

        // The database rows are cleared before the nginx config is removed. removeConfig throws
        // for a null sn, which would leave the rows removed but the config file in place.
        SSHDAO.cleanup(ssh.getId());
        SSHPortDAO.cleanup(ssh.getIp(), ssh.getPort());
        NginxService.removeConfig(ssh.getSn());
    }
}
