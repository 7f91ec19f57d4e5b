/*
 * Checks the admin storage managers against the shared database, and the settings read through
 * DeliveryServiceSettings and GlobalSettingsManager. Tests that add rows use unique names from
 * TestSupport and delete what they added, so reruns do not collide. Global settings are written
 * through GlobalSettingsStorageManager and read through GlobalSettingsManager, and the reads show
 * the writes without an explicit reload. Settings added to the Others group can be changed and
 * deleted, while a built-in setting such as MINIMUM_PASSWORD_LENGTH can be neither deleted nor
 * emptied.
 */
package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.adaptivemedia.admin.entity.ClientApplication;
import com.weldero.adaptivemedia.admin.storage.ClientApplicationStorageManager;
import com.weldero.adaptivemedia.admin.storage.GlobalSettingsStorageManager;
import com.weldero.adaptivemedia.admin.storage.VersionStorageManager;
import com.weldero.adaptivemedia.common.DeliveryServiceSettings;
import com.weldero.adaptivemedia.common.ErrorMessageConstants;
import com.weldero.adaptivemedia.common.GlobalGroup;
import com.weldero.adaptivemedia.common.GlobalSetting;
import com.weldero.adaptivemedia.common.GlobalSettingsManager;
import com.weldero.adaptivemedia.common.Setting;
import com.weldero.adaptivemedia.common.SettingConstants.DataType;
import com.weldero.adaptivemedia.common.TenantSettingsTemplate;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Client applications, global settings, the version and the settings files.
 */
class SettingsTest {

    @Test
    void clientApplicationIsSavedUpdatedListedAndDeleted() {
        DeliveryServiceSettings.initialize();
        ClientApplicationStorageManager apps = ClientApplicationStorageManager.getInstance();
        String id = TestSupport.unique("app");
        // Saving returns a message string instead of throwing, including for a duplicate client
        // id.
        assertEquals("Successfully registered Client Application : " + id,
                apps.saveClientApplication(new ClientApplication(id, "Viewer", "first")));
        // getClientName reflects each save, update and delete at once.
        assertEquals("Viewer", DeliveryServiceSettings.getClientName(id));
        assertEquals("Client Application already registered with Client Id : " + id,
                apps.saveClientApplication(new ClientApplication(id, "Copy", "second")));

        apps.updateClientApplication(new ClientApplication(id, "Viewer 2", "changed"));
        ClientApplication read = apps.retrieveClientApplication(id);
        assertEquals("Viewer 2", read.getClientName());
        // The record read back carries tenant id 1, which the test never set.
        assertEquals(Integer.valueOf(1), read.getTenantId());
        assertTrue(apps.retrieveAllClientApplications("client_name").stream().anyMatch(a -> id.equals(a.getClientId())));
        assertEquals("Viewer 2", DeliveryServiceSettings.getClientName(id));

        assertEquals("Successfully de-registered Client Application : " + id, apps.deleteClientApplication(id));
        assertNull(apps.retrieveClientApplication(id));
        // After deletion the name lookup falls back to "Default Client App" instead of returning
        // null.
        assertEquals("Default Client App", DeliveryServiceSettings.getClientName(id));
    }

    private static int groupId(String name) throws Exception {
        // Reads the group id straight from amd_global_groups; get(0) throws
        // IndexOutOfBoundsException if no group has that name.
        return Integer.parseInt(TestSupport.sql("select group_id from amd_global_groups where group_name=?", name).get(0));
    }

    private static GlobalSetting setting(int groupId, String name, DataType type, String value) {
        GlobalSetting setting = new GlobalSetting();
        setting.setGroupId(groupId);
        setting.setName(name);
        setting.setDataType(type);
        setting.setValue(value);
        setting.setDescription("set by a test");
        return setting;
    }

    /**
     * The stored setting with another value, as an admin sends it back.
     */
    private static GlobalSetting changed(String name, String value) {
        // The setting must already be stored, or getGroupId throws NullPointerException.
        GlobalSetting stored = GlobalSettingsManager.getInstance().retrieveAllGlobalSettingsMap().get(name);
        GlobalSetting changed = setting(stored.getGroupId(), name, stored.getDataType(), value);
        // The id is copied from the stored row, because setting() leaves it unset.
        changed.setId(stored.getId());
        return changed;
    }

