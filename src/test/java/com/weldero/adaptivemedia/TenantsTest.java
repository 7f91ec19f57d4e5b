package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.artesia.common.encryption.encryption.EncryptDecrypt;
import com.weldero.adaptivemedia.admin.entity.AdaptiveMediaUser;
import com.weldero.adaptivemedia.admin.entity.TenantDetail;
import com.weldero.adaptivemedia.admin.storage.ProfilesStorageManager;
import com.weldero.adaptivemedia.admin.storage.TenantDetailStorageManager;
import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;
import com.weldero.adaptivemedia.common.MetadataFilter;
import com.weldero.adaptivemedia.common.Setting;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.TenantCacheManager;
import com.weldero.adaptivemedia.common.TenantNotificationUtil;
import com.weldero.adaptivemedia.services.AbstractServiceFactory;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;
import com.weldero.adaptivemedia.tranformation.ImageProfile;
import com.weldero.adaptivemedia.tranformation.ProfileCollection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tenant administration, tenant lookup and image profiles.
 */
class TenantsTest {

    /**
     * A setting key, not a password. The value the tests store under it is "otmm-secret".
     */
    private static final String PASSWORD = "OTMM_USER_PASSWORD";

    private static final TenantDetailStorageManager ADMIN = TenantDetailStorageManager.getInstance();

    private static AdaptiveMediaUser user(String name) {
        AdaptiveMediaUser user = new AdaptiveMediaUser();
        user.setUserName(name);
        user.setFirstName("First " + name);
        user.setLastName("Last " + name);
        user.setUserStatus("ACTIVE");
        return user;
    }

    private static MetadataFilter filter(String id, String value) {
        MetadataFilter filter = new MetadataFilter();
        filter.setFieldId(id);
        filter.setFieldValue(value);
        return filter;
    }

    private static List<String> userNames(TenantDetail tenant) {
        return tenant.getUsers().stream().map(AdaptiveMediaUser::getUserName).collect(Collectors.toList());
    }

    @BeforeAll
    static void startServices() throws Exception {
        // Runs at most once per JVM (see TestSupport). Every test here depends on the notification
        // receiver that it starts.
        TestSupport.startTenantServices();
    }

    private static AbstractServiceFactory factory(Integer tenantId) {
        return AdaptiveMediaServiceFactory.getInstance().getServiceFactoryInstance(tenantId);
    }

