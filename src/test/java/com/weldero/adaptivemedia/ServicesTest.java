/*
 * Exercises the per-tenant services that AdaptiveMediaServiceFactory builds for tenants made in
 * memory, each with a random id and its own temporary STORAGE_ROOT, so the tests do not share
 * rendition files. Rendition ids come from RenditionStorageObjectId.buildObjectIdsFromRequest; the
 * tests use index 0 for the asset's original and index 1 for the requested rendition, and storage,
 * cache and delete calls all take these ids. Further tests cover output file naming and id
 * validation in DeliveryServiceUtils, the in-memory cache under concurrent adds, and shell
 * commands run through ProcessUtils. The command test creates the tenant's executor with
 * ThreadExecutor before submitting and shuts it down afterwards.
 */
package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.adaptivemedia.common.DeliveryServiceSettings;
import com.weldero.adaptivemedia.common.Setting;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.CacheService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageManagerService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObject;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObject.RenditionObjectDataSource;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;
import com.weldero.adaptivemedia.renditions.RenditionRequest;
import com.weldero.adaptivemedia.services.AbstractServiceFactory;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;
import com.weldero.adaptivemedia.services.impl.AzureCDNCacheServiceImpl;
import com.weldero.adaptivemedia.services.impl.BaseTransformerService;
import com.weldero.adaptivemedia.services.impl.CloudFrontCacheServiceImpl;
import com.weldero.adaptivemedia.services.impl.DefaultAuditServiceImpl;
import com.weldero.adaptivemedia.services.impl.DefaultInMemoryCacheImpl;
import com.weldero.adaptivemedia.services.impl.FileSystemRenditionStorageService;
import com.weldero.adaptivemedia.tranformation.ImageProfile;
import com.weldero.adaptivemedia.utils.BaseRenditionsCleanupService;
import com.weldero.adaptivemedia.utils.DeliveryServiceUtils;
import com.weldero.adaptivemedia.utils.ProcessThreadOuput;
import com.weldero.adaptivemedia.utils.ProcessUtils;
import com.weldero.adaptivemedia.utils.ThreadExecutor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Phaser;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The per-tenant services: the factory, rendition storage, the in-memory cache and commands on the
 * tenant's pool.
 */
class ServicesTest {

    /**
     * A transformer that a tenant names in its settings.
     */
    public static class Transformer extends BaseTransformerService {
        /**
         * The factory gets this class only by name, through the RENDITION_TRANSFORMERS_FOR_image
         * setting; the constructor just passes the tenant on to the base service.
         */
        public Transformer(Tenant tenant) {
            super(tenant);
        }
    }

