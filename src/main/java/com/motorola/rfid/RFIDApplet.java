/*
 * An applet that reads connection and page settings from its host page, builds an LLRP client, and
 * shows either a tag inventory page or an antenna configuration page in a single tab. init reads
 * the parameters, creates the message handler and client, silences log4j, builds both pages, binds
 * a reflective JavaScript bridge, and then builds the Swing layout on the event thread. showError
 * and showSuccess pass messages to page script functions, either through that bridge or, when it
 * is absent, as a javascript: URL given to the applet context. stop disconnects the client.
 */
package com.motorola.rfid;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JTabbedPane;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.llrp.ltk.types.UnsignedShort;

public class RFIDApplet extends JApplet {

    static final String APPLET_VERSION = "0.3.7";

    ReadTagsPage inventoryPage;
    AntennaConfigPage configPage;
	LLRPMessageHandler msgHandler; // Callback handler for LLRP messages
    /**
     * Stays empty when the IPAddress parameter is absent; init passes it to the LLRPClient.
     */
    String llrpServerIP = "";
    String sessionId = "";
    /**
     * Stays 0 when the Port parameter is absent.
     */
    int llrpServerPort;
    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so a value such as "yes"
     * selects the antenna configuration page.
     */
    boolean isReadTagsPage = true;
    LLRPClient readerClient;
    /**
     * Stays 0 when MaxNumAntennas is absent; it is passed to AntennaConfigPage.
     */
    int maxAntennasSupported;

    /**
     * JSObject's getWindow and eval, found by reflection, and the window they return; all stay
     * null when the class cannot be loaded, and then the message methods fall back to
     * showDocument.
     */
    Method JSOgetWindow = null;
    Method JSOeval = null;
    Object JSwin = null;

