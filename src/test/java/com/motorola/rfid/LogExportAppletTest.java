/*
 * Drives LogExportApplet against the reader, which keeps its logs under var/volatile/log. Before
 * each test a destination folder is picked through Browse. export selects an entry of the export
 * choice and presses Export File, and the tests check which files reach the destination.
 */
package com.motorola.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.AppletPage;

class LogExportAppletTest extends PageTest {

    AppletPage page;
    Path log;
    Path dest;

    @BeforeEach
    void openApplet() throws Exception {
        log = root.resolve("var/volatile/log");
        dest = Files.createDirectories(dir.resolve("dest"));
        // The page gets the reader address and login that PageTest's reader accepts.
        page = open("LogExportApplet", "strIPAddress=127.0.0.1", "strUserName=admin", "strPassWord=secret");
        click(page.applet, "Browse");
        choose(dest);
        // The test waits until the applet has stored the chosen folder in m_destFilePath, so an
        // export can't start with no destination.
        waitFor("the destination", () -> button(page.applet, "Export File") != null
                && dest.toString().equals(((LogExportApplet) page.applet).m_destFilePath));
    }

    /**
     * Index 0 is the system log export and index 1 the customer support export, as the lines the
     * tests wait for show.
     */
    void export(int selection) throws Exception {
        JComboBox<?> choice = field(page.applet, "exportComboBox");
        SwingUtilities.invokeAndWait(() -> choice.setSelectedIndex(selection));
        click(page.applet, "Export File");
    }

    @Test
    void systemLogExportCopiesEverySyslogFile() throws Exception {
        write(log.resolve("syslog"), "today");
        write(log.resolve("syslog.1"), "yesterday");
        write(log.resolve("messages"), "other");
        // known_hosts is emptied, so after OK the applet is expected to write the reader's key
        // line starting with its address.
        Path knownHosts = write(dir.resolve(".ssh/known_hosts"), "");
        export(0);
        answer("OK");
        waitForLine(page, "onNewSettingsSubmit: true");
        assertTrue(Files.readString(knownHosts).startsWith("127.0.0.1 "));
        assertEquals("today", new String(Files.readAllBytes(dest.resolve("syslog"))));
        assertTrue(Files.exists(dest.resolve("syslog.1")));
        assertFalse(Files.exists(dest.resolve("messages")));
    }

    @Test
    void customerSupportExportCopiesOnlyTheNewestDataFile() throws Exception {
        // The old file is dated far in the past, so the file written after it is the newer one.
        Files.setLastModifiedTime(write(log.resolve("MotCSD_old.tgz"), "old"), FileTime.fromMillis(1000000000000L));
        write(log.resolve("MotCSD_new.tgz"), "new");
        export(1);
        waitForLine(page, "generateCustomerSupportDataFile: true");
        assertTrue(Files.exists(dest.resolve("MotCSD_new.tgz")));
        assertFalse(Files.exists(dest.resolve("MotCSD_old.tgz")));
    }

    @Test
    void theFilteredSyslogIsCopiedWhenThePageAsks() throws Exception {
        write(log.resolve("filteredSyslog"), "filtered");
        assertEquals("copyIntermediateSysLogFile returned true", page.command("copyIntermediateSysLogFile"));
        assertEquals("filtered", new String(Files.readAllBytes(dest.resolve("filteredSyslog"))));
    }

    @Test
    void exportWithNoMatchingLogFails() throws Exception {
        export(0);
        waitForLine(page, "onNewSettingsSubmit: false");
        export(1);
        waitForLine(page, "generateCustomerSupportDataFile: false");
        // A failed export leaves the destination folder empty.
        assertEquals(0, dest.toFile().list().length);
    }
}
