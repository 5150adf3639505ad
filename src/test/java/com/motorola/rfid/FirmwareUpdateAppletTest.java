/*
 * Drives FirmwareUpdateApplet through an AppletPage against the reader that PageTest starts, and
 * checks what the applet prints and what ends up under the reader's root. Each test starts with an
 * update folder of images and a partitions.properties listing the reader's current versions.
 * startUpdate picks a response.txt and presses Start update. The tests then wait for page lines or
 * status texts.
 */
package com.motorola.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.AppletPage;
import standin.ReaderStandIn;

/**
 * PageTest starts the reader, sets up known_hosts and closes pages and windows after each test.
 */
class FirmwareUpdateAppletTest extends PageTest {

    AppletPage page;
    Path update;

    @BeforeEach
    void openApplet() throws Exception {
        // With these credentials and a session the applet can log in; the last test opens a page
        // without them to see the login fail.
        page = open("FirmwareUpdateApplet", "IPAddress=127.0.0.1", "WebServerSecurity=false", "SessionID=s1",
                "username=admin", "password=secret");
        update = dir.resolve("update");
        write(update.resolve("rootfs.img"), "root file system 2.0");
        write(update.resolve("apps.img"), "applications 1.5");
        write(update.resolve("osupdate.elf"), "updater");
        // The reader starts at rootfs.img 1.0 and apps.img 1.5, so the versions in each test's
        // response decide which images count as outdated.
        write(root.resolve("etc/partitions.properties"), "rootfs.img=1.0\napps.img=1.5\n");
    }

    void startUpdate(String responseFile) throws Exception {
        click(page.applet, "Browse");
        choose(write(update.resolve("response.txt"), responseFile));
        // Both the status text and the Start update button are awaited, so the click does not
        // happen before the chosen file has been taken in.
        waitFor("the response file", () -> "Response file is selected".equals(status(page)) && button(page.applet, "Start update") != null);
        click(page.applet, "Start update");
    }

    @Test
    void startUpdateUploadsTheResponseFileTheOutdatedPartitionsAndTheUpdater() throws Exception {
        // Against 1.0 and 1.5 only rootfs.img is newer, so the test expects rootfs.img to be
        // uploaded and apps.img to stay behind.
        startUpdate("rootfs.img 2.0\napps.img 1.5\n");
        waitForLine(page, "jsShowFirmwareProgress(", "startOSupdate");
        Path reader = root.resolve("var/volatile");
        assertEquals("root file system 2.0", new String(Files.readAllBytes(reader.resolve("rootfs.img"))));
        assertTrue(Files.exists(reader.resolve("response.txt")));
        assertTrue(Files.exists(reader.resolve("osupdate.elf")));
        assertFalse(Files.exists(reader.resolve("apps.img")));
        assertTrue(Files.readAllLines(root.resolve("etc/partitions.properties")).contains("rootfs.img=2.0"));
    }

    @Test
    void withoutTheElfFormThePlainUpdaterIsSentAfterTheDialog() throws Exception {
        // With no osupdate.elf the plain osupdate is used, and the dialog it brings up must be
        // answered with OK before the upload goes on.
        Files.delete(update.resolve("osupdate.elf"));
        write(update.resolve("osupdate"), "plain updater");
        startUpdate("rootfs.img 2.0\n");
        answer("OK");
        waitForLine(page, "jsShowFirmwareProgress(", "startOSupdate");
        assertTrue(Files.exists(root.resolve("var/volatile/osupdate")));
        assertTrue(Files.readAllLines(root.resolve("etc/partitions.properties")).contains("rootfs.img=2.0"));
    }

