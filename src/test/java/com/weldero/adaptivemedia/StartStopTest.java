/*
 * Tests two ways of running the services: as a child JVM started and stopped with the start and
 * stop commands, and as a jsvc daemon. Each test takes free ports, starts Jetty with jetty.home
 * and jetty.base under HOME, and polls until the root answers 404. It then stops the service and
 * checks that the port no longer answers. The first test also writes a tenant, its settings and an
 * old rendition request straight into the database, then waits for the tenant's cleanup to delete
 * a stored file.
 */
package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starting and stopping the service from the command line and under jsvc, as the README says.
 */
class StartStopTest {

    private static final File HOME = new File(TestSupport.BASE_DIR, "home");
    private static final String SERVICES = "com.weldero.adaptivemedia.daemon.AdaptiveMediaServices";

    /**
     * Yields -1 for any IOException, such as a refused connection, so -1 here means nothing is
     * listening; only the connect wait is bounded.
     */
    private static int httpStatus(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            connection.setConnectTimeout(1000);
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * The same STOP.PORT and STOP.KEY must reach the stop command, or it cannot reach the running
     * service.
     */
    private static List<String> startArguments(int httpPort, int stopPort) {
        return List.of("jetty.home=" + TestSupport.jettyHome(), "jetty.base=" + new File(HOME, "jetty-base"),
                "jetty.http.port=" + httpPort, "STOP.PORT=" + stopPort, "STOP.KEY=test-stop-key");
    }

    @Test
    void serviceStartsWithItsTenantsServicesAndStops() throws Exception {
        // a tenant stored before the start with no repository root, which the start sets to its
        // id; its cleanup deletes an asset not requested for 60 days
        File storageRoot = TestSupport.newTempDir();
        String tenantId = TestSupport.sql("insert into amd_tenants(tenant_name, tenant_host) values(?,?) returning tenant_id",
                "started", TestSupport.unique("start") + ".example").get(0);
        // sql returns the first column as strings, so the id from the returning clause is parsed
        // back into an int for the later inserts.
        int id = Integer.parseInt(tenantId);
        for (String[] setting : new String[][] {{"STORAGE_ROOT", storageRoot.getPath()}, {"CLEANUP_METHOD", "LEAST_USED"},
                {"DELETE_RENDITIONS_CRITERIA", "30"}}) {
            TestSupport.sql("insert into amd_tenant_settings(tenant_id, sid, svalue, is_custom) values(?,?,?,?)",
                    id, setting[0], setting[1], "false");
        }
        // The unique asset id keeps this test's rows and folders apart from those of earlier runs.
        String assetId = TestSupport.unique("started");
        TestSupport.sql("insert into amd_rendition_requests(original_asset_id, asset_id, request_start_time, tenant_id)"
                + " values(?,?,?,?)", assetId, assetId, new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60)), id);
        // The file goes where the storage layout keeps the original rendition of this asset for
        // this tenant, so its disappearance shows that the cleanup ran.
        File rendition = new File(RenditionStorageObjectId.buildRenditionStorageObjectId(assetId, null, "original")
                .getDirectoryForContent(storageRoot.getPath(), tenantId, "original"), "master.jpg");
        // mkdirs returns false if the folder already exists, so this also asserts that the folder
        // is new.
        assertTrue(rendition.getParentFile().mkdirs());
        Files.writeString(rendition.toPath(), "master");

        // freePort closes its socket before returning, so each port is only likely to be free when
        // Jetty binds it.
        int httpPort = TestSupport.freePort();
        int stopPort = TestSupport.freePort();
        List<String> start = new ArrayList<String>(List.of("-DADAPTIVE_MEDIA_HOME=" + HOME, SERVICES, "start"));
        start.addAll(startArguments(httpPort, stopPort));
        File log = File.createTempFile("amd-service", ".log");
        Process service = TestSupport.java(Map.of(), log, start.toArray(new String[0]));
        try {
            // Before Jetty binds the port, httpStatus gives -1, so a 404 from the root shows that
            // Jetty is serving.
            TestSupport.waitFor("Jetty on its port", 120, () -> httpStatus(httpPort) == 404);
            TestSupport.waitFor("the tenant's cleanup", 60, () -> !rendition.exists());

            TestSupport.runTool(Map.of(), "-DADAPTIVE_MEDIA_HOME=" + HOME, SERVICES, "stop", "STOP.PORT=" + stopPort,
                    "STOP.KEY=test-stop-key");
            // The stop tool only sends the request, so the test waits up to 60 seconds for the
            // service JVM itself to exit.
            assertTrue(service.waitFor(60, TimeUnit.SECONDS), "the service ended");
            assertEquals(-1, httpStatus(httpPort));
        } finally {
            // This runs even after a normal exit, so no child JVM or test rows outlive a failed
            // assertion.
            service.destroyForcibly();
            TestSupport.sql("delete from amd_rendition_requests where tenant_id=?", id);
            TestSupport.sql("delete from amd_tenants where tenant_id=?", id);
        }
    }

    @Test
    void daemonStartsAndStopsUnderJsvc() throws Exception {
        // The relative paths resolve against -cwd, which is BASE_DIR.
        StringBuilder classpath = new StringBuilder("target/classes");
        for (File jar : new File(TestSupport.BASE_DIR, "target/lib").listFiles()) {
            classpath.append(File.pathSeparator).append(jar.getPath());
        }
        File pid = new File(TestSupport.newTempDir(), "amd.pid");
        File log = File.createTempFile("amd-jsvc", ".log");
        List<String> jsvc = new ArrayList<String>(List.of("/usr/bin/jsvc", "-home", System.getProperty("java.home"),
                "-cwd", TestSupport.BASE_DIR.getPath(), "-pidfile", pid.getPath(), "-outfile", log.getPath(),
                "-errfile", "&1", "-DADAPTIVE_MEDIA_HOME=" + HOME, "-cp", classpath.toString(),
                "com.weldero.adaptivemedia.daemon.AdaptiveMediaServicessDaemonLinux"));
        int httpPort = TestSupport.freePort();
        List<String> start = new ArrayList<String>(jsvc);
        start.addAll(startArguments(httpPort, TestSupport.freePort()));
        // jsvc must exit with 0 once it has started the daemon.
        assertEquals(0, new ProcessBuilder(start).inheritIO().start().waitFor());
        try {
            TestSupport.waitFor("Jetty on its port", 120, () -> httpStatus(httpPort) == 404);
        } finally {
            // Putting -stop right after the binary reuses the same pidfile and class without the
            // start arguments, so jsvc stops the daemon it started.
            jsvc.add(1, "-stop");
            assertEquals(0, new ProcessBuilder(jsvc).inheritIO().start().waitFor());
        }
        assertFalse(pid.exists());
        assertEquals(-1, httpStatus(httpPort));
        // a stop that started Jetty again would end the JVM on the taken ports before this line
        assertTrue(Files.readString(log.toPath()).contains("Stopped Jetty"));
    }
}
