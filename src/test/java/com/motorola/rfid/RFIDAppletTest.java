/*
 * Runs RFIDApplet against the reader held in the base class's reader field, covering the inventory
 * tab and the antenna configuration tab. The reader's model, hopping flag and root come from
 * readerSettings. A test that needs a different reader stops the running one, changes model or
 * hopping, and starts a new one before opening the applet. Assertions read the applet's private
 * Swing fields and the reader's state by reflection through field. They also wait on printed
 * lines, since reader calls complete after clicks return.
 */
package com.motorola.rfid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.AppletPage;
import standin.ReaderStandIn;

class RFIDAppletTest extends PageTest {

    /**
     * Non-final so a test can switch the model or hopping before restarting the reader; restarting
     * is what makes a change take effect.
     */
    String model = "75004";
    String hopping = "false";

    @Override
    String[] readerSettings() {
        // Read each time a reader starts, so it always reflects the current model and hopping
        // values.
        return new String[] { "root=" + root, "model=" + model, "hopping=" + hopping, "antennas=4" };
    }

    /**
     * isReadTagsPage picks the starting tab; the tests use port 5084 for the running reader and
     * 5085 to get a connection failure.
     */
    AppletPage openRfid(boolean readTags, String sessionId, int port) throws Exception {
        return open("RFIDApplet", "IPAddress=127.0.0.1", "Port=" + port, "MaxNumAntennas=4",
                "sessionID=" + sessionId, "isReadTagsPage=" + readTags);
    }

    /**
     * Returns only after the configuration status line, matched exactly as the applet prints it,
     * so the page's lists are filled.
     */
    AntennaConfigPage configPage(String sessionId) throws Exception {
        AppletPage page = openRfid(false, sessionId, 5084);
        waitForLine(page, "status: Capabilties and Configuration retrieved successfully");
        return ((RFIDApplet) page.applet).configPage;
    }