    @Test
    void customGlobalSettingIsAddedUpdatedAndDeletedInOthers() throws Exception {
        GlobalSettingsManager manager = GlobalSettingsManager.getInstance();
        GlobalSettingsStorageManager storage = GlobalSettingsStorageManager.getInstance();
        String name = TestSupport.unique("CUSTOM_");
        storage.addGlobalSetting(setting(groupId("Others"), name, DataType.INTEGER, "5"));
        // Reads the new value with no reload in between.
        assertEquals(Integer.valueOf(5), manager.getIntegerSetting(name));

        storage.updateGlobalSetting(changed(name, "7"));
        // The two-argument form takes a default for when the setting is absent, as the read after
        // deletion shows with 3.
        assertEquals(Integer.valueOf(7), manager.getIntegerSetting(name, 0));
        GlobalSetting notInteger = changed(name, "seven");
        // An INTEGER setting rejects "seven", and the stored 7 is kept.
        assertThrows(DeliveryServiceException.class, () -> storage.updateGlobalSetting(notInteger));
        assertEquals(Integer.valueOf(7), manager.getIntegerSetting(name, 0));

        // Deletion returns the affected row count, 1 here.
        assertEquals(1, storage.deleteGlobalSettingByName(name));
        assertNull(manager.retrieveAllGlobalSettingsMap().get(name));
        assertEquals(Integer.valueOf(3), manager.getIntegerSetting(name, 3));

        // a value with backslashes reads back as saved, also after it is saved again as loaded
        String path = TestSupport.unique("PATH_");
        storage.addGlobalSetting(setting(groupId("Others"), path, DataType.STRING, "C:\\temp\\new"));
        // Saves the value exactly as the manager returned it; the assertion shows that loading and
        // saving neither double nor drop backslashes.
        storage.updateGlobalSetting(changed(path, manager.getStringSetting(path)));
        assertEquals("C:\\temp\\new", manager.getStringSetting(path));
        assertEquals(1, storage.deleteGlobalSettingByName(path));
    }

    @Test
    void defaultGlobalSettingsAreNotCustom() throws Exception {
        GlobalSettingsManager manager = GlobalSettingsManager.getInstance();
        GlobalSettingsStorageManager storage = GlobalSettingsStorageManager.getInstance();
        String name = TestSupport.unique("NOT_CUSTOM_");
        storage.addGlobalSetting(setting(groupId("Security"), name, DataType.STRING, "x"));
        // Adding to Security raises no exception, but the setting never appears in the map.
        assertNull(manager.retrieveAllGlobalSettingsMap().get(name), "only Others takes new settings");

        // A built-in setting: the delete affects zero rows.
        assertEquals(0, storage.deleteGlobalSettingByName("MINIMUM_PASSWORD_LENGTH"));
        GlobalSetting emptied = changed("MINIMUM_PASSWORD_LENGTH", " ");
        // A blank value (a single space) is rejected, and 6 stays in force, matching the text of
        // the password error message.
        assertThrows(DeliveryServiceException.class, () -> storage.updateGlobalSetting(emptied));
        assertEquals(Integer.valueOf(6), manager.getIntegerSetting("MINIMUM_PASSWORD_LENGTH"));
        assertTrue(ErrorMessageConstants.PASSWORD_ERROR_MESSAGE.contains("at least 6 characters"));

        // typed reads: a STRING setting is never read as a number
        assertEquals(Integer.valueOf(9), manager.getIntegerSetting("SHOW_ACTIVE_SESSIONS", 9));
        assertEquals("true", manager.getStringSetting("SHOW_ACTIVE_SESSIONS", "false"));
        GlobalGroup others = manager.retrieveGlobalGroupById(groupId("Others"));
        assertEquals("Others", others.getGroupName());
    }

    @Test
    void versionIsReadAsText() {
        // The version is compared as the string "1.0.0", not parsed.
        assertEquals("1.0.0", VersionStorageManager.getInstance().retrieveVersion());
    }

    @Test
    void settingsFilesAreReadByCategoryAndTemplate() {
        DeliveryServiceSettings.initialize();
        // An exact category and key give the stored "500"; the next lines show an unknown key or
        // category returns the given default, and an unknown category gives getProperties null
        // instead of an empty map.
        assertEquals("500", DeliveryServiceSettings.getPropertyValue("AMD", "THREAD.polling.interval", "1"));
        assertEquals("image,video", DeliveryServiceSettings.getProperties("asset").get("contenttypes"));
        assertEquals("1", DeliveryServiceSettings.getPropertyValue("amd", "missing", "1"));
        assertEquals("1", DeliveryServiceSettings.getPropertyValue("missing", "missing", "1"));
        assertNull(DeliveryServiceSettings.getProperties("missing"));

        // Collectors.toMap throws on a duplicate key or a null value, so this passes only if the
        // template's keys are unique and its values non-null.
        Map<String, String> template = TenantSettingsTemplate.getInstance().getSettingsTemplate().stream()
                .collect(Collectors.toMap(Setting::getKey, Setting::getValue));
        assertEquals("LEAST_USED", template.get("CLEANUP_METHOD"));
        assertEquals("", template.get("OTMM_USER_NAME"), "placeholders are emptied");
        assertEquals("", template.get("OTMM_USER_PASSWORD"));
        // containsAll checks only that these keys are present, not their values or any other keys.
        assertTrue(template.keySet().containsAll(List.of("STORAGE_ROOT", "MAX_PROCESS_THREAD_COUNT",
                "CLEANUP_TASK_INTERVAL_IN_HOURS", "DELETE_RENDITIONS_CRITERIA", "AUDIT_ALLOWED_HEADERS",
                "RENDITION_REQUESTS_AUDIT_BATCH_SIZE", "CDN_PURGE_QUEUE_PROCESSOR_INTERVAL_IN_SECONDS", "OTMM_URL")));
    }
}
