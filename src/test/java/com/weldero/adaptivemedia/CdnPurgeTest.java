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
 * CDN purge of an asset's rendition URLs and the retry queue (job 14). The CDN is not reachable
 * here: its HTTPS traffic goes to a proxy on this machine that closes every connection, and that
 * notes the state of the asset's URLs whenever a purge is attempted.
 */
class CdnPurgeTest {

    private static final String STATUSES = "select string_agg(coalesce(status, 'NONE'), ',' order by request_url)"
            + " from amd_rendition_url_requests where asset_id=?";

    @Test
    void failedPurgeQueuesTheUrlsAndTheQueueProcessorRetriesThem() throws Exception {
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("cdn") + ".example", Map.of(
                "Cloud_front_access_key_id", "key-id", "Cloud_front_secret_access_key", "secret",
                "Cloud_front_distribution_id", "distribution"));
        // the shared queue processor of the schedules follows the tenant set up last: with another
        // tenant set up after this one, only the processor that the failed purge hands on retries
        Integer lastTenantId = TestSupport.saveTenant(TestSupport.unique("last") + ".example", Map.of());
        String assetId = TestSupport.unique("asset");
        for (String url : List.of("/a/" + assetId + "/preview", "/a/" + assetId + "/thumbnail")) {
            TestSupport.sql("insert into amd_rendition_url_requests(request_url, asset_id, status, tenant_id) values(?,?,?,?)",
                    url, assetId, "DELIVERED", tenantId);
        }
        List<String> statusesAtPurge = new CopyOnWriteArrayList<String>();
        try (ServerSocket proxy = new ServerSocket(0)) {
            Thread proxyThread = new Thread(() -> {
                while (true) {
                    try (Socket connection = proxy.accept()) {
                        statusesAtPurge.add(TestSupport.sql(STATUSES, assetId).get(0));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            proxyThread.setDaemon(true);
            proxyThread.start();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

            CDNCacheService cdn = AdaptiveMediaServiceFactory.getInstance().getServiceFactoryInstance(tenantId)
                    .getCDNCleanupCacheServices().get(0);
            cdn.purgeContent(assetId);
            assertTrue(statusesAtPurge.contains("DELIVERED,DELIVERED"), "the purge was tried");
            assertEquals(List.of("QUEUED,QUEUED"), TestSupport.sql(STATUSES, assetId));

            TestSupport.waitFor("the queue processor's purge", 60,
                    () -> statusesAtPurge.contains("PURGE_STARTED,PURGE_STARTED"));
            TestSupport.waitFor("the urls queued again", 60,
                    () -> TestSupport.sql(STATUSES, assetId).equals(List.of("QUEUED,QUEUED")));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            // the tenant's queue processor waits minutes after a purge: its rows go without
            // stopping it
            TestSupport.sql("delete from amd_rendition_url_requests where asset_id=?", assetId);
            TestSupport.sql("delete from amd_tenants where tenant_id in (?,?)", tenantId, lastTenantId);
        }
    }
}
