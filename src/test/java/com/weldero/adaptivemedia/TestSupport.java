package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.weldero.adaptivemedia.admin.entity.TenantDetail;
import com.weldero.adaptivemedia.admin.storage.ClientApplicationDataSource;
import com.weldero.adaptivemedia.admin.storage.TenantDetailStorageManager;
import com.weldero.adaptivemedia.common.DeliveryServiceSettings;
import com.weldero.adaptivemedia.common.Setting;
import com.weldero.adaptivemedia.common.TenantNotificationUtil;
import com.weldero.adaptivemedia.common.TenantSettingsTemplate;
import com.weldero.adaptivemedia.utils.TenantSystemInitializer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Shared fixtures: the database of home/data/config, tenants saved as the admin does, child JVMs
 * started as a user starts the tools, and waiting for background work.
 */
public final class TestSupport {

    /**
     * The working directory at startup, made absolute. Child JVMs run in it, so the relative
     * target/ paths resolve the same there.
     */
    public static final File BASE_DIR = new File("").getAbsoluteFile();

    private static boolean servicesStarted;

    private TestSupport() {
    }

    public static String unique(String prefix) {
        // The first 12 hex digits of a UUID without dashes, e.g. "start" + "3f2a9c0b1d4e".
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public static File newTempDir() throws IOException {
        return Files.createTempDirectory("amd-test").toFile();
    }

    public static Connection connection() throws SQLException {
        return ClientApplicationDataSource.getInstance().getDataSource().getConnection();
    }

    /**
     * Runs a statement with the given parameters; returns the first column of the rows of a query,
     * or the update count of anything else.
     */
    public static List<String> sql(String statement, Object... params) throws SQLException {
        try (Connection conn = connection(); PreparedStatement ps = conn.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, params[i]);
            }
            List<String> rows = new ArrayList<String>();
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            } else {
                // For example "1" after one inserted row. An insert with "returning" gives its
                // rows instead, because execute then returns true.
                rows.add(String.valueOf(ps.getUpdateCount()));
            }
            return rows;
        }
    }

    /**
     * Loads amd.properties and sets up the services of every tenant as the start does, once. The
     * notifications that earlier tests queued name tenants that they have removed since: they are
     * dropped first.
     */
    public static synchronized void startTenantServices() throws Exception {
        // synchronized plus the flag make a second call do nothing, even from another thread.
        if (!servicesStarted) {
            DeliveryServiceSettings.initialize();
            // Notifications queued by earlier tests name tenants that are gone; they are cleared
            // before the receiver starts.
            TenantNotificationUtil.getInstance().getSharedQueue().clear();
            TenantSystemInitializer.initialize();
            servicesStarted = true;
        }
    }

    /**
     * Waits until the notification receiver has taken every queued notification, and a moment
     * more for it to read the tenant it names.
     */
    public static void notificationsTaken() throws Exception {
        waitFor("the tenant notifications", 120, () -> TenantNotificationUtil.getInstance().getSharedQueue().isEmpty());
        // An empty queue means only that every notification was taken, not handled; the second
        // gives the receiver time to read the tenant.
        Thread.sleep(1000);
    }

    /**
     * The settings template with STORAGE_ROOT in a new folder, overridden and extended by the
     * given values.
     */
    public static List<Setting> settings(Map<String, String> values) throws IOException {
        // The template is read only after initialize, since settings may be called before
        // startTenantServices.
        DeliveryServiceSettings.initialize();
        Map<String, String> merged = new LinkedHashMap<String, String>();
        for (Setting template : TenantSettingsTemplate.getInstance().getSettingsTemplate()) {
            // A LinkedHashMap keeps the template's order, and a later put of the same key replaces
            // the value in place.
            merged.put(template.getKey(), template.getValue());
        }
        // Each call gives the tenant a new storage folder. It is put after the template and before
        // the given values, so a value for STORAGE_ROOT still overrides it.
        merged.put("STORAGE_ROOT", newTempDir().getPath());
        merged.putAll(values);
        List<Setting> settings = new ArrayList<Setting>();
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            Setting setting = new Setting();
            setting.setKey(entry.getKey());
            setting.setDescription(entry.getKey());
            setting.setIsCustom("false");
            setting.setValue(entry.getValue());
            settings.add(setting);
        }
        return settings;
    }

    /**
     * Saves a tenant with the template's settings and the given values through the admin storage
     * manager; returns its id.
     */
    public static Integer saveTenant(String host, Map<String, String> values) throws Exception {
        TenantDetail tenant = new TenantDetail();
        tenant.setName(host);
        tenant.setDesc("tenant of " + host);
        tenant.setHost(host);
        tenant.setSettings(settings(values));
        Integer id = TenantDetailStorageManager.getInstance().saveTenant(tenant);
        assertTrue(id > 0, "tenant saved");
        return id;
    }

    public static void waitFor(String what, long seconds, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.call()) {
            // The condition is checked once before the deadline is tested. At 200 ms per pause,
            // 120 seconds allow about 600 checks.
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so the port is
        // only free, not reserved, when it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static File jettyHome() {
        File[] homes = new File(BASE_DIR, "target").listFiles((dir, name) -> name.startsWith("jetty-home-"));
        // Exactly one jetty-home-* folder is accepted; two unpacked versions fail here.
        assertTrue(homes != null && homes.length == 1, "jetty-home unpacked under target/");
        return homes[0];
    }

    /**
     * Starts a JVM on the built classes and libraries, as the README's commands do, with output
     * in the given file.
     */
    public static Process java(Map<String, String> env, File output, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add("target/classes" + File.pathSeparator + "target/lib/*");
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(BASE_DIR).redirectErrorStream(true)
                .redirectOutput(output);
        builder.environment().putAll(env);
        return builder.start();
    }

    /**
     * Runs a tool to its end and checks that it succeeded.
     */
    public static void runTool(Map<String, String> env, String... args) throws Exception {
        File output = File.createTempFile("amd-tool", ".log");
        Process process = java(env, output, args);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "tool ended");
        // exitValue is read only after waitFor returned true; otherwise the assertion above has
        // already failed.
        if (process.exitValue() != 0) {
            fail("tool failed: " + Files.readString(output.toPath()));
        }
    }
}
