package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.adaptivemedia.admin.storage.TenantDetailStorageManager;
import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;
import com.weldero.adaptivemedia.utils.SQLRenditionCleanerJob;
import com.weldero.adaptivemedia.utils.TenantSystemInitializer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Rendition cleanup on the tenant's schedule (job 13).
 */
class CleanupTest {

    /**
     * Writes an original and a rendition of the asset where the storage service keeps them.
     */
    private static File renditions(Tenant tenant, String assetId) throws Exception {
        File dir = new File(RenditionStorageObjectId.buildRenditionStorageObjectId(assetId, null, "original")
                .getDirectoryForRendition(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot()));
        assertTrue(new File(dir, "original").mkdirs());
        Files.writeString(new File(dir, "original/master.jpg").toPath(), "master");
        Files.writeString(new File(dir, "rendition.jpg").toPath(), "rendition");
        return dir;
    }

    private static void requested(Integer tenantId, String assetId, int daysAgo, int times) throws Exception {
        Timestamp time = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        for (int i = 0; i < times; i++) {
            TestSupport.sql("insert into amd_rendition_requests(original_asset_id, asset_id, request_start_time, tenant_id)"
                    + " values(?,?,?,?)", assetId, assetId, time, tenantId);
        }
    }

    /**
     * Runs the tenant's cleanup as its schedule does when its services start, and waits until the
     * renditions of the first asset are gone; the second asset's stay.
     */
    private static void cleanupDeletesFirstAndKeepsSecond(Integer tenantId, File deleted, File kept) throws Exception {
        TenantSystemInitializer.updateTenantServices(tenantId);
        TestSupport.waitFor("the cleanup", 60, () -> !deleted.exists());
        assertTrue(new File(kept, "rendition.jpg").exists() && new File(kept, "original/master.jpg").exists());
        TestSupport.sql("delete from amd_rendition_requests where tenant_id=?", tenantId);
        TenantDetailStorageManager.getInstance().deleteTenant(tenantId);
    }

    @Test
    void leastUsedCleanupDeletesAssetsNotRequestedWithinTheCriteria() throws Exception {
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("least") + ".example",
                Map.of("CLEANUP_METHOD", "LEAST_USED", "DELETE_RENDITIONS_CRITERIA", "30"));
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(tenantId);
        String old = TestSupport.unique("old");
        String recent = TestSupport.unique("recent");
        requested(tenantId, old, 45, 3);
        requested(tenantId, recent, 45, 1);
        requested(tenantId, recent, 2, 1);
        cleanupDeletesFirstAndKeepsSecond(tenantId, renditions(tenant, old), renditions(tenant, recent));
    }

    @Test
    void usageBasedCleanupDeletesTheLeastUsedAssets() throws Exception {
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("usage") + ".example",
                Map.of("CLEANUP_METHOD", "USAGE_BASED"));
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(tenantId);
        // a tenth of all assets is cleaned, so this tenant brings ten
        String low = TestSupport.unique("low");
        String top = TestSupport.unique("top");
        requested(tenantId, low, 70, 1);
        requested(tenantId, top, 0, 5);
        for (int i = 0; i < 8; i++) {
            requested(tenantId, TestSupport.unique("other"), 1, 1);
        }
        cleanupDeletesFirstAndKeepsSecond(tenantId, renditions(tenant, low), renditions(tenant, top));
    }

    @Test
    void sqlCleanerJobDeletesTheAssetsThatCleanupSqlSelects() throws Exception {
        // the tenant's own schedule keeps both assets
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("sql") + ".example",
                Map.of("CLEANUP_METHOD", "LEAST_USED", "DELETE_RENDITIONS_CRITERIA", "1000"));
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(tenantId);
        String old = TestSupport.unique("old");
        String recent = TestSupport.unique("recent");
        requested(tenantId, old, 100, 1);
        requested(tenantId, recent, 80, 1);
        File oldRenditions = renditions(tenant, old);
        File recentRenditions = renditions(tenant, recent);
        new SQLRenditionCleanerJob(tenant).cleanupRenditions();
        assertFalse(oldRenditions.exists());
        assertTrue(recentRenditions.exists());
        TestSupport.sql("delete from amd_rendition_requests where tenant_id=?", tenantId);
        TenantDetailStorageManager.getInstance().deleteTenant(tenantId);
    }
}
