/*
 * Runs an LLRP inventory from a panel of two buttons and a tag table. Start hands a SwingWorker to
 * appletContext.executor, which checks the reader model, connects, cleans up, clears and resumes
 * the message handler, then starts the inventory. On success, done() empties the table, starts a
 * 500 ms timer and enables Stop. Each tick drains the handler's buffered TagReportData into the
 * table, keyed by EPC through tagRows. Stop suspends the handler, stops the timer, drains once
 * more, and then a second worker stops the inventory. Start is re-enabled only once that worker is
 * done.
 */
package com.motorola.rfid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.llrp.ltk.generated.interfaces.EPCParameter;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.types.UnsignedLong_DATETIME;

/**
 * Panel that runs an inventory through appletContext.readerClient and lists every tag the reader
 * reports, one row per EPC. Reader calls run on SwingWorkers and a Swing timer drains the tags
 * that appletContext.msgHandler buffers.
 */
public class ReadTagsPage extends javax.swing.JPanel
{
    /**
     * Supplies readerClient, msgHandler, executor and the status methods that every step of this
     * page uses.
     */
    RFIDApplet appletContext;
    /**
     * Hold the most recent start and stop workers; each click replaces the one before.
     */
    SwingWorker startThread;
    SwingWorker stopThread;
    /**
     * A Swing timer fires on the event dispatch thread, so showReadTags updates the table model
     * there; it is created here but only started after a successful start.
     */
    javax.swing.Timer tagTimer;
    // Row of each EPC in the tag table
    Map<String, Integer> tagRows = new HashMap<String, Integer>();

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public ReadTagsPage(RFIDApplet appletContext)
    {
        initComponents();

        this.appletContext = appletContext;

        // Every 500 ms the buffered tags are moved into the table while an inventory runs.
        tagTimer = new javax.swing.Timer(500, new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                showReadTags();
            }
        });
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents()
    {
        this.StartInventory = new javax.swing.JButton();
        this.StopInventory = new javax.swing.JButton();
        this.AutoMode = new javax.swing.JCheckBox();
        this.TagScrollPane = new javax.swing.JScrollPane();
        this.TagTable = new javax.swing.JTable();

        setBackground(new java.awt.Color(194, 222, 236));
        setPreferredSize(new java.awt.Dimension(889, 517));

        this.StartInventory.setText("Start Inventory");
        this.StartInventory.setToolTipText("Start reading tags");
        this.StartInventory
                .addActionListener(new java.awt.event.ActionListener()
                {
                    public void actionPerformed(java.awt.event.ActionEvent evt)
                    {
                        StartInventoryActionPerformed(evt);
                    }
                });

        this.StopInventory.setText("Stop Inventory");
        this.StopInventory.setToolTipText("Stop reading tags");
        this.StopInventory.setEnabled(false);
        this.StopInventory
                .addActionListener(new java.awt.event.ActionListener()
                {
                    public void actionPerformed(java.awt.event.ActionEvent evt)
                    {
                        StopInventoryActionPerformed(evt);
                    }
                });

        this.AutoMode.setBackground(new java.awt.Color(194, 222, 236));
        this.AutoMode.setText("Auto Mode");
        this.AutoMode.setToolTipText("Let the reader choose the RF mode");

        // Columns 0 to 5 are the indices that showReadTags writes with setValueAt; the model
        // refuses edits, so only the code changes the cells.
        this.TagTable.setModel(new DefaultTableModel(new Object[][] {},
                new String[] { "EPC ID", "Antenna ID", "Peak RSSI",
                        "Tag Seen Count", "First Seen", "Last Seen" })
        {
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        });
        this.TagTable.getColumnModel().getColumn(0).setPreferredWidth(240);
        this.TagScrollPane.setViewportView(this.TagTable);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout
                                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(this.TagScrollPane,
                                        javax.swing.GroupLayout.DEFAULT_SIZE, 865, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(this.StartInventory,
                                                javax.swing.GroupLayout.PREFERRED_SIZE, 160,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(this.StopInventory,
                                                javax.swing.GroupLayout.PREFERRED_SIZE, 160,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(this.AutoMode)))
                        .addContainerGap()));
        layout.setVerticalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout
                                .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(this.StartInventory)
                                .addComponent(this.StopInventory)
                                .addComponent(this.AutoMode))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.TagScrollPane,
                                javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                        .addContainerGap()));
    }// </editor-fold>

    /////////////////////////////////////////////////////////////////////////
    // Handler for Start Inventory button clicked event.
    // Connects, clears the reader and starts the inventory ROSpec.
    /////////////////////////////////////////////////////////////////////////
    private void StartInventoryActionPerformed(java.awt.event.ActionEvent evt)
    {
        appletContext.showStatus("Connecting to " + appletContext.llrpServerIP + ".....");
        appletContext.msgHandler.hasErrorOccured();
        // The checkbox is read here on the event thread and captured as a final local, because
        // doInBackground runs on an executor thread.
        final boolean bAutoMode = this.AutoMode.isSelected();

        // Kept disabled until done() runs, so only one start is in progress at a time.
        StartInventory.setEnabled(false);

        // bRet, threadException and errorString are written in doInBackground and read in done(),
        // which SwingWorker runs on the event thread after doInBackground returns.
        startThread = new SwingWorker<Void,Void>()
        {
            boolean bRet = false;
            Exception threadException = null;
            String errorString = "";

            @Override
            public Void doInBackground()
            {
                try
                {
                    // An empty string clears any error left from an earlier attempt.
                    appletContext.showError("");
                    // isReaderModelFx7500 opens and closes a connection of its own, so it runs
                    // before Connect.
                    appletContext.readerClient.bIsFx7500 = appletContext.readerClient.isReaderModelFx7500();
                    appletContext.readerClient.isAutoModeEnabled = bAutoMode;

                    // Cleanup, the tag buffer reset and the start only happen once Connect returns
                    // true; on false, the reader's last error is appended to the message.
                    bRet = appletContext.readerClient.Connect();
                    if(bRet)
                    {
                        // Clearing and resuming the handler before StartInventory means the buffer
                        // is empty and accepting tags when the inventory begins.
                        appletContext.readerClient.CleanUp();
                        appletContext.msgHandler.clearTagList();
                        appletContext.msgHandler.resume();
                        bRet = appletContext.readerClient.StartInventory();
                        if(bRet)
                        {
                            // The success text also goes through errorString, since done() shows
                            // errorString in either case.
                            errorString = "Inventory started.";
                        }
                        else
                        {
                            errorString = "Failed to start inventory. Try again.";
                            appletContext.showError(errorString);
                        }
                    }
                    else
                    {
                        errorString = "Connection to reader failed : ";
                        errorString += appletContext.readerClient.getLastErrorInfo();
                        appletContext.showError(errorString);
                    }
                }
                catch(Exception e)
                {
                    // Any exception counts as a failed start, so done() re-enables Start and shows
                    // the exception text instead of errorString.
                    threadException = e;
                    bRet = false;
                }
                return null;
            }

            @Override
            public void done()
            {
                // The table and tagRows are cleared together, so row indices start again from 0
                // and stay in step with the map.
                if(bRet)
                {
                    ((DefaultTableModel) TagTable.getModel()).setRowCount(0);
                    tagRows.clear();
                    tagTimer.start();
                    StopInventory.setEnabled(true);
                }
                else
                {
                    // After a failure only Start comes back; Stop stays disabled because nothing
                    // was started.
                    StartInventory.setEnabled(true);
                }

                if(threadException == null)
                {
                    appletContext.setErrorStatus(errorString);
                }
                else
                {
                    appletContext.setErrorStatus(threadException.toString());
                    threadException.printStackTrace();
                }
            }
        };

        // A SwingWorker is a Runnable, so the applet's executor runs it in place of
        // SwingWorker.execute.
        appletContext.executor.execute(startThread);
    }

    /////////////////////////////////////////////////////////////////////////
    // Handler for Stop Inventory button clicked event.
    // StopInventory deletes the ROSpec and disconnects.
    /////////////////////////////////////////////////////////////////////////
    private void StopInventoryActionPerformed(java.awt.event.ActionEvent evt)
    {
        // The handler is suspended and the timer stopped before the last drain, so nothing is
        // added to the buffer after it is read.
        appletContext.msgHandler.suspend();
        tagTimer.stop();
        // Tags that arrived before the suspend are still listed.
        showReadTags();

        // Start stays disabled until the stop worker finishes, so a new start can't overlap the
        // stop still running on the reader.
        StopInventory.setEnabled(false);

        stopThread = new SwingWorker<Void,Void>()
        {
            @Override
            public Void doInBackground()
            {
                // An exception here is kept by the SwingWorker rather than thrown, and done()
                // still runs and re-enables Start.
                appletContext.readerClient.StopInventory();
                return null;
            }

            @Override
            public void done()
            {
                // The row count equals the number of distinct EPCs seen since the last start.
                appletContext.setErrorStatus("Inventory stopped. " + TagTable.getRowCount() + " tags read.");
                StartInventory.setEnabled(true);
            }
        };

        appletContext.executor.execute(stopThread);
    }

    /////////////////////////////////////////////////////////////////////////
    // Moves the buffered tags into the table: a new EPC adds a row, a known
    // EPC updates its row and keeps its first seen time.
    /////////////////////////////////////////////////////////////////////////
    private void showReadTags()
    {
        DefaultTableModel model = (DefaultTableModel) TagTable.getModel();
        TagReportData tag;

        // Loops until getReadTag returns null, so each call empties the whole buffer, not just one
        // tag.
        while(null != (tag = appletContext.msgHandler.getReadTag()))
        {
            String epc = getEPC(tag.getEPCParameter());
            // A null row means this EPC has not been seen since the table was last cleared.
            Integer row = tagRows.get(epc);
            if(null == row)
            {
                // New rows are appended, so the current row count is the index of the added row;
                // this holds because rows are only appended here and only cleared together with
                // tagRows.
                row = Integer.valueOf(model.getRowCount());
                tagRows.put(epc, row);
                // First seen is written only when the row is created, so later reports keep it.
                // For example, a tag seen at 10:00:00.000 and again at 10:00:01.000 keeps
                // 10:00:00.000 in that column, while last seen becomes 10:00:01.000.
                model.addRow(new Object[] { epc, null, null, null,
                        formatTime(tag.getFirstSeenTimestampUTC() == null ? null
                                : tag.getFirstSeenTimestampUTC().getMicroseconds()), null });
            }
            // Each optional field is written only when the report carries it, so a report without
            // it leaves the previous value in the cell.
            if(null != tag.getAntennaID())
                model.setValueAt(tag.getAntennaID().getAntennaID().toInteger(), row, 1);
            if(null != tag.getPeakRSSI())
                model.setValueAt(tag.getPeakRSSI().getPeakRSSI().toInteger(), row, 2);
            if(null != tag.getTagSeenCount())
                model.setValueAt(tag.getTagSeenCount().getTagCount().toInteger(), row, 3);
            if(null != tag.getLastSeenTimestampUTC())
                model.setValueAt(formatTime(tag.getLastSeenTimestampUTC().getMicroseconds()), row, 5);
        }

        // Handler errors are checked once per drain, after the tags are listed.
        if(appletContext.msgHandler.hasErrorOccured())
        {
            appletContext.setErrorStatus(appletContext.msgHandler.getErrorString());
        }
    }

    // EPCs are shown in hex
    private static String getEPC(EPCParameter epcParameter)
    {
        // Both EPC forms are turned into text through their EPC value's toString.
        if(epcParameter instanceof EPC_96)
            return ((EPC_96) epcParameter).getEPC().toString();
        if(epcParameter instanceof EPCData)
            return ((EPCData) epcParameter).getEPC().toString();
        // Any other parameter falls back to its own toString, and a null parameter gives the text
        // "null".
        return String.valueOf(epcParameter);
    }

    // Timestamps are reported in microseconds since 1970
    private static String formatTime(UnsignedLong_DATETIME microseconds)
    {
        // A missing timestamp gives an empty cell rather than a date.
        if(null == microseconds)
            return null;
        // Dividing by 1000 turns microseconds into the milliseconds Date expects, so
        // 1,000,000,123,456 µs becomes 1,000,000,123 ms; the time is formatted in the default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(
                new Date(microseconds.toLong() / 1000));
    }

    // Variables declaration - do not modify
    private javax.swing.JCheckBox       AutoMode;
    private javax.swing.JButton         StartInventory;
    private javax.swing.JButton         StopInventory;
    private javax.swing.JScrollPane     TagScrollPane;
    private javax.swing.JTable          TagTable;
    // End of variables declaration

}
