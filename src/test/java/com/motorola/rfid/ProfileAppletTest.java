/*
 * Drives the profile applet through its Import, Export, Set Active and Delete buttons and checks
 * both the lines the page prints and the files left under the root's etc directory. Each test gets
 * a freshly opened applet from openApplet. File choosers and yes/no prompts are answered through
 * the base class helpers choose and answer. Results are awaited on printed lines, since the
 * applet's work finishes after the click returns.
 */
package com.motorola.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.AppletPage;

class ProfileAppletTest extends PageTest {

    /**
     * Reopened before every test; its lines list holds everything the applet printed through the
     * page, in order.
     */
    AppletPage page;
    Path profiles;

    @BeforeEach
    void openApplet() throws Exception {
        // The name=value words become applet parameters, looked up case-insensitively by
        // AppletPage, so SessionID matches however the applet spells the name.
        page = open("ProfileApplet", "IPAddress=127.0.0.1", "WebServerSecurity=false", "SessionID=s1");
        profiles = root.resolve("etc/profiles");
    }

    /**
     * Wraps the checked IOException so the helper can be called inside waitFor lambdas, as the
     * export test does.
     */
    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void importStoresTheFileAsAProfileAndOverwritesOnlyWhenTheUserAgrees() throws Exception {
        Path door = write(dir.resolve("Door.xml"), "<Profile>A</Profile>");
        click(page.applet, "Import");
        choose(door);
        waitForLine(page, "showProgress(", "<g1:resultCode>0</g1:resultCode>");
        // The stored profile gains a trailing platform line separator, so the expected text adds
        // System.lineSeparator() to the imported content.
        assertEquals("<Profile>A</Profile>" + System.lineSeparator(), read(profiles.resolve("Door.xml")));

        write(door, "<Profile>B</Profile>");
        // Clearing first lets the noneMatch check below see only what this second import printed.
        page.lines.clear();
        click(page.applet, "Import");
        choose(door);
        answer("No");
        // An empty task run with invokeAndWait returns only after event-thread work queued before
        // it, so anything triggered by the No answer has run before the check.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(page.lines.stream().noneMatch(l -> l.startsWith("showProgress(")));
        assertEquals("<Profile>A</Profile>" + System.lineSeparator(), read(profiles.resolve("Door.xml")));

        click(page.applet, "Import");
        choose(door);
        answer("Yes");
        waitForLine(page, "showProgress(", "<g1:resultCode>0</g1:resultCode>");
        assertEquals("<Profile>B</Profile>" + System.lineSeparator(), read(profiles.resolve("Door.xml")));
    }

    @Test
    void importRejectsOtherFileTypesAndEmptyFiles() throws Exception {
        click(page.applet, "Import");
        // The content is XML but the extension is .txt, so rejection is decided by file type, not
        // by content.
        choose(write(dir.resolve("notes.txt"), "<Profile/>"));
        waitForLine(page, "showError(Error: Invalid file type chosen for import. Only XML type file allowed for import.)");

        Path empty = write(dir.resolve("Empty.xml"), "");
        click(page.applet, "Import");
        choose(empty);
        waitForLine(page, "showError(Error: Failed to read file " + empty + ")");
        // A failed read must leave no profile file behind.
        assertFalse(Files.exists(profiles.resolve("Empty.xml")));
    }

    @Test
    void exportSavesTheSelectedProfileAndAsksBeforeReplacingAFile() throws Exception {
        Path saved = dir.resolve("saved.xml");
        // The selection name may carry a trailing asterisk; the expected profile file and messages
        // use the name without it.
        page.command("setSelectedProfile Current Config*");
        click(page.applet, "Export");
        choose(saved);
        waitForLine(page, "showProgress(", "exportProfileFromReader");
        assertEquals(read(profiles.resolve("Current Config.xml")), read(saved));

        write(saved, "old");
        // One-element array so the dialog lambda can hand the chooser back out, since lambdas
        // capture only effectively final locals.
        javax.swing.JFileChooser[] chooser = new javax.swing.JFileChooser[1];
        click(page.applet, "Export");
        inDialog(javax.swing.JFileChooser.class, c -> {
            chooser[0] = c;
            c.setSelectedFile(saved.toFile());
            c.approveSelection();
        });
        answer("No");
        // After No, the same chooser must still be showing, so the user can pick again without
        // reopening it.
        waitFor("the save dialog to stay open", () -> chooser[0] != null && chooser[0].isShowing());
        // Uses invokeLater, not invokeAndWait, because approving opens the modal replace prompt;
        // waiting on it would block this thread before answer could reply.
        SwingUtilities.invokeLater(() -> chooser[0].approveSelection());
        answer("Yes");
        // Polled because the file is rewritten asynchronously after Yes.
        waitFor("the profile to replace the file", () -> !"old".equals(read(saved)));
        assertEquals(read(profiles.resolve("Current Config.xml")), read(saved));
    }

    @Test
    void setActiveActivatesTheSelectedProfileUnlessItIsAlreadyActive() throws Exception {
        write(profiles.resolve("Door.xml"), "<Profile/>");
        page.command("setSelectedProfile Door");
        click(page.applet, "Set Active");
        waitForLine(page, "showProgress(", "<g1:resultCode>0</g1:resultCode>");
        // Unlike imported profiles, active-profile holds the bare name with no line separator.
        assertEquals("Door", read(root.resolve("etc/active-profile")));

        page.command("setSelectedProfile Current Config*");
        click(page.applet, "Set Active");
        // Selecting the already active profile is refused, and active-profile keeps the previous
        // name.
        waitForLine(page, "showError(Current Config is the current active profile.)");
        assertEquals("Door", read(root.resolve("etc/active-profile")));
    }

    @Test
    void deleteRemovesTheSelectedProfile() throws Exception {
        write(profiles.resolve("Door.xml"), "<Profile/>");
        page.command("setSelectedProfile Door*");
        click(page.applet, "Delete");
        waitForLine(page, "showProgress(", "<g1:resultCode>0</g1:resultCode>");
        assertFalse(Files.exists(profiles.resolve("Door.xml")));
        // Only the selected profile is removed.
        assertTrue(Files.exists(profiles.resolve("Current Config.xml")));
    }
}