    /**
     * A tenant as the cache holds it, with an id no stored tenant has.
     */
    private static Tenant tenant(Map<String, String> settings) throws Exception {
        DeliveryServiceSettings.initialize();
        Tenant tenant = new Tenant();
        // nextInt(1_000_000) gives 0 to 999,999, so ids fall in 1,000,000 to 1,999,999; two tests
        // can still draw the same id, though the odds are low.
        tenant.setId(1_000_000 + ThreadLocalRandom.current().nextInt(1_000_000));
        // The repository root is the id as text, e.g. "1234567", so each tenant gets its own
        // value.
        tenant.setRepositoryRoot(String.valueOf(tenant.getId()));
        // Copied into a HashMap because the Map.of passed in is immutable and STORAGE_ROOT must be
        // added; a STORAGE_ROOT from the caller would be overwritten.
        Map<String, String> values = new HashMap<String, String>(settings);
        values.put("STORAGE_ROOT", TestSupport.newTempDir().getPath());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Setting setting = new Setting();
            setting.setKey(entry.getKey());
            setting.setValue(entry.getValue());
            tenant.setSetting(setting);
        }
        // The single "thumb" profile; its options "-resize 10x10" are what the naming test relies
        // on to match an inline imageOptions request.
        ImageProfile thumb = new ImageProfile();
        thumb.setProfileName("thumb");
        thumb.setImageOptions("-resize 10x10");
        tenant.setImageProfiles(Map.of("thumb", thumb));
        return tenant;
    }

    /**
     * Called for tenants never registered through createServiceFactoryInstance, and the tests use
     * the returned factory's services directly.
     */
    private static AbstractServiceFactory factory(Tenant tenant) throws Exception {
        return AdaptiveMediaServiceFactory.getInstance().getServiceFactoryInstance(tenant);
    }

    /**
     * Comparing lists of classes checks both the order and the count of configured services.
     */
    private static List<Class<?>> classes(List<?> services) {
        return services.stream().map(Object::getClass).collect(Collectors.toList());
    }

    private static RenditionRequest request(String id, Map<String, String> attributes) {
        RenditionRequest request = new RenditionRequest();
        request.setId(id);
        request.setRenditionType("preview");
        request.setRenditionAttributes(attributes);
        return request;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    void tenantFactoryHoldsTheConfiguredServices() throws Exception {
        Tenant tenant = tenant(Map.of("RENDITION_TRANSFORMERS_FOR_image", Transformer.class.getName()));
        // Registers the factory under the tenant's id, which the id overload on the next line
        // looks up.
        AdaptiveMediaServiceFactory.getInstance().createServiceFactoryInstance(tenant);
        AbstractServiceFactory factory = AdaptiveMediaServiceFactory.getInstance().getServiceFactoryInstance(tenant.getId());
        assertEquals(List.of(DefaultInMemoryCacheImpl.class), classes(factory.getCacheServices()));
        assertEquals(List.of(FileSystemRenditionStorageService.class), classes(factory.getStorageServices()));
        assertEquals(List.of(DefaultAuditServiceImpl.class), classes(factory.getAuditServices()));
        assertEquals(List.of(BaseRenditionsCleanupService.class), classes(factory.getCleanupServices()));
        // Both CDN purge services come back, in this order.
        assertEquals(List.of(CloudFrontCacheServiceImpl.class, AzureCDNCacheServiceImpl.class),
                classes(factory.getCDNCleanupCacheServices()));
        assertEquals(List.of(Transformer.class), classes(factory.getTransformerServices().get("image")));
        // No video transformer setting was given, so no video key exists.
        assertFalse(factory.getTransformerServices().containsKey("video"));

        AdaptiveMediaServiceFactory.getInstance().removeServiceFactoryInstance(tenant.getId());
        // After removal the id lookup returns null instead of building a new factory.
        assertNull(AdaptiveMediaServiceFactory.getInstance().getServiceFactoryInstance(tenant.getId()));
        Tenant broken = tenant(Map.of("RENDITION_TRANSFORMERS_FOR_video", "no.such.Transformer"));
        // A transformer class name that cannot be loaded makes creation fail with
        // DeliveryServiceException.
        assertThrows(DeliveryServiceException.class,
                () -> AdaptiveMediaServiceFactory.getInstance().createServiceFactoryInstance(broken));
    }

    private static RenditionStorageObject object(RenditionStorageObjectId id, String name, String content) {
        RenditionStorageObject object = new RenditionStorageObject();
        object.setId(id);
        object.setName(name);
        // Content comes from the byte array; getBytes uses the platform charset, as do the
        // getBytes calls in the assertions, so the comparisons match.
        object.setDataSource(RenditionObjectDataSource.BYTE_ARRAY);
        object.setContentBytes(content.getBytes());
        return object;
    }

    @Test
    void renditionIsStoredFoundReadAndDeleted() throws Exception {
        Tenant tenant = tenant(Map.of());
        RenditionStorageManagerService storage = factory(tenant).getStorageServices().get(0);
        RenditionStorageObjectId[] ids = RenditionStorageObjectId.buildObjectIdsFromRequest(
                request("ab12345", Map.of("vid", "v2", "prid", "thumb", "smartcrop", "Y")), tenant);
        File dir = new File(tenant.getRenditionRepositoryBasePath(), "a/b1/23/ab12345/v2/smartcrop");
        // With id "ab12345" and vid "v2" plus smartcrop, the rendition directory is
        // a/b1/23/ab12345/v2/smartcrop under the base path: the id's leading characters give the
        // levels "a", "b1" and "23".
        assertEquals(dir.getPath(), ids[1].getDirectoryForRendition(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot()));

        // a new original of the type, a new rendition beside it, then the rendition replaced
        storage.storeRenditionObject(object(ids[0], "asset.jpg", "staged"), "preview");
        storage.storeRenditionObject(object(ids[1], null, "old"), "preview");
        assertArrayEquals("old".getBytes(), storage.getRenditionStorageObject(ids[1],
                RenditionObjectDataSource.BYTE_ARRAY, "preview").getContentBytes());
        // Storing again under the same id replaces the content; the read below returns "new".
        storage.storeRenditionObject(object(ids[1], null, "new"), "preview");
        // The original's name "asset.jpg" becomes its file name in the preview subfolder of the
        // rendition directory, although it was stored through ids[0].
        assertTrue(new File(dir, "preview/asset.jpg").isFile());

        RenditionStorageObject read = storage.getRenditionStorageObject(ids[1], RenditionObjectDataSource.BYTE_ARRAY, "preview");
        assertArrayEquals("new".getBytes(), read.getContentBytes());
        // try-with-resources closes the stream returned for an INPUTSTREAM read.
        try (InputStream in = storage.getRenditionStorageObject(ids[1], RenditionObjectDataSource.INPUTSTREAM, "preview")
                .getContentAsStream()) {
            assertArrayEquals("new".getBytes(), in.readAllBytes());
        }
        assertArrayEquals("staged".getBytes(), storage.getRenditionStorageObject(ids[0],
                RenditionObjectDataSource.BYTE_ARRAY, "preview").getContentBytes());

        // Deleting one rendition returns true and a later read of it gives null;
        // deleteAllRenditionObjects on the original's id then removes the whole directory.
        assertTrue(storage.deleteRenditionObject(ids[1], "preview"));
        assertNull(storage.getRenditionStorageObject(ids[1], RenditionObjectDataSource.BYTE_ARRAY, "preview"));
        storage.deleteAllRenditionObjects(ids[0]);
        assertFalse(dir.exists());
    }

    @Test
    void allRenditionsOfAVersionAreDeletedUpToTheRepositoryRoot() throws Exception {
        Tenant tenant = tenant(Map.of());
        RenditionStorageObjectId[] ids = RenditionStorageObjectId.buildObjectIdsFromRequest(
                request("xy9", Map.of("version", "3")), tenant);
        File base = new File(tenant.getRenditionRepositoryBasePath());
        // With "version" instead of "vid" and the short id "xy9", the path is x/xy9/3: only one
        // prefix level, from the first character.
        File dir = new File(base, "x/xy9/3");
        write(new File(dir, "original/master.tif"), "master");
        write(new File(dir, "preview/asset.jpg"), "staged");
        // The rendition file is named after its rendition id with .jpg, beside the original and
        // preview subfolders.
        write(new File(dir, ids[1].getRenditionId() + ".jpg"), "rendition");
        assertTrue(factory(tenant).getStorageServices().get(0).deleteAllRenditionObjects(ids[0]));
        // Every level down to the base path is removed, not just the version directory, so the
        // base is left empty.
        assertArrayEquals(new String[0], base.list());
    }

    @Test
    void outputNamesAndIdsFollowTheirRules() throws Exception {
        Tenant tenant = tenant(Map.of());
        String inline = DeliveryServiceUtils.getOutputFileName(Map.of("imageOptions", "-resize 10x10", "w", "1"), tenant);
        // Inline imageOptions give a 40-character name; the next line shows the thumb profile with
        // the same options gives the same name, despite the upper-case W key and the extra prclid.
        assertEquals(40, inline.length());
        assertEquals(inline, DeliveryServiceUtils.getOutputFileName(Map.of("prid", "thumb", "W", "1", "prclid", "web"), tenant));
        // A profile id the tenant does not have fails instead of falling back.
        assertThrows(DeliveryServiceException.class, () -> DeliveryServiceUtils.getOutputFileName(Map.of("prid", "none"), tenant));
        // An id of ".." and a version containing "/" are both refused with
        // DeliveryServiceException.
        assertThrows(DeliveryServiceException.class,
                () -> RenditionStorageObjectId.buildObjectIdsFromRequest(request("..", Map.of()), tenant));
        assertThrows(DeliveryServiceException.class,
                () -> RenditionStorageObjectId.buildObjectIdsFromRequest(request("ab12345", Map.of("vid", "a/b")), tenant));
        assertTrue(DeliveryServiceUtils.validateContentType("tnplay"));
        assertFalse(DeliveryServiceUtils.validateContentType("original"));
        // "Original" with "OTHER" passes and "original" with "BITMAP" fails; both inputs differ
        // between the two calls, so these cases don't show which one decides.
        assertTrue(DeliveryServiceUtils.validateDeliveryAssetMap("Original", "OTHER"));
        assertFalse(DeliveryServiceUtils.validateDeliveryAssetMap("original", "BITMAP"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void inMemoryCacheKeepsRenditionsPerTenant() throws Exception {
        Tenant tenant = tenant(Map.of());
        // The raw service from the list is assigned to a typed CacheService, hence the suppressed
        // unchecked warning.
        CacheService<RenditionStorageObject> cache = factory(tenant).getCacheServices().get(0);
        // Another tenant's cache, used to show the entry is not visible across tenants.
        CacheService<RenditionStorageObject> otherCache = factory(tenant(Map.of())).getCacheServices().get(0);
        RenditionStorageObjectId[] ids = RenditionStorageObjectId.buildObjectIdsFromRequest(
                request("cache123", Map.of("version", "1")), tenant);
        RenditionStorageObject original = new RenditionStorageObject();
        RenditionStorageObject rendition = new RenditionStorageObject();
        cache.addRendition(ids[0], original);
        cache.addRendition(ids[1], rendition);
        assertSame(rendition, cache.lookupRendition(ids[1]));
        assertNull(otherCache.lookupRendition(ids[1]));

        // Removing the rendition keeps the original's entry for the same asset.
        cache.removeRendition(ids[1]);
        assertNull(cache.lookupRendition(ids[1]));
        assertSame(original, cache.lookupRendition(ids[0]));
        cache.removeRendition(ids[0]);
        assertNull(cache.lookupRendition(ids[0]));

        // a smart crop's key holds the rendition type too
        RenditionStorageObjectId[] crop = RenditionStorageObjectId.buildObjectIdsFromRequest(
                request("crop789", Map.of("vid", "v9", "smartcrop", "Y", "w", "300")), tenant);
        RenditionStorageObject cropped = new RenditionStorageObject();
        cache.addRendition(crop[0], original);
        cache.addRendition(crop[1], cropped);
        assertSame(cropped, cache.lookupRendition(crop[1]));
        cache.removeRendition(crop[1]);
        assertNull(cache.lookupRendition(crop[1]));
        assertSame(original, cache.lookupRendition(crop[0]));

        // renditions of one asset that threads add at once are all kept
        String busy = TestSupport.unique("busy");
        // Eight thousand ids for one asset, split into eight blocks of 1000 so each thread adds
        // its own range; thread 3 adds r3000 to r3999.
        RenditionStorageObjectId[] busyIds = new RenditionStorageObjectId[8000];
        for (int i = 0; i < busyIds.length; i++) {
            busyIds[i] = RenditionStorageObjectId.buildRenditionStorageObjectId(busy, "r" + i, "preview");
        }
        List<Thread> adders = new ArrayList<Thread>();
        // With eight parties, every thread waits until all eight have arrived, so the adds overlap
        // instead of running one after another.
        Phaser together = new Phaser(8);
        for (int t = 0; t < 8; t++) {
            int first = t * 1000;
            adders.add(new Thread(() -> {
                together.arriveAndAwaitAdvance();
                for (int i = first; i < first + 1000; i++) {
                    cache.addRendition(busyIds[i], rendition);
                }
            }));
        }
        adders.forEach(Thread::start);
        for (Thread adder : adders) {
            adder.join();
        }
        for (RenditionStorageObjectId id : busyIds) {
            // The rendition id in the failure message names the entry that was lost.
            assertSame(rendition, cache.lookupRendition(id), id.getRenditionId());
        }
    }

    @Test
    void commandRunsOnTheTenantsPool() throws Exception {
        // Gives the tenant a pool limit of two threads; the commands below are submitted one at a
        // time.
        Tenant tenant = tenant(Map.of("MAX_PROCESS_THREAD_COUNT", "2"));
        // Builds the tenant's factory before its executors are added; the return value is not
        // used.
        factory(tenant);
        ThreadExecutor.addNewExecutorsForTenant(tenant);
        File dir = TestSupport.newTempDir();
        try {
            // The command runs in dir and its output lines are joined with no separator: if dir is
            // /tmp/x, the output is "/tmp/xdone", and pwd reports the canonical path.
            ProcessThreadOuput output = ProcessUtils.execute(tenant.getId(), "pwd; echo done", dir.getPath(), 0)
                    .get(30, TimeUnit.SECONDS);
            assertTrue(output.getStatus());
            assertEquals(dir.getCanonicalPath() + "done", output.getStandardOutContents());

            ProcessThreadOuput failed = ProcessUtils.execute(tenant.getId(), "echo partial; exit 3", dir.getPath(), 0)
                    .get(30, TimeUnit.SECONDS);
            // A non-zero exit still reports status true, but no standard output comes back.
            assertTrue(failed.getStatus());
            assertNull(failed.getStandardOutContents());

            ProcessThreadOuput notStarted = ProcessUtils.execute(tenant.getId(), "true", dir.getPath() + "/missing", 0)
                    .get(30, TimeUnit.SECONDS);
            // A missing working directory is reported as status false, not as an exception from
            // get.
            assertFalse(notStarted.getStatus());
        } finally {
            // Shuts the tenant's executor down even if an assertion fails.
            ThreadExecutor.shutdownTenantExeecutorSerivce(tenant.getId());
        }
    }
}
