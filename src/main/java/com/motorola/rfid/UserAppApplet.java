/*
 * Runs as an applet embedded in a web page: the user picks a local package file, which is uploaded
 * through WebUtils on port 22 to the host named by the IPAddress page parameter, and the package
 * name is then passed to the page's JavaScript. BrowseFile records the chosen path, parent folder
 * and file name in shared fields, and the Install handler reads them later, so a selection must
 * happen before an upload can run. Credentials are read from the page's sessionStorage at upload
 * time. The WebUtils connection is created on the first upload and reused after that, and the
 * page's hourglass and status functions are called through JSObject.
 */
package com.motorola.rfid;

import java.awt.Color;
import java.awt.Container;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class UserAppApplet extends javax.swing.JApplet 
{
    public final static boolean DEBUG = false;  

    public void init() {
        if (getParameter ("IPAddress") != null)
				m_strIPAddress = getParameter ("IPAddress");
	
	if(getParameter ("WebServerSecurity") != null)
		m_strSecureWebServer = getParameter ("WebServerSecurity");
		
        if(m_strSecureWebServer.compareToIgnoreCase("true") == 0)
        {
            m_strWebServerURL = "https://" + m_strIPAddress + "/control";
        }
        else
        {
            m_strWebServerURL = "http://" + m_strIPAddress + "/control";
        }
	
	if (getParameter ("SessionID") != null)
		m_strSessionID = getParameter ("SessionID");

        try 
        {
            // invokeAndWait builds the components on the event dispatch thread and blocks init
            // until that finishes. Any exception, including one thrown inside run, is only printed
            // and is not rethrown.
            java.awt.EventQueue.invokeAndWait(new Runnable() 
            {
                public void run() 
                {
                    initComponents();

                    Container cp =  UserAppApplet.this.getContentPane();

                    cp.setBackground(new Color(194, 222, 236));     
                }
             });
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }


    /**
     * GroupLayout places the two caption labels in a left column and the status label and package
     * field in a right column that stretches, with Browse at the far right. Install sits on its
     * own row below with a fixed 174-pixel gap to its right. The status and package rows are
     * aligned on text baselines.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        browseButton = new javax.swing.JButton();
        installButton = new javax.swing.JButton();
        packageField = new javax.swing.JTextField();
        statusLabel = new javax.swing.JLabel();
        packageLabel = new javax.swing.JLabel();
        currentStatusLabel = new javax.swing.JLabel();
        
        setBackground(new Color(194, 222, 236));     

        
        
        browseButton.setText("Browse");
        browseButton.setToolTipText("Select response.txt");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        installButton.setText("Install");
        installButton.setToolTipText("Install");
        installButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installButtonActionPerformed(evt);
            }
        });

        packageField.setEditable(false);
        packageField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                packageFieldActionPerformed(evt);
            }
        });

        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        statusLabel.setText("Select package from the browse button");

        packageLabel.setText("package:");

        currentStatusLabel.setText("Current Status:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(1, 1, 1)
                        .addComponent(packageLabel, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE))
                    .addComponent(currentStatusLabel))
                .addGap(21, 21, 21)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addComponent(packageField, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(browseButton)
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(installButton, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                .addGap(174, 174, 174))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(statusLabel)
                    .addComponent(currentStatusLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(packageLabel)
                    .addComponent(browseButton)
                    .addComponent(packageField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(installButton)
                .addContainerGap(32, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    /**
     * Install is re-enabled after the chooser closes whether or not a file was picked, because
     * BrowseFile itself does not touch the button.
     */
    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed
        statusLabel.setText(" ");
        
        BrowseFile();
        
        installButton.setText("Install");
        installButton.setEnabled(true);
        
    }//GEN-LAST:event_browseButtonActionPerformed

    /**
     * Runs on the event dispatch thread, so the UI stays blocked for the whole upload. That is why
     * setStatus repaints immediately instead of waiting for the event loop.
     */
    private void installButtonActionPerformed(java.awt.event.ActionEvent evt) 
    {
         if (m_packageFile == "" ||
             m_packageFilePath == "" ||
              packageField.getText() == "" ||
              m_strPakgFileName == "")
         {
            setStatus("Package file is not selected");
            return;
         }
		
        // The hourglass is shown and Install disabled before the upload. Both the failure path and
        // the success path call hideHourGlass, so the button is re-enabled either way.
        showHourGlass("files are being uploaded");
                 
        // The destination is a directory path, and SendFile passes it unchanged as
        // copyFileToReader's second argument.
        if(true != SendFile(m_packageFile, "/var/volatile/tmp/"))
        {
            System.out.println("Unable to upload package file");
            hideHourGlass();
            return;
        }           
        else
        {
            System.out.println("Package name:" + m_packageFile); 
            setStatus("Uploaded package file");
        }
       
        hideHourGlass();
        
        // The page's jsSetPkgName is called only after a successful upload; the failure branch
        // above has already returned.
        if ((m_strPakgFileName != ""))
        {
            System.out.println("Sending control to HTML for " + m_strPakgFileName);
            setPkgname(m_strPakgFileName);
        }
    }

    private void packageFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_packageFieldActionPerformed
    }//GEN-LAST:event_packageFieldActionPerformed



    
    /**
     * Unlike showHourGlass and setPkgname, this method does not catch errors from getWindow or
     * call, so they reach the caller.
     */
    public void showError(String msg)
    {
        final JSObject win = JSObject.getWindow(this);
        Object tmp[] = new Object[1];
        tmp[0] = msg;
        win.call("showError",tmp);
    }
    
    
    /**
     * paintImmediately forces a synchronous repaint of the label's area (clipped to a 500 by 500
     * region in label coordinates). Without it the message would not appear while the event thread
     * is busy uploading.
     */
    public void setStatus(String msg)
    {
         statusLabel.setText(msg);
        statusLabel.paintImmediately(0,0,500,500);
    }
      
      
    /**
     * Passes the message to the page's showProgress function. As in showError, failures are not
     * caught here.
     */
    public void showProgress(String msg)
    {
        final JSObject win = JSObject.getWindow(this);
        Object tmp[] = new Object[1];
        tmp[0] = msg;
        win.call("showProgress",tmp);
    }
    
    
    /**
     * If the page call fails, the error is caught and shown in the status label. The button stays
     * disabled until hideHourGlass runs.
     */
    public void showHourGlass(String msg)
    {
        installButton.setText("Please wait");
        installButton.setEnabled(false);
       
        
        try
        {
            final JSObject win = JSObject.getWindow(this);
            Object tmp[] = new Object[1];
            tmp[0] = msg;
            win.call("jsShowHourGlass",tmp);
        }
        catch(Exception e)
        {
            System.out.println("Error: jsShowHourGlass failed");
            setStatus("Error: jsShowHourGlass failed");
        }
    }
       
     public void setPkgname(String msg)
     {
        try
        {
             final JSObject win = JSObject.getWindow(this);
             Object tmp[] = new Object[1];
             tmp[0] = msg;
             win.call("jsSetPkgName",tmp);
        }
        catch(Exception e)
        {
            System.out.println("Error: jsSetPkgName failed");
            setStatus("Error: jsSetPkgName failed");
        }
     }

     /**
      * Passes a fixed placeholder string to jsHideHourGlass instead of a caller-supplied message.
      * The button is re-enabled before the JavaScript call, so it is restored even if that call
      * fails.
      */
     public void hideHourGlass()
     {
         installButton.setText("Install");
         installButton.setEnabled(true);
        
        try
        {
            final JSObject win = JSObject.getWindow(this);
            Object tmp[] = new Object[1];
            tmp[0] = "Mesage";
            win.call("jsHideHourGlass",tmp);
        }
        catch(Exception e)
        {
            System.out.println("Error: jsHideHourGlass failed");
            setStatus("Error: jsHideHourGlass failed");
        }
    }
       
            
    /**
     * A throwaway JFrame serves as the dialog parent and is disposed as soon as the modal dialog
     * returns. The chooser opens in the user.dir directory.
     */
    public void BrowseFile()
    {

        JFrame parent = new JFrame();
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        int returnVal;
        String strFileName = "";

        returnVal = chooser.showOpenDialog(parent);
        parent.dispose();
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        {
            // For a chosen file such as dir/pkg.bin, this stores the full path in m_packageFile,
            // "dir" in m_packageFilePath and "pkg.bin" in m_strPakgFileName.
            strFileName = chooser.getSelectedFile().getPath() ;
            System.out.println("You chose to open this file: " + strFileName);
            
            packageField.setText(strFileName);
            
            m_packageFile = strFileName;
            
            m_packageFilePath = chooser.getSelectedFile().getParent();
            
            m_strPakgFileName = chooser.getSelectedFile().getName();
            
            setStatus("Package file is selected");
        }
             
        // strFileName is still "" when the dialog is cancelled or closed. In that case this branch
        // clears the field, the stored folder and the stored name.
        if(strFileName.compareToIgnoreCase("") == 0 )
        {
            setStatus("No file is selected");
            
            packageField.setText("");
            
            m_packageFilePath = "" ;
            m_strPakgFileName = "" ;
        }
        
      }
     

    
    /**
     * Returns true only when copyFileToReader reports success. A null source, missing session
     * credentials or a failed copy all return false, and the first two also set a status message.
     */
    public boolean SendFile(String srcFileName, String destFileName)
    {
        System.out.println("Uploading file " + srcFileName);
        
        String  username = "";
        String  password = "";
        boolean retVal = false;
        
       
        if(srcFileName == null)
        {
            setStatus("Source file is NULL");
            return false;
        }
        
	final JSObject window = JSObject.getWindow(this);
	Object objUsername = null;
	Object objPassword = null;
	try {
	    // Each value is JSON-decoded from the browser's sessionStorage. If either eval throws a
	    // JSException, the message is printed and the affected object stays null, so the null
	    // check below rejects the upload.
	    objUsername =  window.eval("javascript:JSON.parse(sessionStorage.username)");
	    objPassword =  window.eval("javascript:JSON.parse(sessionStorage.password)");
	} catch (JSException ex) {
	    System.out.println("SendFile : " + ex.getMessage());
	}
	if (null == objUsername || null == objPassword) {
	    setStatus("incorrect user name or password");
	    return false;
	}
        
	username = objUsername.toString();
        password = objPassword.toString();

	// The helper is created only once, using the credentials and IP address current at the first
	// upload. Later uploads reuse it even if sessionStorage now holds different credentials.
	if(null == m_pSftpUtil)
	{
            m_pSftpUtil = new WebUtils(m_strIPAddress, 22, username, password);
        }
            
        System.out.println("Copying file. src:" + srcFileName + "  Dst:" + destFileName);
        
        retVal = m_pSftpUtil.copyFileToReader(srcFileName, destFileName);
        
        // Only success updates the status label here. On failure the caller decides what to show.
        if(retVal == true)
        {
            setStatus("File " + srcFileName + "Uploaded successfully");
            System.out.println("Uploaded successfully");
        }
        else
        {
            System.out.println("could not upload file");
        }
       
        return retVal;
    }

