/*
 * An applet that lets a user pick a local destination folder and one of two export kinds, then
 * hands the export off to functions in the hosting page's JavaScript. The public copy methods
 * fetch remote log files through WebUtils into that folder. They use the host address and
 * credentials that come from applet parameters or the public setters. The destination path,
 * selection index and credentials are plain fields shared by the GUI handlers and the copy
 * methods. During a copy the Export button is disabled as a busy indicator.
 */
package com.motorola.rfid;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.plaf.metal.MetalFileChooserUI;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class LogExportApplet extends JApplet {

    /**
     * Destination folder for copies. It starts empty, is set to the JVM working directory during
     * init and is replaced by Browse. Export is refused while it is empty.
     */
    String m_destFilePath = "";
    /**
     * Host handed to each new WebUtils. The strIPAddress parameter or setIPAddress replaces this
     * default.
     */
    String m_strIPAddress = "203.0.113.10";
    /**
     * Credentials stay empty unless the strUserName/strPassWord parameters or setUserNamePassWord
     * supply them.
     */
    String m_strUserName = "";
    String m_strPassWord = "";
    /**
     * Mirrors the combo selection: 0 is System Log and 1 is Customer Support Data File. Only the
     * combo listener updates it, so the default 0 matches the initially selected entry.
     */
    int m_iSelectionIndex = 0;

    /**
     * Initialization method that will be called after the applet is loaded into
     * the browser.
     */
    @Override
    public void init() {
        // Execute a job on the event-dispatching thread; creating this applet's GUI.

        if (getParameter("strIPAddress") != null) {
            // A missing parameter leaves the field's default untouched.
            m_strIPAddress = getParameter("strIPAddress");
        }
        if (getParameter("strUserName") != null) {
            m_strUserName = getParameter("strUserName");
        }
        if (getParameter("strPassWord") != null) {
            m_strPassWord = getParameter("strPassWord");
        }

        try {
            // invokeAndWait makes init block until the components exist and are laid out on the
            // event thread. Anything thrown while building the GUI is only printed.
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    initComponents();
                    Container content = getContentPane();
                    content.setBackground(new Color(194, 222, 236));
                    // This must follow initComponents, because it enables or disables buttons
                    // created there.
                    CheckBrowerCompatibility();
                    // The default destination is the JVM working directory, shown in the read-only
                    // path field.
                    m_destFilePath = System.getProperty("user.dir");
                    filePathField.setText(m_destFilePath);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the page's script for the isFullSupport cookie. Only a result equal to the String
     * "false" disables the combo, Browse and Export; any other value enables them. If the script
     * call throws JSException, the message is printed and the controls keep their current state.
     */
    private void CheckBrowerCompatibility() {
        JSObject window = JSObject.getWindow(this);
        try {
            Object isFeatSupported = window.eval("javascript:YAHOO.util.Cookie.get('isFullSupport')");
            System.out.println("CheckBrowerCompatibility : " + isFeatSupported.toString());
            if (isFeatSupported.equals("false")) {
                exportFileButton.setEnabled(false);
                exportComboBox.setEnabled(false);
                browseButton.setEnabled(false);
            } else {
                exportFileButton.setEnabled(true);
                exportComboBox.setEnabled(true);
                browseButton.setEnabled(true);
            }
        } catch (JSException ex) {
            System.out.println("CheckBrowerCompatibility exception : " + ex.getMessage());
        }
    }

    /**
     * This method is called from within the init() method to initialize the
     * form's components and layout.
     */
    private void initComponents() {

        browseButton = new JButton();
        filePathLabel = new JLabel();
        filePathField = new JTextField();
        exportComboBox = new JComboBox();
        exportFileButton = new JButton();
        exportLabel = new JLabel();

        setBackground(new Color(194, 222, 236));
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // The preferred size of 458x200 is what the layout below is built around.
        setPreferredSize(new Dimension(458, 200));

        browseButton.setText("Browse");
        browseButton.setToolTipText("Select destination file path");
        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        filePathLabel.setText("File Path:");

        // The field is read-only, so the path can change only through Browse, which keeps it in
        // step with m_destFilePath.
        filePathField.setEditable(false);
        filePathField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                filePathFieldActionPerformed(evt);
            }
        });

        // Entry order defines the indices tested in exportFileButtonActionPerformed. Reordering
        // these strings changes which page function Export calls.
        exportComboBox.setModel(new DefaultComboBoxModel(new String[]{"System Log", "Customer Support Data File"}));
        exportComboBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exportComboBoxActionPerformed(evt);
            }
        });

        exportFileButton.setText("Export File");
        exportFileButton.setToolTipText("Export the selected file to local host");
        exportFileButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exportFileButtonActionPerformed(evt);
            }
        });

        exportLabel.setText("Export:");
        exportLabel.setAlignmentX(0.5F);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, a label column sits next to a stretchable column holding the combo and
        // path field, followed by Browse. Export is on its own row, 175 px from the left and 110
        // px wide.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(filePathLabel, GroupLayout.DEFAULT_SIZE, 47, Short.MAX_VALUE).addComponent(exportLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(exportComboBox, 0, 312, Short.MAX_VALUE).addComponent(filePathField)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(browseButton).addContainerGap()).addGroup(layout.createSequentialGroup().addGap(175, 175, 175).addComponent(exportFileButton, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // Vertically there are three rows: combo with its label, path field with label and Browse
        // on a shared baseline, then Export.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(exportComboBox, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addComponent(exportLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(filePathLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE).addComponent(browseButton).addComponent(filePathField, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(exportFileButton).addContainerGap()));

        getAccessibleContext().setAccessibleName("");
    }

    private void browseButtonActionPerformed(ActionEvent evt) {
        BrowseFile();
    }

    /**
     * sMsg is not used. The button's changed text and disabled state serve as the busy indicator,
     * and hideHourGlass undoes both.
     */
    public void showHourGlass(String sMsg) {
        exportFileButton.setText("Please wait");
        exportFileButton.setEnabled(false);
    }

    public void hideHourGlass() {
        exportFileButton.setText("Export File");
        exportFileButton.setEnabled(true);
    }

    // Status messages are not displayed.
    public void setStatus(String msg) {
    }

    /**
     * The chooser runs inside doPrivileged so it can read the local file system under applet
     * restrictions. The PrivilegedAction's return value is always null and is ignored.
     */
    public void BrowseFile() {
        AccessController.doPrivileged(new PrivilegedAction<String>() {

            public String run() {
                JFrame parent = new JFrame();
                JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                // The cast requires the Metal look and feel. Reflection reaches the chooser's
                // private file-name field and disables it, so a folder can be chosen only by
                // navigating, not by typing.
                MetalFileChooserUI ui = ((MetalFileChooserUI) chooser.getUI());
                Field field = null;
                try {
                    field = MetalFileChooserUI.class.getDeclaredField("fileNameTextField");
                } catch (NoSuchFieldException ex) {
                    Logger.getLogger(LogExportApplet.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SecurityException ex) {
                    Logger.getLogger(LogExportApplet.class.getName()).log(Level.SEVERE, null, ex);
                }
                field.setAccessible(true);

                JTextField tf = null;
                try {
                    tf = (JTextField) field.get(ui);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(LogExportApplet.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(LogExportApplet.class.getName()).log(Level.SEVERE, null, ex);
                }
                tf.setEditable(false);
                tf.setEnabled(false);
                // Select a folder
                chooser.setDialogTitle("Browse destination folder path");
                // Only directories can be selected, and the all-files filter is removed.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setAcceptAllFileFilterUsed(false);

                // If the user cancels, the previous path is kept. The temporary parent frame is
                // disposed either way.
                if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                    m_destFilePath = chooser.getSelectedFile().toString();
                    filePathField.setText(m_destFilePath);
                }
                parent.dispose();
                return null;
            }
        });
    }

    private void filePathFieldActionPerformed(ActionEvent evt) {
    }

    private void exportFileButtonActionPerformed(ActionEvent evt) {
        // Both rejected cases end in setStatus, which displays nothing, so the click simply has no
        // effect.
        if (m_destFilePath.equals("") || null == m_destFilePath) {
            setStatus("Folder does not exist");
            return;
        } else {
            System.out.println(m_destFilePath);

            // Rejects indices outside the two combo entries, such as -1 when the combo has no
            // selection.
            if (m_iSelectionIndex < 0 || m_iSelectionIndex > 1) {
                setStatus("File export selection is wrong");
                return;
            } else {
                // Nothing is copied here. Index 0 evaluates onNewSettingsSubmit() in the page and
                // index 1 evaluates generateCustomerSupportDataFile(); the copying happens in the
                // public copy methods.
                JSObject window = JSObject.getWindow(this);
                if (m_iSelectionIndex == 0) {
                    window.eval("onNewSettingsSubmit()");
                } else {
                    window.eval("generateCustomerSupportDataFile()");
                }
            }
        }
        return;
    }

    private void exportComboBoxActionPerformed(ActionEvent evt) {
        // getSelectedIndex returns -1 when nothing is selected, and the export handler rejects
        // that value.
        m_iSelectionIndex = exportComboBox.getSelectedIndex();
    }

    /**
     * Copies the remote files matching the syslo* pattern into m_destFilePath. A fresh WebUtils is
     * built on each call from the current address, port 22 and credentials, so setter changes take
     * effect on the next copy. The Export button stays disabled during the copy, and WebUtils'
     * boolean result is returned.
     */
    public boolean copyFullSysLogFile() {
        System.out.println("copyFullSysLogFile is called");
        boolean bRetVal = false;
        WebUtils sftpUtil = new WebUtils(m_strIPAddress, 22, m_strUserName, m_strPassWord);
        String sMsg = "System Log copied to " + m_destFilePath;
        showHourGlass(sMsg);
        System.out.println("/var/volatile/log/syslog");
        // The assignment inside the comparison both stores the result for the return value and
        // picks the status branch.
        if (true == (bRetVal = sftpUtil.copyWildCardFileFromReader("/var/volatile/log/syslo*", m_destFilePath, false))) {
            setStatus("System Log copied successfully");
        } else {
            setStatus("Failed to copy System Log");
        }
        hideHourGlass();
        return bRetVal;
    }

    /**
     * Follows the same pattern as copyFullSysLogFile, but copies one fixed file with
     * copyFileFromReader instead of a wildcard copy.
     */
    public boolean copyIntermediateSysLogFile() {
        System.out.println("copyIntermediateSysLogFile is called");
        boolean bRetVal = false;
        WebUtils sftpUtil = new WebUtils(m_strIPAddress, 22, m_strUserName, m_strPassWord);
        String sMsg = "System Log copied to " + m_destFilePath;
        showHourGlass(sMsg);
        if (true == (bRetVal = sftpUtil.copyFileFromReader("/var/volatile/log/filteredSyslog", m_destFilePath))) {
            setStatus("System Log copied successfully");
        } else {
            setStatus("Failed to copy System Log");
        }
        hideHourGlass();
        return bRetVal;
    }

    /**
     * Unlike the two syslog copies, this one catches any exception. In that case it re-enables the
     * Export button, logs the exception and returns false. It passes true as the wildcard copy's
     * third argument, whereas the full syslog copy passes false.
     */
    public boolean copyCustomerSupportDataFile() {
        boolean bRetVal = false;
        System.out.println("Customer support log file is selected");
        String sMsg = "";
        WebUtils sftpUtil = new WebUtils(m_strIPAddress, 22, m_strUserName, m_strPassWord);
        try {
            sMsg = "Customer support data file copied to " + m_destFilePath;
            showHourGlass(sMsg);
            if (true == (bRetVal = sftpUtil.copyWildCardFileFromReader("/var/volatile/log/MotCSD_*", m_destFilePath, true))) {
                setStatus("Customer support data file copied successfully");
            } else {
                setStatus("Failed to copy Customer support data file");
            }
            hideHourGlass();
        } catch (Exception ex) {
            setStatus("Failed to copy Customer support data file");
            hideHourGlass();
            bRetVal = false;
            Logger.getLogger(LogExportApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return bRetVal;
    }

    /**
     * Affects only copies started afterwards, because WebUtils is created per call.
     */
    public void setIPAddress(String strIPAddress) {
        m_strIPAddress = strIPAddress;
    }

    /**
     * Both values are replaced together and read by the next copy call.
     */
    public void setUserNamePassWord(String strUserName, String strPassWord) {
        m_strUserName = strUserName;
        m_strPassWord = strPassWord;
    }

    /**
     * These are null until initComponents runs, so the public methods that touch exportFileButton
     * need init to have completed first.
     */
    private JButton browseButton;
    private JButton exportFileButton;
    private JComboBox exportComboBox;
    private JLabel filePathLabel;
    private JLabel exportLabel;
    private JTextField filePathField;
}