    /**
     * String.valueOf lets the items compare equal to List.of string literals whatever the combo's
     * element type.
     */
    static List<String> items(JComboBox<?> combo) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(String.valueOf(combo.getItemAt(i)));
        }
        return items;
    }

    @Test
    void startsOnTheTabItsPageAsksForAndStopDisconnects() throws Exception {
        AppletPage tags = openRfid(true, "s", 5084);
        JTabbedPane tabs = find(tags.applet, JTabbedPane.class);
        // The trailing spaces are part of the tab title as the applet sets it.
        assertEquals("Inventory Tags       ", tabs.getTitleAt(0));

        AntennaConfigPage config = configPage("s");
        RFIDApplet applet = config.appletContext;
        assertEquals("Antenna Configuration", find(applet, JTabbedPane.class).getTitleAt(0));
        assertEquals(21, this.<JComboBox<?>>field(config, "TxPowerList").getItemCount());
        assertTrue(this.<JCheckBox>field(config, "Antenna1").isSelected());

        // Connects explicitly so that stop() is shown to tear down a live connection.
        applet.readerClient.Connect();
        applet.stop();
        assertFalse(applet.readerClient.isConnected());
    }

    @Test
    void inventoryListsEveryTagAndSetsTheAutoRfModeOnTheRecognisedModel() throws Exception {
        AppletPage page = openRfid(true, "s", 5084);
        ReadTagsPage tagsPage = ((RFIDApplet) page.applet).inventoryPage;
        SwingUtilities.invokeAndWait(() -> button(tagsPage, "Auto Mode").setSelected(true));
        click(tagsPage, "Start Inventory");
        JTable table = field(tagsPage, "TagTable");
        // Waits for three rows and a third-row count above 1, proving tags keep being reported
        // after their first sighting.
        waitFor("three tags seen again", () -> table.getRowCount() == 3 && table.getValueAt(2, 3) != null && (Integer) table.getValueAt(2, 3) > 1);
        assertEquals("300833b2ddd9014000000001", table.getValueAt(0, 0));
        assertEquals(3, table.getValueAt(2, 1));
        assertEquals(30 - 80 - 3, table.getValueAt(1, 2));
        assertEquals(23, readerRfMode());

        click(tagsPage, "Stop Inventory");
        waitForLine(page, "status: Inventory stopped. 3 tags read.");
    }

    @Test
    void inventoryOnOtherModelsSetsNoRfMode() throws Exception {
        // Restarts the reader as a different model before the applet connects.
        reader.stop();
        model = "12345";
        reader = ReaderStandIn.start(readerSettings());
        AppletPage page = openRfid(true, "s", 5084);
        ReadTagsPage tagsPage = ((RFIDApplet) page.applet).inventoryPage;
        click(tagsPage, "Start Inventory");
        waitForLine(page, "status: Inventory started.");
        assertEquals(-1, readerRfMode());
        assertFalse(((RFIDApplet) page.applet).readerClient.bIsFx7500);
    }

    /**
     * Reaches the reader's private llrp object by reflection, then its rfModeIndex field.
     */
    int readerRfMode() throws Exception {
        Object llrp = field(reader, "llrp");
        return this.<Integer>field(llrp, "rfModeIndex");
    }

    @Test
    void getConfigurationListsPowerAndFixedFrequenciesWithTheCurrentValuesSelected() throws Exception {
        reader.stop();
        // Written while the reader is stopped, so the next start loads antenna 2 as power index 5,
        // hop table 0, channel 3.
        write(root.resolve("etc/antenna-config.properties"), "antenna.2=5,0,3\n");
        reader = ReaderStandIn.start(readerSettings());
        AntennaConfigPage config = configPage("s:A");
        JComboBox<?> power = field(config, "TxPowerList");
        JComboBox<?> frequency = field(config, "TxFrequencyList");
        assertEquals("30.0", power.getSelectedItem());
        assertEquals(List.of("865.7", "866.3", "866.9", "867.5"), items(frequency));
        assertEquals("865.7", frequency.getSelectedItem());

        // Thread-safe list because the listener appends on the event thread while this thread
        // reads.
        List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<Boolean>();
        power.addItemListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
        // Index 1 selects antenna 2, whose persisted settings then show as 14.0 and 866.9.
        SwingUtilities.invokeAndWait(() -> this.<JComboBox<?>>field(config, "AntennaSelector").setSelectedIndex(1));
        click(config, "Get Configuration");
        waitFor("antenna 2's power", () -> "14.0".equals(power.getSelectedItem()));
        // Non-empty and no false means every power-list change fired on the event dispatch thread.
        assertTrue(!onEventThread.isEmpty() && !onEventThread.contains(false));
        assertEquals("10.0", power.getItemAt(0));
        assertEquals("866.9", frequency.getSelectedItem());
        assertTrue(this.<JCheckBox>field(config, "Antenna2").isSelected());
    }

    @Test
    void getConfigurationListsHopTablesWhenTheReaderHops() throws Exception {
        reader.stop();
        hopping = "true";
        reader = ReaderStandIn.start(readerSettings());
        AntennaConfigPage config = configPage("s:A");
        JComboBox<?> frequency = field(config, "TxFrequencyList");
        assertEquals(List.of("1", "2"), items(frequency));
        assertEquals("1", frequency.getSelectedItem());
        assertEquals("Transmit Frequency HopTable ID", this.<javax.swing.JLabel>field(config, "TxFrequencyLabel").getText());

        SwingUtilities.invokeAndWait(() -> frequency.setSelectedIndex(1));
        click(config, "Apply");
        // The page is the applet's AppletContext, so the cast recovers it for waitForLine.
        waitForLine((AppletPage) config.appletContext.getAppletContext(), "status: Configuration setting successful.");
        // Hop table list index 1 shows as ID "2", and the reader stores 2 in the second slot of
        // antenna 1's transmitter triple.
        assertEquals(2, reader.transmitter(1)[1]);
    }

    @Test
    void applySetsPowerIndexAndChannelOnTheCheckedAntennasAndPersists() throws Exception {
        AntennaConfigPage config = configPage("s:A");
        AppletPage page = (AppletPage) config.appletContext.getAppletContext();
        // All selections are made in one event-thread task, so Apply sees them together.
        SwingUtilities.invokeAndWait(() -> {
            this.<JComboBox<?>>field(config, "TxPowerList").setSelectedItem("14.0");
            this.<JComboBox<?>>field(config, "TxFrequencyList").setSelectedIndex(2);
            this.<JCheckBox>field(config, "Antenna3").setSelected(true);
            this.<JCheckBox>field(config, "PersistChanges").setSelected(true);
        });
        click(config, "Apply");
        waitForLine(page, "showSuccess(Configuration setting successful.)");
        // Triples read as power index, hop table, channel. "14.0" is list position 4, and the
        // power index is position plus one, giving 5. Frequency position 2 (866.9) becomes channel
        // 3. Only checked antennas 1 and 3 change; antenna 2 keeps the default 21, 0, 1.
        assertArrayEquals(new int[] { 5, 0, 3 }, reader.transmitter(1));
        assertArrayEquals(new int[] { 5, 0, 3 }, reader.transmitter(3));
        assertArrayEquals(new int[] { 21, 0, 1 }, reader.transmitter(2));

        reader.stop();
        // A fresh reader start keeps antenna 3's values only because PersistChanges was checked.
        reader = ReaderStandIn.start(readerSettings());
        assertArrayEquals(new int[] { 5, 0, 3 }, reader.transmitter(3));
    }

    @Test
    void applyWithoutPersistenceIsLostOnRestart() throws Exception {
        AntennaConfigPage config = configPage("s:A");
        AppletPage page = (AppletPage) config.appletContext.getAppletContext();
        SwingUtilities.invokeAndWait(() -> this.<JComboBox<?>>field(config, "TxPowerList").setSelectedIndex(0));
        click(config, "Apply");
        waitForLine(page, "showSuccess(Configuration setting successful.)");
        // Position 0 ("10.0") sets power index 1; after a restart, the default 21 returns and no
        // properties file exists.
        assertEquals(1, reader.transmitter(1)[0]);
        reader.stop();
        reader = ReaderStandIn.start(readerSettings());
        assertEquals(21, reader.transmitter(1)[0]);
        assertFalse(Files.exists(root.resolve("etc/antenna-config.properties")));
    }

    @Test
    void applyRules() throws Exception {
        AntennaConfigPage config = configPage("s:A");
        RFIDApplet applet = config.appletContext;
        // A config page built after the session changes, and one from an applet opened as viewer,
        // both leave Apply disabled. The new page is built on the event thread, like other Swing
        // components.
        applet.sessionId = "viewer";
        SwingUtilities.invokeAndWait(() -> assertFalse(this.<javax.swing.JButton>field(new AntennaConfigPage(applet, 4), "ApplySettings").isEnabled()));
        assertFalse(this.<javax.swing.JButton>field(configPage("viewer"), "ApplySettings").isEnabled());

        AppletPage page = (AppletPage) config.appletContext.getAppletContext();
        // With every antenna unchecked, Apply must refuse before contacting the reader.
        SwingUtilities.invokeAndWait(() -> this.<JCheckBox>field(config, "Antenna1").setSelected(false));
        click(config, "Apply");
        waitForLine(page, "showError(Please select atleast one antenna.)");

        // Without regulatory capabilities, Apply is refused, and the reader's power stays at its
        // default 21.
        config.regulatoryCaps = null;
        SwingUtilities.invokeAndWait(() -> this.<JCheckBox>field(config, "Antenna1").setSelected(true));
        click(config, "Apply");
        waitForLine(page, "showError(Invalid settings selected. Please retrieve settings first and then try again.)");
        assertEquals(21, reader.transmitter(1)[0]);
    }

    @Test
    void connectionFailuresAreReported() throws Exception {
        AppletPage page = openRfid(false, "s:A", 5085);
        waitForLine(page, "status: WARNING: Connection to reader failed, configurations may not be up to date ");
        RFIDApplet applet = (RFIDApplet) page.applet;
        click(applet.configPage, "Get Configuration");
        waitForLine(page, "showError(Connection to reader failed : failed to connect)");
        // A failed Get Configuration leaves Apply disabled.
        assertFalse(this.<javax.swing.JButton>field(applet.configPage, "ApplySettings").isEnabled());

        click(applet.inventoryPage, "Start Inventory");
        waitForLine(page, "status: Connection to reader failed : failed to connect");
    }

}