/********************************************************************************
 *
 *  Function:    transactXML
 *
 *  Description: invokes WebUtils' send XML function
 *
 ********************************************************************************/
    public String transactXML(String data)
    {
        // Builds a new WebUtils for every call from m_strWebServerURL. That URL is set only in
        // init, so this method depends on init having run.
        WebUtils httpUtil = new WebUtils(m_strWebServerURL);
        return httpUtil.transactXML(data); 
    }

    /**
     * Default host used when the page supplies no IPAddress parameter. It is also the SFTP host
     * passed to WebUtils.
     */
    String m_strIPAddress = "203.0.113.10";
    String m_strSecureWebServer = "false";
    String m_strWebServerURL;
    String m_strSessionID = "NotSet";
    /**
     * Full path of the selected package. BrowseFile sets it, and the Install handler and SendFile
     * read it.
     */
    String m_packageFile = "";
    String m_packageFilePath = "";
    String m_userName = "";
    String m_password = "";
    
    /**
     * Cached upload helper. It stays null until the first SendFile call that has valid
     * credentials.
     */
    WebUtils m_pSftpUtil = null;
    /**
     * File name without its folder. BrowseFile sets it, and after an upload it is passed to the
     * page through setPkgname.
     */
    String m_strPakgFileName="";
    
    
    private javax.swing.JButton browseButton;
    private javax.swing.JButton installButton;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel packageLabel;
    private javax.swing.JLabel currentStatusLabel;
    private javax.swing.JTextField packageField;
    
}
