/*
 * Checks that rendition cleanup removes the stored files of the right asset and leaves another
 * asset's files alone. Each test records requests in amd_rendition_requests with chosen ages and
 * counts, writes files for two assets where the storage service keeps them, runs one cleanup path
 * and waits for the first asset's directory to vanish. The paths are the tenant's schedule,
 * started through TenantSystemInitializer, BaseRenditionsCleanupService called directly, and
 * SQLRenditionCleanerJob. Tenants get unique hosts, and the shared helper removes their requests
 * and the tenant afterwards.
 */
package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.adaptivemedia.admin.storage.TenantDetailStorageManager;
import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;
import com.weldero.adaptivemedia.utils.BaseRenditionsCleanupService;
import com.weldero.adaptivemedia.utils.SQLRenditionCleanerJob;
import com.weldero.adaptivemedia.utils.TenantSystemInitializer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Rendition cleanup on the tenant's schedule.
 */
class CleanupTest {

    /**
     * Writes an original and a rendition of the asset where the storage service keeps them.
     */
    private static File renditions(Tenant tenant, String assetId) throws Exception {
        // Builds the directory from the same id and repository roots the storage service uses, so
        // the files land where cleanup deletes; the version part is null.
        File dir = new File(RenditionStorageObjectId.buildRenditionStorageObjectId(assetId, null, "original")
                .getDirectoryForRendition(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot()));
        // mkdirs must report that it created the directory, so the assert fails if this asset's
        // directory already exists.
        assertTrue(new File(dir, "original").mkdirs());
        Files.writeString(new File(dir, "original/master.jpg").toPath(), "master");
        Files.writeString(new File(dir, "rendition.jpg").toPath(), "rendition");
        // Returns the asset directory itself, so the caller can check that the whole tree is gone,
        // not just one file.
        return dir;
    }

    /**
     * Records requests of a version of the asset, whose own id is the request's asset id.
     */
    private static void requested(Integer tenantId, String assetId, int daysAgo, int times) throws Exception {
        // Backdates the request by whole days from now; 45, for example, lies well outside a
        // 30-day criterion.
        Timestamp time = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        for (int i = 0; i < times; i++) {
            // Each pass adds an identical row. The served id gets a _v2 suffix while the files
            // from renditions use the plain id, so cleanup has to go by the original asset id.
            TestSupport.sql("insert into amd_rendition_requests(original_asset_id, asset_id, request_start_time, tenant_id)"
                    + " values(?,?,?,?)", assetId, assetId + "_v2", time, tenantId);
        }
    }

    /**
     * Runs the cleanup and waits until the renditions of the first asset are gone; the second
     * asset's stay.
     */
    private static void cleanupDeletesFirstAndKeepsSecond(Integer tenantId, Runnable cleanup, File deleted, File kept)
            throws Exception {
        cleanup.run();
        // Cleanup may finish later than the call, so the test polls for the directory to disappear
        // instead of checking once.
        TestSupport.waitFor("the cleanup", 60, () -> !deleted.exists());
        // Both the rendition and the original of the kept asset must survive.
        assertTrue(new File(kept, "rendition.jpg").exists() && new File(kept, "original/master.jpg").exists());
        TestSupport.sql("delete from amd_rendition_requests where tenant_id=?", tenantId);
        TenantDetailStorageManager.getInstance().deleteTenant(tenantId);
    }

    /**
     * The tenant's cleanup as its schedule runs it when the tenant's services start.
     */
    private static Runnable scheduled(Integer tenantId) {
        // Updating the tenant's services starts its schedule, which is the path that runs cleanup
        // for a live tenant.
        return () -> TenantSystemInitializer.updateTenantServices(tenantId);
    }

    @Test
    void leastUsedCleanupDeletesAssetsNotRequestedWithinTheCriteria() throws Exception {
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("least") + ".example",
                Map.of("CLEANUP_METHOD", "LEAST_USED", "DELETE_RENDITIONS_CRITERIA", "30"));
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(tenantId);
        String old = TestSupport.unique("old");
        String recent = TestSupport.unique("recent");
        // The old asset has three requests, all 45 days old, while the recent one has one that old
        // and one 2 days old. Only recent has a request inside the 30 days, so old's higher count
        // does not save it.
        requested(tenantId, old, 45, 3);
        requested(tenantId, recent, 45, 1);
        requested(tenantId, recent, 2, 1);
        cleanupDeletesFirstAndKeepsSecond(tenantId, scheduled(tenantId), renditions(tenant, old), renditions(tenant, recent));
    }

    @Test
    void usageBasedCleanupDeletesTheLeastUsedTenthOfTheTenantsAssets() throws Exception {
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("usage") + ".example",
                Map.of("CLEANUP_METHOD", "USAGE_BASED"));
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(tenantId);
        // a tenth of the tenant's assets is cleaned, so it brings ten; another tenant brings ninety
        String low = TestSupport.unique("low");
        String top = TestSupport.unique("top");
        // The low asset has one request, 70 days old; the eight others have one each from a day
        // ago and top has five from today, so low is the one the test expects picked.
        requested(tenantId, low, 70, 1);
        requested(tenantId, top, 0, 5);
        for (int i = 0; i < 8; i++) {
            requested(tenantId, TestSupport.unique("other"), 1, 1);
        }
        // The negated id belongs to no saved tenant. If these rows were counted, a tenth of 100
        // would be ten assets and more than low would go.
        TestSupport.sql("insert into amd_rendition_requests(original_asset_id, asset_id, request_start_time, tenant_id)"
                + " select 'elsewhere' || g, 'elsewhere' || g, now(), ? from generate_series(1, 90) g", -tenantId);
        try {
            // Calls the service directly instead of going through the schedule.
            cleanupDeletesFirstAndKeepsSecond(tenantId, () -> new BaseRenditionsCleanupService(tenant).cleanupRenditions(),
                    renditions(tenant, low), renditions(tenant, top));
        } finally {
            // These rows have no saved tenant whose removal would clear them, so they are deleted
            // here in finally.
            TestSupport.sql("delete from amd_rendition_requests where tenant_id=?", -tenantId);
        }
    }

    @Test
    void sqlCleanerJobDeletesTheAssetsThatCleanupSqlSelects() throws Exception {
        // the tenant's own schedule keeps both assets
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("sql") + ".example",
                Map.of("CLEANUP_METHOD", "LEAST_USED", "DELETE_RENDITIONS_CRITERIA", "1000"));
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(tenantId);
        String old = TestSupport.unique("old");
        String recent = TestSupport.unique("recent");
        // Each asset has one request, 100 and 80 days old, so only that age tells them apart for
        // the job.
        requested(tenantId, old, 100, 1);
        requested(tenantId, recent, 80, 1);
        // Runs the job directly, outside the tenant's schedule.
        cleanupDeletesFirstAndKeepsSecond(tenantId, () -> new SQLRenditionCleanerJob(tenant).cleanupRenditions(),
                renditions(tenant, old), renditions(tenant, recent));
    }
}
