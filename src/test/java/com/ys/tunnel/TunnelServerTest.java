/*
 * End-to-end tests that start the real listener and servlets in embedded Jetty and drive them over
 * HTTP. They check the results in the database, the vhosts folder, nginx on port 80 and helper
 * processes that hold ports. Class setup creates the schema and the config row before the listener
 * reads them, and each test resets both tunnel tables to one free port, 20001. Tests share the
 * static Application state and that port, so a test restores anything it changes. A helper process
 * exiting early shows that the service killed whatever held the port.
 */
package com.ys.tunnel;

import com.alibaba.druid.util.JdbcUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ys.tunnel.listener.ServerStartListener;
import com.ys.tunnel.servlet.CleanPortServlet;
import com.ys.tunnel.servlet.EstablishTunnelServlet;
import com.ys.tunnel.servlet.ForceQuitTunnelServlet;
import com.ys.tunnel.servlet.GetFreePortServlet;
import com.ys.tunnel.task.CleanExpireTunnelTask;
import com.ys.util.DBUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The service as the container runs it: the listener and the annotated servlets in Jetty on
 * 127.0.0.1, against the tunnel_test database (src/test/resources/jdbc.properties), the vhosts
 * folder, nginx and fuser. Pool ports lie below 32768, away from this JVM's own sockets.
 */
