/*
 * Opens UserAppApplet on a page and checks two paths. Install with a chosen package uploads it
 * into the reader root's volatile tmp directory and reports its file name to the page through
 * jsSetPkgName. Install without one only sets an error status.
 */
package com.motorola.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.AppletPage;

class UserAppAppletTest extends PageTest {

    @Test
    void installUploadsThePackageAndHandsItsNameToThePage() throws Exception {
        AppletPage page = open("UserAppApplet", "IPAddress=127.0.0.1", "SessionID=s1", "username=admin", "password=secret");
        click(page.applet, "Browse");
        choose(write(dir.resolve("app.pkg"), "package"));
        waitFor("the package", () -> "Package file is selected".equals(status(page)));
        click(page.applet, "Install");
        waitForLine(page, "jsSetPkgName(app.pkg)");
        assertEquals("package", new String(Files.readAllBytes(root.resolve("var/volatile/tmp/app.pkg"))));
    }

    @Test
    void installWithoutAPackageIsAnError() throws Exception {
        // No package is chosen, so Install must stop at the status text without showing the
        // hourglass.
        AppletPage page = open("UserAppApplet", "IPAddress=127.0.0.1");
        click(page.applet, "Install");
        waitFor("the error", () -> "Package file is not selected".equals(status(page)));
        assertTrue(page.lines.stream().noneMatch(l -> l.startsWith("jsShowHourGlass")));
    }
}