    @Test
    void aStartOSupdateThatGetsNoReplyEndsTheRun() throws Exception {
        Files.delete(update.resolve("osupdate.elf"));
        write(update.resolve("osupdate"), "plain updater");
        startUpdate("rootfs.img 2.0\n");
        // A one-element array lets the lambda hand the dialog out, so it can be answered only
        // after the reader has been restarted.
        JOptionPane[] dialog = new JOptionPane[1];
        inDialog(JOptionPane.class, pane -> dialog[0] = pane);
        // The reader is replaced while the dialog is still open, so everything after OK goes to
        // the new instance with the settings given here.
        reader.stop();
        reader = ReaderStandIn.start("root=" + root, "user=admin", "password=secret", "http-port=0");
        SwingUtilities.invokeLater(() -> button(dialog[0], "OK").doClick());
        waitForLine(page, "jsHideHourGlass(Mesage)");
        assertEquals("Error: Failed to send / receive data to server", status(page));
        assertTrue(Files.exists(root.resolve("var/volatile/osupdate")));
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a wrong overload stops in a dialog
    void thePagesUploadsStoreUnderTheGivenNameOrWithTheirOwnLogin() throws Exception {
        Path file = write(dir.resolve("app.bin"), "package");
        // The first call sets the login, and the second passes it inline; the two calls check the
        // two putFileToReader overloads, with and without a target name.
        page.command("setUserNamePassWord admin secret");
        assertEquals("putFileToReader returned true", page.command("putFileToReader " + file + " /var/volatile/tmp renamed.bin"));
        assertEquals("putFileToReader returned true", page.command("putFileToReader admin secret " + file + " /var/volatile/log"));
        assertEquals("package", new String(Files.readAllBytes(root.resolve("var/volatile/tmp/renamed.bin"))));
        assertTrue(Files.exists(root.resolve("var/volatile/log/app.bin")));
    }

    @Test
    void updateAllPartitionsAfterItsWarningUploadsEveryPartition() throws Exception {
        // The checkbox has empty text; Cancel on its warning unticks it, and OK on the second
        // click keeps it ticked, so both partitions are uploaded though their versions match.
        click(page.applet, "");
        answer("CANCEL");
        waitFor("the box to be unticked", () -> !button(page.applet, "").isSelected());
        click(page.applet, "");
        answer("OK");
        startUpdate("rootfs.img 1.0\napps.img 1.5\n");
        waitForLine(page, "jsShowFirmwareProgress(", "startOSupdate");
        assertTrue(button(page.applet, "").isSelected());
        assertTrue(Files.exists(root.resolve("var/volatile/apps.img")));
        assertTrue(Files.exists(root.resolve("var/volatile/rootfs.img")));
    }

    @Test
    void responseChecks() throws Exception {
        click(page.applet, "Browse");
        // A response file with another name is turned down, and Start then reports that no
        // response file is selected.
        choose(write(update.resolve("readme.txt"), "rootfs.img 2.0"));
        waitFor("the rejection", () -> "The selected file name is not response.txt".equals(status(page)) && button(page.applet, "Start update") != null);
        click(page.applet, "Start update");
        waitFor("no response file", () -> "Response file is not selected".equals(status(page)));

        startUpdate("rootfs.img 1.0\napps.img 1.5\n");
        waitFor("nothing to update", () -> "All partitions are up to date".equals(status(page)));

        // A line with no version brings the XML response error.
        startUpdate("rootfs.img\n");
        waitFor("the reader's complaint", () -> "Error in XML response".equals(status(page)));

        // A name reaching outside the folder ends in the reboot message without any upload or
        // progress line.
        startUpdate("../outside.img 3.0\n");
        waitForLine(page, "jsshowRebootMessge(../outside.img)");
        assertFalse(Files.exists(root.resolve("var/volatile/outside.img")));
        assertTrue(page.lines.stream().noneMatch(l -> l.startsWith("jsShowFirmwareProgress(")));

        // A page opened without credentials fails to log in on start.
        page = open("FirmwareUpdateApplet", "IPAddress=127.0.0.1");
        startUpdate("rootfs.img 2.0\n");
        waitForLine(page, "jsHideHourGlass(Mesage)");
        assertEquals("incorrect user name or password", status(page));
    }

    @Test
    void theFullSupportCookieFalseDisablesTheButtons() throws Exception {
        // Only the page opened with isFullSupport=false has Browse disabled; the default page
        // keeps it enabled.
        AppletPage limited = open("FirmwareUpdateApplet", "IPAddress=127.0.0.1", "isFullSupport=false");
        assertFalse(button(limited.applet, "Browse").isEnabled());
        assertTrue(button(page.applet, "Browse").isEnabled());
    }
}
