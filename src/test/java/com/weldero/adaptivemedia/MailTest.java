/*
 * Starts a GreenMail SMTP server on a free local port, points the host and port global settings at
 * it, and checks what EmailClient sends and when it refuses to send. Global settings are changed
 * in the database and restored in nested finally blocks, in reverse order of setup, so the
 * original values come back even after a failure. A setting is made to vanish by renaming its row
 * with a _HIDDEN suffix and reloading the manager; afterwards every hidden row is renamed back.
 */
package com.weldero.adaptivemedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.weldero.adaptivemedia.admin.storage.GlobalSettingsStorageManager;
import com.weldero.adaptivemedia.common.EmailClient;
import com.weldero.adaptivemedia.common.GlobalSetting;
import com.weldero.adaptivemedia.common.GlobalSettingsManager;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Mail through the SMTP host of the global settings, here a test SMTP server on this machine.
 */
class MailTest {

    /**
     * Reads the current value from the manager's map, writes the new one through the storage
     * manager and returns the old value for restoring; getValue throws NullPointerException if no
     * setting has that name.
     */
    private static String setGlobal(String name, String value) throws Exception {
        GlobalSetting setting = GlobalSettingsManager.getInstance().retrieveAllGlobalSettingsMap().get(name);
        String old = setting.getValue();
        setting.setValue(value);
        GlobalSettingsStorageManager.getInstance().updateGlobalSetting(setting);
        return old;
    }

    private static void hide(String name) throws Exception {
        // Renaming instead of deleting lets the restore step undo it with one update; the reload
        // makes the manager see the rename.
        TestSupport.sql("update amd_global_settings set sname=? where sname=?", name + "_HIDDEN", name);
        GlobalSettingsManager.reload();
    }

    @Test
    void mailReachesTheConfiguredSmtpServer() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestSupport.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        String oldHost = setGlobal("AMD_MAIL_SMTP_HOST", "127.0.0.1");
        String oldPort = setGlobal("AMD_MAIL_SMTP_PORT", String.valueOf(smtp.getSmtp().getPort()));
        try {
            EmailClient.sendMessage(List.of("user@example.com"), "Password reset", "Your password has been reset.");
            // Waits up to 10000 ms for one message in total; the later wait asks for two, counting
            // this one.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage message = smtp.getReceivedMessages()[0];
            assertEquals("Password reset", message.getSubject());
            assertEquals("amd@localhost", message.getFrom()[0].toString());
            assertEquals("user@example.com", message.getAllRecipients()[0].toString());
            assertEquals("Your password has been reset.", ((String) message.getContent()).trim());

            // An empty recipient list fails with DeliveryServiceException instead of sending.
            assertThrows(DeliveryServiceException.class, () -> EmailClient.sendMessage(List.of(), "none", "none"));

            // without a sender row the default sender is used; without a host row nothing is sent
            hide("AMD_MAIL_FROM_ADDRESS");
            try {
                EmailClient.sendMessage(List.of("user@example.com"), "Default sender", "From the default sender.");
                assertTrue(smtp.waitForIncomingEmail(10000, 2));
                assertEquals("admin@mailer.example", smtp.getReceivedMessages()[1].getFrom()[0].toString());
                hide("AMD_MAIL_SMTP_HOST");
                assertThrows(DeliveryServiceException.class,
                        () -> EmailClient.sendMessage(List.of("user@example.com"), "none", "none"));
            } finally {
                // Strips _HIDDEN from every hidden row, so both settings are restored no matter
                // how many were hidden before a failure.
                TestSupport.sql("update amd_global_settings set sname=replace(sname, '_HIDDEN', '') where sname like '%_HIDDEN'");
                GlobalSettingsManager.reload();
            }
        } finally {
            setGlobal("AMD_MAIL_SMTP_HOST", oldHost);
            setGlobal("AMD_MAIL_SMTP_PORT", oldPort);
            smtp.stop();
        }
    }
}