    @Test
    void tenantIsSavedUpdatedAndDeletedWithItsServices() throws Exception {
        String host = TestSupport.unique("admin") + ".example";
        String userA = TestSupport.unique("a");
        String userB = TestSupport.unique("b");
        TenantDetail tenant = new TenantDetail();
        tenant.setName("Admin tenant");
        tenant.setDesc("saved by the admin");
        tenant.setHost(host);
        tenant.setSettings(TestSupport.settings(Map.of(PASSWORD, "otmm-secret")));
        tenant.setUsers(List.of(user(userB), user(userA)));
        tenant.setMetadatafilters(List.of(filter("mime", "jpg,png")));
        Integer id = ADMIN.saveTenant(tenant);
        // Saving a second tenant with a host already registered gives 0 instead of an id.
        assertEquals(Integer.valueOf(0), ADMIN.saveTenant(tenant), "a host is registered once");

        // The stored value must differ from the plain text yet decrypt to it.
        String stored = TestSupport.sql("select svalue from amd_tenant_settings where tenant_id=? and sid=?", id, PASSWORD).get(0);
        assertNotEquals("otmm-secret", stored);
        assertEquals("otmm-secret", EncryptDecrypt.decryptString(stored));
        assertEquals("otmm-secret", TenantStorageManager.getInstance().retrieveTenant(id).getSetting(PASSWORD));
        // The comma-separated filter value comes back as a set per field id: "jpg,png" becomes
        // {jpg, png}.
        assertEquals(Map.of("mime", Set.of("jpg", "png")), TenantStorageManager.getInstance().retrieveMetadataFilters(id));

        TenantDetail read = ADMIN.retrieveTenant(id);
        assertEquals(String.valueOf(id), read.getRepositoryRoot());
        // Users come back sorted by name whatever order they were given in: userB went in first,
        // but "a…" sorts before "b…".
        assertEquals(List.of(userA, userB), userNames(read));
        assertEquals("jpg,png", read.getMetadatafilters().get(0).getFieldValue());
        Setting readPassword = read.getSettings().stream().filter(s -> PASSWORD.equals(s.getKey())).findFirst().get();
        // The password setting is read back with a null value, so an update that sends the
        // settings back as read must keep the stored one.
        assertNull(readPassword.getValue(), "the stored password is never handed out");

        // The CREATE notification must be handled before the factory is looked up.
        TestSupport.notificationsTaken();
        assertNotNull(factory(id));
        assertNotNull(TenantCacheManager.getInstance().getTenant(host));
        // Kept to compare by identity: the update is expected to replace the factory with a new
        // instance.
        AbstractServiceFactory created = factory(id);

        // the settings go back as read: the blank password keeps the stored one
        read.setHost(host + ",alias-" + host);
        read.setUsers(List.of(user(userA + "c")));
        // An empty list removes every filter of the tenant.
        read.setMetadatafilters(new ArrayList<MetadataFilter>());
        ADMIN.updateTenant(read);
        assertEquals("otmm-secret", TenantStorageManager.getInstance().retrieveTenant(id).getSetting(PASSWORD));
        assertEquals(List.of(userA + "c"), userNames(ADMIN.retrieveTenant(id)));
        assertTrue(ADMIN.retrieveMetadataFilters(id).isEmpty());
        // The rebuild goes through the notification queue in the background, so it is polled
        // instead of checked at once.
        TestSupport.waitFor("the tenant's services rebuilt", 120, () -> factory(id) != created
                && TenantCacheManager.getInstance().getTenant("alias-" + host) != null);

        ADMIN.deleteTenant(id);
        TestSupport.waitFor("the tenant's services removed", 120,
                () -> factory(id) == null && TenantCacheManager.getInstance().getTenant(host) == null);
        // The helper returns count(*) as text, so an empty table reads as "0".
        assertEquals(List.of("0"), TestSupport.sql("select count(*) from amd_tenant_settings where tenant_id=?", id));
        assertEquals(List.of("0"), TestSupport.sql("select count(*) from amd_users where user_name=?", userA));
    }

    @Test
    void notificationThatCannotBeAppliedIsSkipped() throws Exception {
        // The tenant is deleted before a CREATE notification is queued for it, so the receiver
        // meets a tenant it cannot read. Removing the other tenant afterwards shows that the
        // receiver went on with later notifications.
        Integer gone = TestSupport.saveTenant(TestSupport.unique("gone") + ".example", Map.of());
        Integer other = TestSupport.saveTenant(TestSupport.unique("other") + ".example", Map.of());
        ADMIN.deleteTenant(gone);
        TenantNotificationUtil.getInstance().addToSharedQueue(gone, TenantNotificationUtil.TenantState.CREATE);
        assertNotNull(factory(other));
        ADMIN.deleteTenant(other);
        TestSupport.waitFor("the other tenant's services removed", 120, () -> factory(other) == null);
    }

    @Test
    void tenantIsFoundByAnyOfItsHostsAndItsRepositoryRootBecomesItsId() throws Exception {
        String name = TestSupport.unique("lookup");
        // The hosts are given with a space after the comma and in mixed case. The lookups below
        // find "B-" through "b-" and "a-…example" through "A-….EXAMPLE".
        Integer id = TestSupport.saveTenant("a-" + name + ".example, B-" + name + ".example", Map.of());
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(id);
        // A root other than the id, with a folder under it, so that the reload below has something
        // to move.
        tenant.setRepositoryRoot("legacy");
        TenantStorageManager.getInstance().updateTenant(tenant);
        File legacy = new File(tenant.getRenditionRepositoryRoot(), "legacy");
        assertTrue(new File(legacy, "x").mkdirs());

        // The reload stores the id as the repository root and moves the old folder's content under
        // a folder named by the id.
        TenantCacheManager.getInstance().reloadTenants();

        Tenant found = TenantCacheManager.getInstance().getTenant("b-" + name + ".example");
        assertEquals(id, found.getId());
        // getTenant also takes a comma list: the unknown first entry is passed over, the second
        // matches, and the cache hands out the same object.
        assertSame(found, TenantCacheManager.getInstance().getTenant("unknown.example,A-" + name + ".EXAMPLE"));
        assertNull(TenantCacheManager.getInstance().getTenant("unknown.example"));
        assertEquals(String.valueOf(id), found.getRepositoryRoot());
        assertEquals(String.valueOf(id), TenantStorageManager.getInstance().retrieveTenant(id).getRepositoryRoot());
        assertFalse(legacy.exists());
        assertTrue(Files.isDirectory(new File(tenant.getRenditionRepositoryRoot(), id + "/x").toPath()));

        // a user's tenant, and the administrators, who have none
        String user = TestSupport.unique("user");
        String administrator = TestSupport.unique("administrator");
        // An administrator row has a null tenant_id, for which retrieveUserMappedTenantId gives 0.
        TestSupport.sql("insert into amd_users(user_name, tenant_id) values(?,?),(?,null)", user, id, administrator);
        assertEquals((int) id, TenantStorageManager.getInstance().retrieveUserMappedTenantId(user));
        assertEquals(0, TenantStorageManager.getInstance().retrieveUserMappedTenantId(administrator));
        List<String> administrators = TenantStorageManager.getInstance().retrieveAllTenantAdminUsers();
        assertTrue(administrators.contains(administrator) && !administrators.contains(user));
        TestSupport.sql("delete from amd_users where user_name=?", administrator);
        ADMIN.deleteTenant(id);
    }

