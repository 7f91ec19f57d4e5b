/*
 * Runs the rendition request audit end to end against the database: requests go in through
 * RenditionEventDispatcher.addToQueue, and the test counts each tenant's rows in
 * amd_rendition_requests. The tests run in a fixed order because they share one started audit and
 * one tenant with a batch size of 2. The first fills exactly one batch, the second adds a tenant
 * after the start, and the last stops the audit to flush a half-filled batch. Every request
 * carries a Cookie header that the allowed list leaves out, so the stored headers show the
 * filtering.
 */
package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.adaptivemedia.admin.storage.TenantDetailStorageManager;
import com.weldero.adaptivemedia.audit.AuditServiceInitializer;
import com.weldero.adaptivemedia.audit.events.RenditionEventDispatcher;
import com.weldero.adaptivemedia.interfaces.RenditionRequestDetails;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Rendition request audit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuditTest {

    /**
     * Builds a request with two allowed headers and one that is not allowed. Each call gets a
     * fresh hash, and the original and served asset ids are equal, which lets the SQL checks find
     * rows by original_asset_id.
     */
    private static RenditionRequestDetails details(Integer tenantId, String assetId) {
        RenditionRequestDetails details = new RenditionRequestDetails();
        details.setTenantId(tenantId);
        details.setOriginalAssetId(assetId);
        details.setAssetId(assetId);
        details.setVersion(2);
        details.setReqStartTime(Calendar.getInstance());
        details.setUserAgent("AuditTest/1.0");
        details.setQueryParams(Map.of("w", "100"));
        details.setHash(TestSupport.unique("hash"));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "AuditTest/1.0");
        headers.put("Referer", "http://referer.example/" + assetId);
        headers.put("Cookie", "session=secret");
        details.setHeaders(headers);
        details.setRemoteIp("127.0.0.1");
        details.setAction("preview");
        details.setClientId("audit-client");
        return details;
    }

    /**
     * TestSupport.sql returns each row as a string, so a count reads as a list such as ["2"].
     */
    private static final String COUNT = "select count(*) from amd_rendition_requests where tenant_id=?";

    /**
     * A tenant whose batch size the consumer reads when its class loads, at the start.
     */
    private static Integer tenantId;

    @BeforeAll
    static void startAudit() throws Exception {
        // Saved before the audit starts, so its batch size of 2 is read. The allowed headers value
        // contains spaces and an empty entry, and User-Agent and Referer must still be kept.
        tenantId = TestSupport.saveTenant(TestSupport.unique("audit") + ".example",
                Map.of("RENDITION_REQUESTS_AUDIT_BATCH_SIZE", "2", "AUDIT_ALLOWED_HEADERS", "User-Agent, ,Referer"));
        // Starts the audit and then the dispatcher that feeds it; both keep running through all
        // three tests until the last one stops the audit.
        AuditServiceInitializer.start(new String[0]);
        RenditionEventDispatcher.getInstance().start();
    }

    @AfterAll
    static void removeTenant() throws Exception {
        TestSupport.sql("delete from amd_rendition_requests where tenant_id=?", tenantId);
        TenantDetailStorageManager.getInstance().deleteTenant(tenantId);
    }

    @Test
    @Order(1)
    void renditionRequestsReachTheDatabaseInBatchesWithTheAllowedHeaders() throws Exception {
        String first = TestSupport.unique("first");
        RenditionEventDispatcher.addToQueue(details(tenantId, first));
        // A fixed wait gives the audit time to write if it were going to; with the batch size at 2
        // and one request queued, no row may appear yet.
        Thread.sleep(3000);
        assertEquals(List.of("0"), TestSupport.sql(COUNT, tenantId), "the batch is not full yet");

        RenditionEventDispatcher.addToQueue(details(tenantId, TestSupport.unique("second")));
        // The second request fills the batch, so both rows arrive together, and waitFor polls
        // until the count reads 2.
        TestSupport.waitFor("the batch written", 30, () -> TestSupport.sql(COUNT, tenantId).equals(List.of("2")));
        // Joins the request to its stored user agent and parameter rows. The map w=100 becomes the
        // text w=100, and version 2 and the client id are copied, giving
        // AuditTest/1.0|w=100|2|audit-client.
        assertEquals(List.of("AuditTest/1.0|w=100|2|audit-client"), TestSupport.sql(
                "select ua.user_agent || '|' || p.rendition_parameter || '|' || r.asset_version || '|' || r.client_id"
                        + " from amd_rendition_requests r join amd_user_agents ua on ua.user_agent_id = r.user_agent_id"
                        + " join amd_rendition_params p on p.rendition_parameter_id = r.rendition_parameter_id"
                        + " where r.original_asset_id=?", first));
        // Only the two allowed headers are mapped to the request, and Cookie is dropped; ordering
        // by the joined text puts Referer before User-Agent.
        assertEquals(List.of("Referer=http://referer.example/" + first, "User-Agent=AuditTest/1.0"), TestSupport.sql(
                "select h.header_name || '=' || h.header_value from amd_rendition_requests r"
                        + " join amd_request_header_mapping m on m.rendition_request_id = r.rendition_request_id"
                        + " join amd_rendition_request_headers h on h.request_header_id = m.rendition_header_id"
                        + " where r.original_asset_id=? order by 1", first));
    }

    @Test
    @Order(2)
    void tenantAddedAfterTheStartIsAuditedAndTheOthersStillAre() throws Exception {
        // Saved after the audit started, with batch size 1, so each request is written alone and
        // only Referer is kept.
        Integer added = TestSupport.saveTenant(TestSupport.unique("added") + ".example",
                Map.of("RENDITION_REQUESTS_AUDIT_BATCH_SIZE", "1", "AUDIT_ALLOWED_HEADERS", "Referer"));
        try {
            // two batches with the same Referer, longer than a stored header value
            String referer = "http://referer.example/" + TestSupport.unique("long").repeat(100);
            for (int i = 0; i < 2; i++) {
                RenditionRequestDetails request = details(added, TestSupport.unique("added"));
                // Both requests get the same value, so the second write meets a header already
                // recorded by the first, and both rows must still land.
                request.getHeaders().put("Referer", referer);
                RenditionEventDispatcher.addToQueue(request);
            }
            TestSupport.waitFor("the added tenant's requests", 30, () -> TestSupport.sql(COUNT, added).equals(List.of("2")));
            // Taken as a baseline because the first test left its two rows for this tenant in
            // place.
            String before = TestSupport.sql(COUNT, tenantId).get(0);
            RenditionEventDispatcher.addToQueue(details(tenantId, TestSupport.unique("third")));
            RenditionEventDispatcher.addToQueue(details(tenantId, TestSupport.unique("fourth")));
            // The two requests fill the first tenant's batch of 2, which shows that adding a
            // tenant did not disturb the audit already running for it.
            TestSupport.waitFor("the other tenant's batch", 30,
                    () -> Integer.parseInt(TestSupport.sql(COUNT, tenantId).get(0)) == Integer.parseInt(before) + 2);
        } finally {
            // Runs in finally, so a failed wait still leaves no extra tenant behind for the last
            // test.
            TestSupport.sql("delete from amd_rendition_requests where tenant_id=?", added);
            TenantDetailStorageManager.getInstance().deleteTenant(added);
        }
    }

    /**
     * Last: the audit does not start again in this JVM.
     */
    @Test
    @Order(3)
    void requestsOfAnUnfilledBatchAreWrittenOnStop() throws Exception {
        String unfilled = TestSupport.unique("unfilled");
        String count = "select count(*) from amd_rendition_requests where original_asset_id=?";
        // One request against a batch of 2 stays unwritten, as the zero count after the wait
        // confirms.
        RenditionEventDispatcher.addToQueue(details(tenantId, unfilled));
        Thread.sleep(3000);
        assertEquals(List.of("0"), TestSupport.sql(count, unfilled));
        // The count is checked right after, with no wait, so stop must write the pending partial
        // batch before it returns.
        AuditServiceInitializer.stop();
        assertEquals(List.of("1"), TestSupport.sql(count, unfilled));
    }
}