public class TunnelServerTest {
    /**
     * Serial sent by call(). TESTDEV0001, one character shorter, is among the inputs expected to
     * be rejected as an argument error.
     */
    private static final String SN = "TESTDEV00001";
    private static final String VHOSTS = "/clouddata/server/nginx/conf/vhosts/";
    /**
     * Vhost file written for SN, named as the serial plus .conf inside VHOSTS.
     */
    private static final Path VHOST = Paths.get(VHOSTS + SN + ".conf");
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The whole script is read as one token via the \A delimiter and split on ';'. A trailing
        // ';' leaves a blank piece, which the check below skips.
        String schema = new Scanner(TunnelServerTest.class.getResourceAsStream("/schema.sql"), "UTF-8").useDelimiter("\\A").next();
        for (String statement : schema.split(";")) {
            if (!statement.trim().isEmpty()) {
                sql(statement);
            }
        }
        sql("delete from tbl_acs_config");
        // The config row must exist before server.start, because the listener reads it when the
        // context initializes. The sub-domain starts with a dot, so a label is simply prefixed to
        // it.
        sql("insert into tbl_acs_config (server_ip, server_type, tunnel_sub_domain) values ('127.0.0.1', 'tunnel', '.tunnel.test')");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addEventListener(new ServerStartListener());
        // Each servlet is mapped at the first value of its own @WebServlet annotation, so the
        // paths used below follow those annotations.
        for (Class<? extends javax.servlet.Servlet> servlet : new Class[] { GetFreePortServlet.class,
                EstablishTunnelServlet.class, CleanPortServlet.class, ForceQuitTunnelServlet.class }) {
            context.addServlet(servlet, servlet.getAnnotation(WebServlet.class).value()[0]);
        }
        server.setHandler(context);
        server.start();
        // The connector has no fixed port, so Jetty binds a free one and base picks it up.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void clean() throws Exception {
        // Tunnel rows are deleted before ports. The single port row leaves 20001 as the only port
        // that can be allocated, so a second device gets ALLOC_PORT_FAILED.
        sql("delete from tbl_acs_ssh_tunnel");
        sql("delete from tbl_acs_ssh_tunnel_port");
        sql("insert into tbl_acs_ssh_tunnel_port (ip, port, state) values ('127.0.0.1', 20001, 0)");
    }

    @Test
    public void listenerLoadsServerConfig() throws Exception {
        // These values come from the tbl_acs_config row inserted in start().
        assertEquals("127.0.0.1", Application.getServerIP());
        assertEquals(".tunnel.test", Application.getSubDomain());
        // An interface named in ifname.conf that this host lacks leaves the local IP unknown.
        Path ifname = Paths.get("/clouddata/myacs/ifname.conf");
        Files.createDirectories(ifname.getParent());
        Files.write(ifname, "nosuchif0\n".getBytes());
        // Clearing the IP first shows that the listener sets it again, rather than the old value
        // simply surviving.
        Application.setServerIP(null);
        ServerStartListener listener = new ServerStartListener();
        try {
            listener.contextInitialized(null);
        } finally {
            // contextDestroyed and the file delete run even if initialization throws, so later
            // tests never see the ifname.conf written here.
            listener.contextDestroyed(null);
            Files.delete(ifname);
        }
        assertEquals("127.0.0.1", Application.getServerIP());
    }

    @Test
    public void getFreePortAllocatesPortAndKillsItsProcess() throws Exception {
        // A process holds the pool port before allocation. getFreePort must kill it, which waitFor
        // confirms by returning true within 5 s.
        Process occupier = listen(20001);
        JSONObject data = call("/getFreePort", "").getJSONObject("data");
        assertEquals(20001, data.getIntValue("port"));
        assertEquals(SN, data.getString("sn"));
        assertEquals(SSHPortState.PUNCH.getState(), data.getInteger("state"));
        assertEquals(SN, port(20001).get("sn"));
        assertTrue(occupier.waitFor(5, TimeUnit.SECONDS));
        // A repeat request from the same device gets the same port back, not an error.
        assertEquals(20001, call("/getFreePort", "").getJSONObject("data").getIntValue("port"));
        // Another serial finds the only port taken, so allocation fails with 503.
        JSONObject other = get("/getFreePort?sn=TESTDEV00002&ts=1&sig=s");
        assertEquals(ErrorCode.ALLOC_PORT_FAILED.getCode(), other.getInteger("code"));
    }

    @Test
    public void establishWritesVhostAndReloadsNginx() throws Exception {
        call("/getFreePort", "");
        // A directory at the vhost path makes the file write fail. The establish request must then
        // answer 500 and store no domain on the port.
        Files.deleteIfExists(VHOST);
        Files.createDirectory(VHOST);
        try {
            URL unwritable = new URL(base + "/establish?sn=" + SN + "&ts=1&sig=s&proxy=http");
            assertEquals(500, ((HttpURLConnection) unwritable.openConnection()).getResponseCode());
        } finally {
            Files.delete(VHOST);
        }
        assertNull(port(20001).get("domain"));
        String domain = call("/establish", "&proxy=http").getJSONObject("data").getString("domain");
        // The domain is a random label of lowercase letters and digits followed by the configured
        // .tunnel.test.
        assertTrue(domain, domain.matches("[a-z0-9]+\\.tunnel\\.test"));
        assertEquals(domain, port(20001).get("domain"));
        String vhost = new String(Files.readAllBytes(VHOST), "UTF-8");
        assertTrue(vhost.contains("server_name " + domain + ";"));
        assertTrue(vhost.contains("proxy_pass http://127.0.0.1:20001;"));
        // nginx reloads in the background, so the redirect check polls instead of asserting only
        // once.
        assertTrue(nginxRedirects(domain, true));
        // Establishing again, even with another proxy type, returns the domain already stored.
        assertEquals(domain, call("/establish", "&proxy=https").getJSONObject("data").getString("domain"));
    }

    @Test
    public void establishWithoutSubDomainUsesProxyAddress() throws Exception {
        String subDomain = Application.getSubDomain();
        Application.setSubDomain("");
        try {
            call("/getFreePort", "");
            Files.deleteIfExists(VHOST);
            JSONObject data = call("/establish", "&proxy=HTTPS").getJSONObject("data");
            assertEquals("https://127.0.0.1:20001", data.getString("domain"));
            assertFalse(Files.exists(VHOST));
        } finally {
            Application.setSubDomain(subDomain);
        }
    }

    @Test
    public void cleanPortKillsProcessOnDevicePort() throws Exception {
        call("/getFreePort", "");
        // The port holder starts only after allocation, because getFreePort would kill a holder
        // that was already there.
        Process occupier = listen(20001);
        assertTrue(call("/cleanPort", "").getBooleanValue("success"));
        assertTrue(occupier.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    public void forceQuitReleasesPortAndVhost() throws Exception {
        call("/getFreePort", "");
        String domain = call("/establish", "&proxy=http").getJSONObject("data").getString("domain");
        Process occupier = listen(20001);
        // forceQuit must kill the port holder, reset the row to UNUSED with no sn or domain,
        // delete the vhost and make nginx stop redirecting.
        assertTrue(call("/forceQuit", "").getBooleanValue("success"));
        assertTrue(occupier.waitFor(5, TimeUnit.SECONDS));
        Map<String, Object> row = port(20001);
        assertEquals(SSHPortState.UNUSED.getState(), row.get("state"));
        assertNull(row.get("sn"));
        assertNull(row.get("domain"));
        assertFalse(Files.exists(VHOST));
        assertTrue(nginxRedirects(domain, false));
        // A second forceQuit for a device that is already released still reports success.
        assertTrue(call("/forceQuit", "").getBooleanValue("success"));
    }

    @Test
    public void badArgumentsAndUnknownDevices() throws Exception {
        for (String path : new String[] { "/getFreePort", "/establish", "/cleanPort", "/forceQuit" }) {
            // Each query breaks one argument: empty sn, missing ts, missing sig, or a serial one
            // character short. All four endpoints must reject every one of them with 400.
            for (String query : new String[] { "sn=&ts=1&sig=s&proxy=http", "sn=" + SN + "&sig=s&proxy=http",
                    "sn=" + SN + "&ts=1&proxy=http", "sn=TESTDEV0001&ts=1&sig=s&proxy=http" }) {
                assertEquals(path + "?" + query, ErrorCode.ARGS_ILLEGAL.getCode(), get(path + "?" + query).getInteger("code"));
            }
        }
        // An unsupported proxy type and a non-numeric ts are also argument errors.
        assertEquals(ErrorCode.ARGS_ILLEGAL.getCode(), call("/establish", "&proxy=ftp").getInteger("code"));
        assertEquals(ErrorCode.ARGS_ILLEGAL.getCode(), get("/forceQuit?sn=" + SN + "&ts=now&sig=s").getInteger("code"));
        // With valid arguments but no port allocated to SN, establish and cleanPort answer 404.
        assertEquals(ErrorCode.GET_DEVICE_PORT_FAILED.getCode(), call("/establish", "&proxy=http").getInteger("code"));
        assertEquals(ErrorCode.GET_DEVICE_PORT_FAILED.getCode(), call("/cleanPort", "").getInteger("code"));
    }

    @Test
    public void scheduledTaskCleansOnlyExpiredTunnels() throws Exception {
        // Port 20002 belongs to a second device whose tunnel expires in an hour. Port 20001 is
        // SN's, but its tunnel row is inserted only after the task has already run several times.
        sql("insert into tbl_acs_ssh_tunnel_port (ip, port, state, sn, domain) values ('127.0.0.1', 20002, 1, 'TESTDEV00002', 'b.tunnel.test')");
        sql("update tbl_acs_ssh_tunnel_port set state = 1, sn = ?, domain = 'a.tunnel.test' where port = 20001", SN);
        // Times are epoch seconds, matching gmt_create and gmt_expire.
        long now = System.currentTimeMillis() / 1000;
        String insert = "insert into tbl_acs_ssh_tunnel (ip, port, sn, state, gmt_create, gmt_expire) values ('127.0.0.1', ?, ?, 'open', ?, ?)";
        sql(insert, 20002, "TESTDEV00002", now, now + 3600);
        Files.write(VHOST, "# a\n".getBytes());
        Files.write(Paths.get(VHOSTS + "TESTDEV00002.conf"), "# b\n".getBytes());
        Process expired = listen(20001);
        Process alive = listen(20002);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // The first runs find no expired tunnel; a later run cleans the one that expires.
            executor.scheduleAtFixedRate(new CleanExpireTunnelTask(), 0, 200, TimeUnit.MILLISECONDS);
            // With a 200 ms period, 500 ms gives runs at 0, 200 and 400 ms, and none of them finds
            // an expired tunnel.
            Thread.sleep(500);
            // An expiry ten seconds in the past makes this tunnel eligible on the next run.
            sql(insert, 20001, SN, now - 100, now - 10);
            assertTrue(expired.waitFor(5, TimeUnit.SECONDS));
        } finally {
            // Waiting for termination lets any run in progress finish before the checks below read
            // the tables.
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        // Only the unexpired row may remain, and its port row, domain, vhost file and process must
        // stay untouched.
        List<Map<String, Object>> tunnels = JdbcUtils.executeQuery(DBUtils.getDataSource(), "select port from tbl_acs_ssh_tunnel");
        assertEquals(1, tunnels.size());
        assertEquals(20002, tunnels.get(0).get("port"));
        assertEquals(SSHPortState.UNUSED.getState(), port(20001).get("state"));
        assertNull(port(20001).get("sn"));
        assertNull(port(20001).get("domain"));
        assertEquals("b.tunnel.test", port(20002).get("domain"));
        assertFalse(Files.exists(VHOST));
        assertTrue(Files.exists(Paths.get(VHOSTS + "TESTDEV00002.conf")));
        assertTrue(alive.isAlive());
        // The second device's process and file are removed here, because @Before does not clear
        // them.
        alive.destroy();
        Files.delete(Paths.get(VHOSTS + "TESTDEV00002.conf"));
    }

    private static JSONObject call(String path, String extra) throws Exception {
        // Adds a fixed ts and sig. The extra text carries any further parameters and must begin
        // with '&'.
        return get(path + "?sn=" + SN + "&ts=1700000000&sig=s" + extra);
    }

    private static JSONObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(base + pathAndQuery).openStream()) {
            // The whole body is read as one token and parsed as JSON. A status of 400 or above
            // makes openStream throw instead.
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static void sql(String sql, Object... args) throws Exception {
        JdbcUtils.execute(DBUtils.getDataSource(), sql, args);
    }

    private static Map<String, Object> port(int port) throws Exception {
        // get(0) throws when there is no row for the port.
        return JdbcUtils.executeQuery(DBUtils.getDataSource(), "select * from tbl_acs_ssh_tunnel_port where port = ?", port).get(0);
    }

    /**
     * A separate process listening on the port, returned once it listens.
     */
    private static Process listen(int port) throws Exception {
        // perl binds with ReuseAddr and prints ok only after the listen succeeds, and $|=1 flushes
        // it at once. It then sleeps 60 s, so exiting within a 5 s wait means something ended it.
        Process process = new ProcessBuilder("perl", "-MIO::Socket::INET", "-e", "$|=1; $s = IO::Socket::INET->new(LocalAddr => '127.0.0.1', LocalPort => "
                + port + ", Listen => 1, ReuseAddr => 1) or die; print qq(ok\\n); sleep 60").start();
        // readLine blocks until ok arrives. It returns null, failing the assert, if perl died, for
        // example because the port was already in use.
        assertEquals("ok", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        return process;
    }

    /**
     * Waits up to 5 s for nginx, reloaded in the background, to answer for the domain with (or
     * without) the vhost's redirect to https.
     */
    private static boolean nginxRedirects(String domain, boolean expected) throws Exception {
        // Fifty tries 100 ms apart make up the 5 s limit.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                socket.getOutputStream().write(("HEAD / HTTP/1.0\r\nHost: " + domain + "\r\n\r\n").getBytes("UTF-8"));
                // The Host header selects the vhost. Only the status line is read, and ' 301 ' in
                // it counts as the redirect being present.
                if (new Scanner(socket.getInputStream()).nextLine().contains(" 301 ") == expected) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