    private static Set<String> names(List<ImageProfile> profiles) {
        // A sorted set, compared by content, so the order in which profiles are returned does not
        // matter.
        return profiles.stream().map(ImageProfile::getProfileName).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void imageProfilesAndProfileCollectionsOfATenant() throws Exception {
        Integer id = TestSupport.saveTenant(TestSupport.unique("profiles") + ".example", Map.of());
        ProfilesStorageManager profiles = ProfilesStorageManager.getInstance();
        // A new tenant starts with exactly one image profile, DEFAULT.
        assertEquals(Set.of("DEFAULT"), names(profiles.retrieveAllImageProfilesByTenantId(id)));

        ImageProfile profile = new ImageProfile();
        profile.setProfileName("thumb");
        profile.setProfileDescription("small");
        profile.setImageOptions("-resize 100x100");
        profiles.addImageProfile(profile, id);
        // Read back to get the profile id that the add assigned.
        ImageProfile thumb = profiles.retrieveAllImageProfilesByTenantId(id).stream()
                .filter(p -> "thumb".equals(p.getProfileName())).findFirst().get();
        thumb.setImageOptions("-resize 200x200");
        profiles.updateImageProfile(thumb, id);

        ProfileCollection collection = new ProfileCollection();
        collection.setName("web");
        collection.setDescription("for the web");
        collection.setProfilesList(List.of(thumb));
        profiles.addProfileCollection(collection, id);
        ProfileCollection web = profiles.retrieveAllProfileCollectionsByTenantId(id).get(0);
        // The collection shows the profile as updated: 200x200, not the 100x100 it was added with.
        assertEquals("-resize 200x200", web.getProfilesList().get(0).getImageOptions());

        ImageProfile defaultProfile = profiles.retrieveAllImageProfilesByTenantId(id).stream()
                .filter(p -> "DEFAULT".equals(p.getProfileName())).findFirst().get();
        web.setName("web2");
        web.setProfilesList(List.of(thumb, defaultProfile));
        profiles.updateProfileCollection(web, id);
        Tenant tenant = TenantStorageManager.getInstance().retrieveTenant(id);
        assertEquals(Set.of("DEFAULT", "thumb"), tenant.getImageProfiles().keySet());
        assertEquals(Set.of("DEFAULT", "thumb"), names(tenant.getProfileCollections().get("web2").getProfilesList()));

        // a collection is only changed by its own tenant
        Integer other = TestSupport.saveTenant(TestSupport.unique("other") + ".example", Map.of());
        // A rename and a delete under another tenant's id must both leave the collection as it
        // was, still named web2.
        web.setName("stolen");
        profiles.updateProfileCollection(web, other);
        profiles.deleteProfileCollection(web.getId(), other);
        assertEquals("web2", profiles.retrieveAllProfileCollectionsByTenantId(id).get(0).getName());

        profiles.deleteProfileCollection(web.getId(), id);
        assertTrue(profiles.retrieveAllProfileCollectionsByTenantId(id).isEmpty());
        profiles.deleteImageProfile(thumb.getProfileId(), id);
        assertEquals(Set.of("DEFAULT"), names(profiles.retrieveAllImageProfilesByTenantId(id)));
        ADMIN.deleteTenant(id);
        ADMIN.deleteTenant(other);
    }
}