    // Use a cached thread pool.
    // Threads will be terminated after 60 seconds of no activity
	ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void init() {
        // Integer.parseInt throws NumberFormatException on a non-numeric Port or MaxNumAntennas,
        // and that exception leaves init.
        if (this.getParameter("IPAddress") != null)
            llrpServerIP = this.getParameter("IPAddress");
        if (this.getParameter("Port") != null)
            llrpServerPort = Integer.parseInt(this.getParameter("Port"));
        if (this.getParameter("MaxNumAntennas") != null)
            maxAntennasSupported = Integer.parseInt(this.getParameter("MaxNumAntennas"));
        if (this.getParameter("sessionID") != null)
        	sessionId = this.getParameter("sessionID");
        if (this.getParameter("isReadTagsPage") != null)
        	isReadTagsPage = Boolean.parseBoolean(this.getParameter("isReadTagsPage"));

        msgHandler = new LLRPMessageHandler();
        // The client is built from the IP address and port read above, so those parameters must be
        // read first.
        readerClient = new LLRPClient(msgHandler, llrpServerIP, llrpServerPort);

        // BasicConfigurator adds a console appender to the root logger, and setting the level to
        // OFF then drops all output that goes through it.
        BasicConfigurator.configure();
        Logger rootLogger = LogManager.getRootLogger();
        rootLogger.setLevel(Level.OFF);

        inventoryPage = new ReadTagsPage(this);
        configPage = new AntennaConfigPage(this, maxAntennasSupported);

        // Bind to the netscape.javascript.JSObject class
        Class JSO;
        try {
            // The class is loaded by name so the applet still loads when it is absent; in that
            // case JSO becomes null and the bridge is skipped.
            JSO = Class.forName("netscape.javascript.JSObject");
        }
        catch (ClassNotFoundException ex) {
            System.out.println(ex.toString());
            JSO = null;
        }
        if (JSO!=null) {
            //Get the methods that implement access to javascript
            Method[] ms = JSO.getMethods();
            // Public methods are matched by name only, and the last match for each name is kept.
            for(int i=0; i<ms.length; i++) {
                if (ms[i].getName().compareTo("getWindow")==0)
                    JSOgetWindow= ms[i];
                else if (ms[i].getName().compareTo("eval")==0)
                    JSOeval = ms[i];
            }

            // Generate the window object
            //First use the JSObject class to get a JSObject for the window
            Object[] args = new Object[1];
            args[0] = this;
            try {
                // getWindow is static, so Method.invoke ignores the JSO receiver; the applet
                // itself is the argument.
                JSwin = JSOgetWindow.invoke(JSO, args);
            }
            catch (IllegalAccessException ex) {
                System.out.println(ex.toString());
            }
            catch (IllegalArgumentException ex) {
                System.out.println(ex.toString());
            }
            catch (InvocationTargetException ex) {
                System.out.println(ex.getTargetException());
            }
        }

        try {
            // The Swing components are built on the event dispatch thread, and invokeAndWait
            // blocks init until the tab exists, so later calls that use TabbedPanes find it set.
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    initComponents();
                    Container content = getContentPane();
                    content.setBackground(new Color(194, 222, 236));
                    // The tab is inserted at index 0 first because showInventoryTab only replaces
                    // the title, component and tooltip at that index.
                    TabbedPanes.insertTab("Inventory Tags       ", null, inventoryPage, "Inventory Tags Page", 0);
                    showInventoryTab(isReadTagsPage);
                    resetErrorStatus();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void start() {
        System.out.println ("RFID Applet Version is " + APPLET_VERSION);
        // An empty message clears any error still shown on the page from an earlier run.
        showError("");
    }

    @Override
    public void stop() {
        // The null check covers stop being called when init did not get as far as creating the
        // client.
        if (readerClient != null) {
            readerClient.Disconnect();
        }
    }

    /** This method is called from within the init() method to
     * initialize the form.
     */
    private void initComponents() {
        TabbedPanes = new javax.swing.JTabbedPane();

        setBackground(new java.awt.Color(194, 222, 236));

        // Inside GroupLayout the explicit preferred sizes in the groups below, 831 by 475, take
        // precedence over this one.
        TabbedPanes.setPreferredSize(new Dimension(889, 517));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The zero-width gap and the pane sit in parallel, so the pane prefers 831 wide and may
        // stretch up to Short.MAX_VALUE; the vertical group does the same with 475.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 831, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(TabbedPanes, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 831, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 475, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(TabbedPanes, GroupLayout.DEFAULT_SIZE, 475, Short.MAX_VALUE))
        );
    }

    // Escapes a message for use inside a single-quoted JavaScript string
    private static String escapeJs(String msg) {
        if (msg == null)
            return null;
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example a\b'c becomes a\\b\'c. A null message returns null, which
        // concatenation turns into the text null.
        return msg.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    // show the error message on the screen
    public void showError(String msg) {
        String url = "javascript:showError('" + escapeJs(msg) + "')";
        if (JSwin!=null) {
            Object [] args = new Object[1];
            args[0] = url;
            try {
                // eval runs the whole string; in JavaScript the leading javascript: parses as a
                // statement label, so the showError call still executes.
                JSOeval.invoke(JSwin, args);
            }
            catch (IllegalAccessException ex) {
                System.out.println("Failed to call Javascript function" + url + " due to exception " + ex.toString());
            }
            catch (IllegalArgumentException ex) {
                System.out.println("Failed to call Javascript function" + url + " due to exception " + ex.toString());
            }
            catch (InvocationTargetException ex) {
                System.out.println("Failed to call Javascript function" + url + " due to exception " + ex.getTargetException());
            }
        }
        else
        {
            try {
                // Without the bridge, the browser is asked to open the javascript: URL; if no URL
                // handler exists for that protocol, MalformedURLException is printed and the
                // message is lost.
                this.getAppletContext().showDocument(new URL(url));
            }
            catch (MalformedURLException ex)
            {
                System.out.print(ex.toString());
            }
        }
    }


    // show success message on the screen
    public void showSuccess(String msg) {
        // Same route as showError, but it calls the page's showSuccess function.
        String url = "javascript:showSuccess('" + escapeJs(msg) + "')";

        if (JSwin!=null) {
            Object [] args = new Object[1];
            args[0] = url;
            try {
                JSOeval.invoke(JSwin, args);
            }
            catch (IllegalAccessException ex) {
                System.out.println("Failed to call Javascript function" + url + " due to exception " + ex.toString());
            }
            catch (IllegalArgumentException ex) {
                System.out.println("Failed to call Javascript function" + url + " due to exception " + ex.toString());
            }
            catch (InvocationTargetException ex) {
                System.out.println("Failed to call Javascript function" + url + " due to exception " + ex.toString());
            }
        }
        else
        {
            try {
                this.getAppletContext().showDocument(new URL(url));
            }
            catch (MalformedURLException ex)
            {
                System.out.print(ex.toString());
            }
        }
    }

    // show the tab window
    public void showInventoryTab(boolean bShow)
    {
        // Only tab 0 exists, so switching pages swaps its content instead of adding a tab.
        if (bShow)
    	{
            TabbedPanes.setTitleAt(0, "Inventory Tags       ");
            TabbedPanes.setComponentAt(0, inventoryPage);
            TabbedPanes.setToolTipTextAt(0, "Inventory Tags Page");
            System.out.println("Read Tags Page Loaded");
    	}
    	else
    	{
            TabbedPanes.setTitleAt(0, "Antenna Configuration");
            TabbedPanes.setComponentAt(0, configPage);
            TabbedPanes.setToolTipTextAt(0, "Antenna Configuration Page");

            // Antenna 1 is loaded and selected whenever the configuration page is shown.
            int antennaId = 1;
            configPage.getCapsAndConfigs(new UnsignedShort(antennaId), false);
            configPage.setSelectedAntenna(antennaId);
            System.out.println("Advanced Antenna Configuration Page Loaded");
    	}
        this.repaint();
    }

    //display error status on the screen
    void setErrorStatus(String errString) {
        // showStatus writes to the applet context's status area, not to the page's script
        // functions.
        this.showStatus(errString);
    }

    //show the inventory tags status on the screen
    void resetErrorStatus() {
        // The default status shown after the layout is built in init.
        this.showStatus("Inventory not started.");
    }

   /**
    * Assigned in initComponents, which must run before any method that touches the tab.
    */
   private JTabbedPane TabbedPanes;

}
