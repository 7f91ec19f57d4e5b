package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.adaptivemedia.interfaces.CDNCacheService;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * CDN purge of an asset's rendition URLs and the retry queue. The CDN is not reachable here: its
 * HTTPS traffic goes to a proxy on this machine that closes every connection, and that notes the
 * state of both assets' URLs whenever a purge is attempted.
 */
class CdnPurgeTest {

    /**
     * Statuses of an asset's URLs in URL order, joined by commas, with NONE for a null status; for
     * example "QUEUED,QUEUED".
     */
    private static final String STATUSES = "select string_agg(coalesce(status, 'NONE'), ',' order by request_url)"
            + " from amd_rendition_url_requests where asset_id=?";

    /**
     * The five-second queue interval brings the retries within the sixty-second waits below.
     */
    private static Integer cloudFrontTenant(String name) throws Exception {
        return TestSupport.saveTenant(TestSupport.unique(name) + ".example", Map.of("Cloud_front_access_key_id", "key-id",
                "Cloud_front_secret_access_key", "secret", "Cloud_front_distribution_id", "distribution",
                "CDN_PURGE_QUEUE_PROCESSOR_INTERVAL_IN_SECONDS", "5"));
    }

    /**
     * Queues the URLs of the renditions of urlAsset under assetId.
     */
    private static void insertUrls(String urlAsset, String assetId, String status, Integer tenantId) throws Exception {
        // Two URLs per asset, so each status string holds two entries.
        for (String url : List.of("/a/" + urlAsset + "/preview", "/a/" + urlAsset + "/thumbnail")) {
            TestSupport.sql("insert into amd_rendition_url_requests(request_url, asset_id, status, tenant_id) values(?,?,?,?)",
                    url, assetId, status, tenantId);
        }
    }

    @Test
    void failedPurgeQueuesTheUrlsAndEachTenantsQueueProcessorRetriesThem() throws Exception {
        // the tenant set up first has URLs queued earlier, which its own schedule retries
        Integer queuedTenantId = cloudFrontTenant("queued");
        Integer tenantId = cloudFrontTenant("cdn");
        String queued = TestSupport.unique("queued");
        String assetId = TestSupport.unique("asset");
        insertUrls(assetId, assetId, "DELIVERED", tenantId);
        // another tenant, one with no CDN, has the same URLs queued: they are not this tenant's
        String elsewhere = TestSupport.unique("elsewhere");
        insertUrls(assetId, elsewhere, "QUEUED", -tenantId);
        List<String> statusesAtPurge = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system choose a free port.
        try (ServerSocket proxy = new ServerSocket(0)) {
            Thread proxyThread = new Thread(() -> {
                while (true) {
                    // Each accepted connection is a purge attempt. The statuses are noted at that
                    // moment, and closing the connection makes the purge fail.
                    try (Socket connection = proxy.accept()) {
                        statusesAtPurge.add("purged " + TestSupport.sql(STATUSES, assetId).get(0)
                                + " queued " + TestSupport.sql(STATUSES, queued).get(0));
                    } catch (Exception e) {
                        // accept fails once the server socket is closed, which ends the thread.
                        return;
                    }
                }
            });
            // Daemon, so a thread still blocked in accept does not keep the JVM alive.
            proxyThread.setDaemon(true);
            proxyThread.start();
            // Routes HTTPS through the local proxy, so the CDN calls reach it instead of the
            // network.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

            CDNCacheService cdn = AdaptiveMediaServiceFactory.getInstance().getServiceFactoryInstance(tenantId)
                    .getCDNCleanupCacheServices().get(0);
            cdn.purgeContent(assetId);
            // At the attempt the URLs were still DELIVERED, so the QUEUED status below comes from
            // the failure.
            assertTrue(String.join(" ", statusesAtPurge).contains("purged DELIVERED,DELIVERED"), "the purge was tried");
            assertEquals(List.of("QUEUED,QUEUED"), TestSupport.sql(STATUSES, assetId));
            // Queued only after the failed purge, so only the queue processor of queuedTenantId
            // can purge them.
            insertUrls(queued, queued, "QUEUED", queuedTenantId);

            // PURGE_STARTED at an attempt shows that a queue processor took the URLs; both
            // tenants' processors must do so.
            TestSupport.waitFor("the queue processors' purges", 60, () -> String.join(" ", statusesAtPurge)
                    .contains("purged PURGE_STARTED,PURGE_STARTED")
                    && String.join(" ", statusesAtPurge).contains("queued PURGE_STARTED,PURGE_STARTED"));
            // The retry fails at the proxy too, so the URLs must return to QUEUED.
            TestSupport.waitFor("the urls queued again", 60,
                    () -> TestSupport.sql(STATUSES, assetId).equals(List.of("QUEUED,QUEUED")));
        } finally {
            // Cleared so that later tests in this JVM connect over HTTPS directly.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            // the tenants' queue processors wait minutes after a purge: their rows go without
            // stopping them
            TestSupport.sql("delete from amd_rendition_url_requests where asset_id in (?,?,?)", assetId, queued, elsewhere);
            TestSupport.sql("delete from amd_tenants where tenant_id in (?,?)", tenantId, queuedTenantId);
        }
    }
}
