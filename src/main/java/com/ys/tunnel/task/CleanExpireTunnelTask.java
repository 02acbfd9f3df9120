/*
 * Runnable meant for a scheduler. Each run fetches the expired tunnels and, for each one, frees
 * its port before removing its record and nginx config.
 */
package com.ys.tunnel.task;

import com.ys.config.NotFoundException;
import com.ys.tunnel.domain.SSH;
import com.ys.tunnel.service.SSHService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 清理过期隧道任务
 */
public class CleanExpireTunnelTask implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(CleanExpireTunnelTask.class);

	@Override
	public void run() {
		try {
			for (SSH ssh : SSHService.getExpireTunnel()) {
				LOG.info("clean expire tunnel {}, device {} port {}", ssh.getId(), ssh.getSn(), ssh.getPort());
				// 断开 SSH 连接并释放端口, 再清除隧道记录和 nginx 配置
				SSHService.cleanSSH(ssh.getPort());
				SSHService.cleanup(ssh);
			}
		} catch (NotFoundException e) {
			// A NotFoundException, such as when no tunnel has expired, ends the run with a debug
			// log, so the exception does not escape and stop a periodic schedule.
			LOG.debug("no expire tunnel.");
		}
	}

}
