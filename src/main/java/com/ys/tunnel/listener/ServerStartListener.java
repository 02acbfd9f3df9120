/*
 * When the web application starts, it works out this host's IP, loads the tunnel configuration
 * row, stores the server IP and sub-domain in Application, and schedules CleanExpireTunnelTask
 * every ten minutes. When the application stops, it shuts the executor down. If the configuration
 * is missing, startup fails with IllegalStateException before the task is scheduled.
 */
package com.ys.tunnel.listener;

import com.ys.config.Configuration;
import com.ys.tunnel.Application;
import com.ys.tunnel.task.CleanExpireTunnelTask;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务启动监听器
 */
@WebListener
public class ServerStartListener implements ServletContextListener {

	private static final Logger LOG = LoggerFactory.getLogger(ServerStartListener.class);
	/**
	 * A single worker thread runs the task; fixed-rate runs do not overlap, and a late run pushes
	 * back the next.
	 */
	private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		LOG.info(">>>>>>>>>>>>>>>>>>>> Tunnel Nginx Config Server Starting <<<<<<<<<<<<<<<<<<<<");
		Map<String, Object> map = null;
		try {
			// The detected IP only goes into getConfig's log messages; the row is chosen by the
			// type "tunnel".
			map = Configuration.getConfig(getServerIP(), "tunnel");
		} catch (Exception e) {
			LOG.error("start server failed.");
			// Rethrown so the failure leaves contextInitialized instead of letting startup
			// continue with Application unset.
			throw new IllegalStateException("start server failed.", e);
		}
		// Checked only when assertions are enabled; map cannot be null here, since getConfig
		// either returns or throws.
		assert map != null;
		// The stored server IP comes from the configuration row, not from the value getServerIP
		// detected.
		Application.setServerIP((String) map.get("server_ip"));
		Application.setSubDomain((String) map.get("tunnel_sub_domain"));
		LOG.info(">>> SERVER_IP: {} SERVER_SUB_DOMAIN: *{}", Application.getServerIP(), Application.getSubDomain());
		// Initial delay 0 means the first cleanup runs at once, then every 10 minutes.
		executor.scheduleAtFixedRate(new CleanExpireTunnelTask(), 0, 10, TimeUnit.MINUTES);
		LOG.info(">>> Clean Expire Tunnel Task Started <<<");
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		LOG.info(">>>>>>>>>>>>>>>>>>>> Tunnel Nginx Config Server Stopped <<<<<<<<<<<<<<<<<<<< ");
		LOG.info(">>> Clean Expire Tunnel Task Stopping <<<");
		// shutdown stops further runs but lets a run already in progress finish.
		executor.shutdown();
	}

	/**
	 * Resolves the IP in order: the first line of ip.conf if that file exists; otherwise the first
	 * IPv4 address of the interface named in ifname.conf; otherwise an empty string.
	 */
	private static String getServerIP() {
		String serverIP = "";
		Path publicIPPath = Paths.get("/clouddata/myacs/ip.conf");
		if (Files.exists(publicIPPath)) {
			try {
				List<String> lines = Files.readAllLines(publicIPPath, StandardCharsets.UTF_8);
				// The first line is used exactly as read, with no trimming.
				serverIP = lines.isEmpty() ? "" : lines.get(0);
			} catch (IOException e) {
				LOG.error("read public ip config failed. error: {}", e.getMessage());
			}
			// Returns here even after a read error, so ifname.conf is not consulted whenever
			// ip.conf exists.
			return serverIP;
		}
		Path configPath = Paths.get("/clouddata/myacs/ifname.conf");
		if (Files.exists(configPath)) {
			try {
				List<String> lines = Files.readAllLines(configPath, StandardCharsets.UTF_8);
				String ifaceName = lines.isEmpty() ? "" : lines.get(0);
				NetworkInterface networkInterface = NetworkInterface.getByName(ifaceName);
				if (networkInterface == null) {
					LOG.error("network interface not found. {}", ifaceName);
					return serverIP;
				}
				for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
					InetAddress inetAddress = inetAddresses.nextElement();
					// IPv6 addresses are skipped, and the first IPv4 address in enumeration order
					// wins.
					if (inetAddress instanceof Inet4Address) {
						serverIP = inetAddress.getHostAddress();
						LOG.info("get server ip from {}: {}", ifaceName, serverIP);
						break;
					}
				}
			} catch (IOException e) {
				LOG.error("read ifname failed. error: {}", e.getMessage());
			}
		} else {
			LOG.error("network interface config not found. {}", configPath);
		}
		return serverIP;
	}

}
