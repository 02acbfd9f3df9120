/*
 * Manages one nginx config file per device key inside Constants.NGINX_CONFIG_PATH. generateConfig
 * turns an address, port, domain and protocol into config text through NginxConfig. addConfig
 * writes that text to the device's file, and removeConfig deletes the file. Both file operations
 * resolve the path through configFileName and then ask nginx to reload, so a change takes effect
 * only through the reload that follows it.
 */
package com.ys.tunnel.service;

import com.ys.tunnel.Constants;
import com.ys.tunnel.domain.NginxConfig;
import com.ys.util.ExecuteShellCommand;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * nginx服务
 */
public class NginxService {
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(NginxService.class);

    /**
     * 删除nginx配置
     *
     * @param deviceKey 设备key
     */
    public static void removeConfig(String deviceKey) {
        if (deviceKey == null) {
            throw new IllegalArgumentException();
        }

        String fileName = configFileName(deviceKey);
        try {
            // The -f flag makes rm ignore a missing file, so removing a config that was never
            // written still goes on to the reload.
            ExecuteShellCommand.execute(new String[]{"rm", "-rf", fileName});
        } catch (IOException e) {
            LOG.error("system remove nginx config failed. file: {}", fileName);
        }
        // The reload runs even when the delete failed, because that failure is only logged.
        reloadConfig();
    }

    /**
     * 添加nginx配置
     *
     * @param deviceKey 设备key
     * @param config    配置内容
     * @throws IOException 配置文件写入失败
     */
    public static void addConfig(String deviceKey, String config) throws IOException {
        if (deviceKey == null || config == null) {
            throw new IllegalArgumentException();
        }

        String fileName = configFileName(deviceKey);
        // FileWriter opened without an append flag truncates an existing file, so a second call
        // for the same key replaces its config rather than adding to it.
        try (FileWriter writer = new FileWriter(fileName)) {
            writer.append(config);
        } catch (IOException e) {
            LOG.error("system write nginx config file error. {}", e.getMessage());
            // Rethrowing skips the reload below, so nginx keeps its previous config when the write
            // fails.
            throw e;
        }

        reloadConfig();
    }

    /**
     * 生成nginx配置
     *
     * @param ip       服务器ip
     * @param port     端口
     * @param domain   域名
     * @param protocol 协议
     * @return nginx配置
     */
    public static String generateConfig(String ip, Integer port, String domain, String protocol) {
        if (ip == null || port == null || domain == null || protocol == null) {
            throw new IllegalArgumentException();
        }

        NginxConfig nginxConfig = new NginxConfig();
        nginxConfig.setIP(ip);
        nginxConfig.setPort(port);
        nginxConfig.setDomain(domain);
        nginxConfig.setProxyType(protocol);
        // This only builds text; nothing reaches disk until addConfig is called with it.
        return nginxConfig.generate();
    }

    /**
     * 获取设备nginx配置文件路径
     *
     * @param deviceKey 设备key
     * @return 配置文件路径
     */
    private static String configFileName(String deviceKey) {
        // Both paths are normalized before they are compared, so a key such as '../x' resolves
        // outside base and is rejected, as is any key that resolves to the directory itself.
        Path base = Paths.get(Constants.NGINX_CONFIG_PATH).normalize();
        Path file = base.resolve(deviceKey + Constants.NGINX_CONFIG_SUFFIX).normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IllegalArgumentException();
        }
        return file.toString();
    }

    /**
     * 重新加载nginx配置
     */
    private static void reloadConfig() {
        try {
            // A reload failure is logged and swallowed, so callers never learn whether nginx
            // picked up the change.
            ExecuteShellCommand.execute(new String[]{"nginx", "-s", "reload"});
        } catch (IOException e) {
            LOG.error("system reload nginx config failed. error: {}", e.getMessage());
        }
    }
}
