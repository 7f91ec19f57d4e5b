/*
 * Runs the encryption key change tool and the password tool end to end, against the same database
 * the test queries directly, and checks both the config file and the tenant password row after
 * each run. The key change test works on a copy of the home directory, so the tools never write to
 * the shared one. It decrypts under the default key, re-encrypts under a new key, then runs both
 * steps again in reverse. The password tool test encrypts and then decrypts in place and checks
 * that the stored text round-trips. Each test creates its own tenant and deletes it at the end.
 */
package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.artesia.common.encryption.encryption.EncryptDecrypt;
import com.weldero.adaptivemedia.admin.storage.TenantDetailStorageManager;
import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The encryption key change tool and the OTMM password tool, run as a user runs them.
 */
class EncryptionToolsTest {

    /**
     * The shared home that other tests also read; here it is only read or copied.
     */
    private static final File HOME = new File(TestSupport.BASE_DIR, "home");
    private static final String DRIVER = "org.postgresql.Driver";
    /**
     * The setting id of the tenant password, used both as the sid column in SQL and as the tenant
     * setting key.
     */
    private static final String PASSWORD = "OTMM_USER_PASSWORD";

    /**
     * Reads jdbc.url from the home's db.properties on each call, so both tools use the database
     * the test itself queries; returns null if that key is absent.
     */
    private static String jdbcUrl() throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(HOME, "data/config/db.properties"))) {
            properties.load(in);
        }
        return properties.getProperty("jdbc.url");
    }

    /**
     * Reads the raw svalue column, bypassing the storage managers, so the test sees exactly what a
     * tool wrote; get(0) needs the tenant to have that row.
     */
    private static String storedPassword(Integer tenantId) throws Exception {
        return TestSupport.sql("select svalue from amd_tenant_settings where tenant_id=? and sid=?", tenantId, PASSWORD).get(0);
    }

    /**
     * Decrypts under the given key, as the program would with that key set.
     */
    private static String decrypt(String key, String text) throws Exception {
        // The key goes through a system property and is cleared in finally, so later decryptString
        // calls in this JVM do not keep using it.
        System.setProperty("encryption.key", key);
        try {
            return EncryptDecrypt.decryptString(text.trim());
        } finally {
            System.clearProperty("encryption.key");
        }
    }

    private static void changeKey(File home, String mode, String key) throws Exception {
        // With a null key, ENCRYPTION_KEY is left out of the environment entirely; two branches
        // are needed because Map.of rejects null values.
        Map<String, String> env = key == null ? Map.of("ADAPTIVE_MEDIA_HOME", home.getPath())
                : Map.of("ADAPTIVE_MEDIA_HOME", home.getPath(), "ENCRYPTION_KEY", key);
        // Arguments after the class name are the database URL, the driver, the mode ("Decrypt" or
        // "Encrypt") and "true".
        TestSupport.runTool(env, "com.weldero.adaptivemedia.utils.ChangeEncryptionKeyUtil", jdbcUrl(), DRIVER, mode, "true");
    }

    @Test
    void encryptionKeyChangeRewritesCfgFilesAndOtmmPasswords() throws Exception {
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("key") + ".example", Map.of(PASSWORD, "otmm-17"));
        File home = TestSupport.newTempDir();
        FileUtils.copyDirectory(HOME, home);
        File dbCfg = new File(home, "data/config/db_SEC.cfg");
        // Decrypted under the default key before any change; both later config states must match
        // this text.
        String plainCfg = EncryptDecrypt.decryptString(Files.readString(dbCfg.toPath()).trim());

        changeKey(home, "Decrypt", null);
        // The Decrypt pass writes the plain config, line by line, under bak/otmm-encryption, and
        // leaves the password row in plain text, which the next assertion reads directly.
        assertEquals(List.of(plainCfg.split("\n")), Files.readAllLines(new File(home, "bak/otmm-encryption/db_SEC.cfg").toPath()));
        assertEquals("otmm-17", storedPassword(tenantId));
        changeKey(home, "Encrypt", "new-key");
        // After Encrypt the config is again a single line of cipher text, and both it and the
        // password decrypt under the new key.
        assertEquals(1, Files.readAllLines(dbCfg.toPath()).size());
        assertEquals(plainCfg, decrypt("new-key", Files.readString(dbCfg.toPath())));
        assertEquals("otmm-17", decrypt("new-key", storedPassword(tenantId)));

        // and back to the key the other tests run with
        changeKey(home, "Decrypt", "new-key");
        // Encrypt with no key re-encrypts under the default key, shown by the plain decryptString
        // below and by the storage manager returning the password.
        changeKey(home, "Encrypt", null);
        assertEquals(plainCfg, EncryptDecrypt.decryptString(Files.readString(dbCfg.toPath()).trim()));
        assertEquals("otmm-17", TenantStorageManager.getInstance().retrieveTenant(tenantId).getSetting(PASSWORD));
        // Removes the tenant row; this is skipped if an earlier assertion fails.
        TenantDetailStorageManager.getInstance().deleteTenant(tenantId);
    }

    @Test
    void otmmPasswordToolEncryptsThenDecryptsThePasswords() throws Exception {
        Integer tenantId = TestSupport.saveTenant(TestSupport.unique("otmm") + ".example", Map.of(PASSWORD, "otmm-18"));
        String stored = storedPassword(tenantId);
        // The first two lines of the decrypted db_SEC.cfg become the tool's second and third
        // arguments; the second line is trimmed of surrounding whitespace.
        String[] credentials = EncryptDecrypt.decryptString(
                Files.readString(new File(HOME, "data/config/db_SEC.cfg").toPath()).trim()).split("\n");
        String tool = "com.weldero.adaptivemedia.utils.EncryptDecryptDataTask";

        // Mode "e" changes the stored row, and decrypting it under the default key gives back the
        // earlier stored text.
        TestSupport.runTool(Map.of(), tool, "e", credentials[0], credentials[1].trim(), jdbcUrl(), DRIVER);
        assertNotEquals(stored, storedPassword(tenantId));
        assertEquals(stored, EncryptDecrypt.decryptString(storedPassword(tenantId)));
        // Mode "d" restores the exact earlier text, and the storage manager still returns the
        // plain password.
        TestSupport.runTool(Map.of(), tool, "d", credentials[0], credentials[1].trim(), jdbcUrl(), DRIVER);
        assertEquals(stored, storedPassword(tenantId));
        assertEquals("otmm-18", TenantStorageManager.getInstance().retrieveTenant(tenantId).getSetting(PASSWORD));
        TenantDetailStorageManager.getInstance().deleteTenant(tenantId);
    }
}
