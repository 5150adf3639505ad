package com.motorola.rfid;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Applet that uploads a response file and the partition files it lists to a reader over SFTP. It
 * then asks the reader, through RM XML commands, to process them and start the OS update. Status
 * goes to statusLabel and, through JSObject, to script functions on the page.
 */
public class FirmwareUpdateApplet  extends JApplet  
{

 
    /** Initializes the applet */
    public void init() 
    {
	
		// Each parameter is optional. When one is absent, the field keeps its declared default.
		if (getParameter("IPAddress") != null) 
		{
		    m_strIPAddress = getParameter("IPAddress");
		}
		
		if (getParameter("WebServerSecurity") != null) 
		{
		    m_strSecureWebServer = getParameter("WebServerSecurity");
		}
	
		// Only "true", in any case, selects HTTPS. Every other value, including the default
		// "false", gives HTTP.
		if(m_strSecureWebServer.compareToIgnoreCase("true") == 0)
		{
		  //Using the HTTPS Protocol
		  m_strWebServerURL = "https://" + m_strIPAddress  + "/control" ;
		}
		else
		{
		  //Using the HTTP Protocol
		  m_strWebServerURL = "http://" + m_strIPAddress  + "/control" ;
		}

		if(getParameter("SessionID") != null) 
		{
		    m_strSessionID = getParameter("SessionID");
		}

		try {
		    // init runs outside the event dispatch thread, so the components are built there.
		    // invokeAndWait blocks until that is done, so the fields are set before init returns.
		    // Any failure, including interruption, is only printed.
		    EventQueue.invokeAndWait(new Runnable() {
			
			public void run() {
			
			    initComponents();

			    Container content = getContentPane();
			    content.setBackground(new Color(194, 222, 236));
			    // Must follow initComponents because it enables or disables the buttons created
			    // there.
			    CheckBrowerCompatibility();
			}
		    });
	
		    
		} catch (Exception ex) 
		{
		    ex.printStackTrace();
		}
		
    }
 
    private void CheckBrowerCompatibility() 
    {
	JSObject window = JSObject.getWindow(this);
			
	try{       
 	     Object isFeatSupported = window.eval("javascript:YAHOO.util.Cookie.get('isFullSupport')");
	     System.out.println("CheckBrowerCompatibility : " + isFeatSupported.toString());
	     // Only the cookie value "false" disables the controls and any other value enables them. A
	     // JSException leaves them as they are.
	     if (isFeatSupported.equals("false"))
	     {
		    //disable all buttons 
		    startUpdateButton.setEnabled(false);
		    updateAllPartitionsCheckBox.setEnabled(false);
		    browseButton.setEnabled(false);
		    setStatus("incompatible browser. Feature not supported");
	     }
	     else{
			startUpdateButton.setEnabled(true);
			updateAllPartitionsCheckBox.setEnabled(true);
			browseButton.setEnabled(true);
     	    }
	  }
	  catch(JSException ex){
	      System.out.println("CheckBrowerCompatibility exception : " + ex.getMessage());
	  }
    }    
				
    /** This method is called from within the init() method to
     * initialize the form.
     */

    private void initComponents() {//GEN-BEGIN:initComponents

        browseButton = new JButton();
        startUpdateButton = new JButton();
        responseFileField = new JTextField();
        statusLabel = new JLabel();
        responseFileLabel = new JLabel();
        currentStatusLabel = new JLabel();
        updateAllPartitionsCheckBox = new JCheckBox();
        updateAllPartitionsLabel = new JLabel();

        setBackground(new java.awt.Color(194, 222, 236));
        browseButton.setText("Browse");
        browseButton.setToolTipText("Select response.txt");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {   
                browseButtonActionPerformed(evt);
            }
        });

        startUpdateButton.setText("Start Update");
        startUpdateButton.setToolTipText("Start OS Update");
        startUpdateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startUpdateButtonActionPerformed(evt);
            }
        });

        responseFileField.setEditable(false);
        responseFileField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                responseFileFieldActionPerformed(evt);
            }
        });

        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setText("Select response.txt from the browse button");

        responseFileLabel.setText("Response file:");

        currentStatusLabel.setText("Current Status:");

        updateAllPartitionsCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateAllPartitionsCheckBoxActionPerformed(evt);
            }
        });

        updateAllPartitionsLabel.setText("Update All Partitions:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(1, 1, 1)
                                .addComponent(responseFileLabel, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE))
                            .addComponent(currentStatusLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addComponent(responseFileField, GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(175, 175, 175)
                                .addComponent(startUpdateButton, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(updateAllPartitionsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(updateAllPartitionsCheckBox)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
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
                    .addComponent(responseFileLabel)
                    .addComponent(browseButton)
                    .addComponent(responseFileField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(updateAllPartitionsLabel)
                    .addComponent(updateAllPartitionsCheckBox))
                .addGap(1, 1, 1)
                .addComponent(startUpdateButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents


    private void browseButtonActionPerformed(ActionEvent evt) //GEN-FIRST:event_browseButtonActionPerformed
    {//GEN-HEADEREND:event_browseButtonActionPerformed
	// Clears the status first. The start button is re-enabled afterwards whether or not a file was
	// chosen.
	statusLabel.setText(" ");
	BrowseFile();
	startUpdateButton.setText("Start update");
	startUpdateButton.setEnabled(true);
    }//GEN-LAST:event_browseButtonActionPerformed

 
    private void startUpdateButtonActionPerformed(ActionEvent evt) //GEN-FIRST:event_startUpdateButtonActionPerformed
    {//GEN-HEADEREND:event_startUpdateButtonActionPerformed
	boolean bRetVal = true;
	boolean bIsElfFileExists = true;
	boolean bIsFileExists = true;
	if(m_responseFile != "" && m_responseFile != null)
	{
	    //Response File is selected

	    //Display the AICO style hour glass
	    showHourGlass("files are being uploaded");
	    //Send the selected Response file first
	    if(true != SendFile(m_responseFile, "/var/volatile"))
	    {
		//File is not sent
		System.out.println("Unable to upload response.txt file");
		hideHourGlass();
 	        return;
	    }
	    //Display Progress
	    setStatus("Uploaded response.txt");
	    //Send the processResponseFile RM command
	    String strCommand = "<?xml version='1.0' encoding='UTF-8'?> <rm:command xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rm='urn:epcglobal:rm:xsd:1' xmlns:epcglobal='urn:epcglobal:xsd:1' xmlns:motorm='urn:motorfid:rm:xsd:1'> <rm:id>826</rm:id> <rm:targetName></rm:targetName> <motorm:readerDevice> ";
	    
	   // The checkbox only sets the updateAllPartitions flag. Both branches open
	   // processResponseFile, which is closed below.
	   if(updateAllPartitionsCheckBox.isSelected() )  //Update all partitions is selected
	   {
		System.out.println("updateAllPartitions is SET");
		
		strCommand = strCommand + "<motorm:processResponseFile>" + "<motorm:updateAllPartitions>true</motorm:updateAllPartitions>";

	    
	   }
	   else
	   {
		System.out.println("updateAllPartitions is NOT set");
		strCommand = strCommand + "<motorm:processResponseFile>" + "<motorm:updateAllPartitions>false</motorm:updateAllPartitions>";

	   }
	    
	   strCommand  = strCommand + "</motorm:processResponseFile>" +
            "</motorm:readerDevice></rm:command>";

	      System.out.println("Sending command " + strCommand );
	   //Display current status
	   setStatus("Sending RM command...");
	    String strResp= "";	    
	    try {
                strResp = transactXML(strCommand);
	    }catch (Exception e){
		    System.out.println("transactXML failed");
		     setStatus("transactXML failed");
			hideHourGlass();
		}		
	
	    try {
                if (strResp == null || strResp.compareToIgnoreCase("") == 0) 
		{
  		  System.out.println("Error: Failed to send / receive data to server " + m_strIPAddress); 
		  setStatus("Error: Failed to send / receive data to server " + m_strIPAddress) ;
		  hideHourGlass();
		  return;
		}
	    }catch (Exception e){
		    System.out.println("Response process failed");
		    setStatus("RM Response process failed");
		    hideHourGlass();
	    }

	    String listSubStrStart = "<g3:value>";
	    String listSubStrEnd   = "</g3:value>";
	    String partitionName = "";
	    int indexSubstrStart = 0;
	    int indexSubstrEnd   = 0;
	    int NumberOfPartitions = 0;
	    
	    System.out.println("Response Received " + strResp);
	    //Display Status
	    setStatus("RM Server terminated");
	    
	    // These reply markers are checked before the partition list is parsed, and each ends the
	    // run with the hour glass hidden.
	    if(strResp.indexOf("expected element not encountered") != -1)
	    {
		//Error in response.txt
		System.out.println("Error in XML response");
		setStatus("Error in XML response");
		hideHourGlass();
		return;
	    }

	    // "Operation failed" in the reply is treated as the reader refusing a firmware update.
	    if(strResp.indexOf("Operation failed") != -1)
	    {
		//Firmware Update is restricted
		System.out.println("Restricting firmware update(1 bit ECC)");
		setStatus("Restricting firmware update(1 bit ECC)");
		hideHourGlass();
		return;
	    }
		
	    // A reply with no <g3:value> element means the reader listed nothing to update.
	    if(strResp.indexOf(listSubStrStart) == -1 )
	    {
		//No partition to update.
		System.out.println("All partitions are up to date");
		setStatus("All partitions are up to date");
		hideHourGlass();
		return;
	    }


	  // Each pass uploads the first partition still listed. The loop ends when none remain, when
	  // the XML is malformed, or when an upload fails. A malformed tail leaves bRetVal unchanged,
	  // so partitions already sent still go on to the osupdate step.
	  do  
	  {
	    //Parse and return Names of Partitions to be uploaded to appets
	    //Send Partition files to reader serially one after the other
	    indexSubstrStart = strResp.indexOf(listSubStrStart); 
	    if(indexSubstrStart == -1)
	    {
		System.out.println("No more Partitions to Upload");
		setStatus("No more partitions to upload");
		break;			
	    }
		
	    indexSubstrEnd = strResp.indexOf(listSubStrEnd); 
	    if(indexSubstrEnd == -1)
	    {
		System.out.println("Malformed XML");
		setStatus("Error: Malformed XML");
		hideHourGlass();
		break;			
	    }

	    // The name starts right after the opening tag. For "<g3:value>rootfs</g3:value>" found at
	    // index 0, this takes indices 10 to 16 and gives "rootfs".
	    partitionName = strResp.substring(indexSubstrStart + listSubStrStart.length(), indexSubstrEnd);
	    //Display Progress
	    setStatus("Uploading " + partitionName);
	    // Partition names come from the server reply, so a name such as "../x" could point outside
	    // the response folder. Such a name ends the loop with bRetVal false, which leads to the
	    // reboot message instead of an upload.
	    if(!isInsideResponseFolder(m_responseFilePath + File.separator + partitionName))
	    {
		setStatus("Error: Unable to upload file" + partitionName);
		bRetVal = false;
		break;
	    }
	    if(true != SendFile(m_responseFilePath + File.separator + partitionName, "/var/volatile"))
	    {
		setStatus("Error: Unable to upload file" + partitionName);
		bRetVal = false;
		break;			
	    }
	    else
	    {
		NumberOfPartitions++;
	    }

	     // Dropping everything through the closing tag makes the next indexOf find the following
	     // partition. With the end tag at 16, the remaining text starts at 27.
	     strResp = strResp.substring(indexSubstrEnd + listSubStrEnd.length());
	     
	  }while (indexSubstrStart != -1 && bRetVal);
  	 
	    //Check whether all the files are successfully uploaded
	    if(!bRetVal)                                                           
	    {
		//Display Message you have no choice but to reboot reader
		setStatus("Unable to upload " + partitionName +  ".Reader will reboot now");  
		System.out.println("Unable to upload" + partitionName);
		//Display alert message
		showRebootMessge(partitionName);
	    }

	    //Send the osupdate executable to the reader
	    if(NumberOfPartitions > 0 && bRetVal)
	    {
		//atleast one partiton is uploaded and new files is uploaded
		//Display progreess message
		setStatus("Sending osupdate executable");
		//Send the osupdate file to the file system
		try
		{
			// The .elf form is tried first, and plain osupdate only when that fails. The run stops
			// only when both are missing.
			if(true != SendFile(m_responseFilePath + File.separator + "osupdate.elf", "/var/volatile"))
			{
			    System.out.println("Unable to upload file osupdate.elf"); 
			      bIsElfFileExists = false;
			}
		}catch(Exception ex){
		     System.out.println("Exception : SendFile(osupdate.elf)" + " :: " + ex.getMessage()); 
		     bIsElfFileExists = false;
    		}
		
		try
		{
		 if(false == bIsElfFileExists)
		 {
		    //Check Whether osupdate executable not .elf file exists
		    if(true != SendFile(m_responseFilePath + File.separator + "osupdate", "/var/volatile"))
	   	    { 
			System.out.println("Unable to upload file osupdate"); 
			bIsFileExists = false;
		    }
		}
		}
		catch(Exception ex)
		{
	  	    System.out.println("Exception : SendFile(osupdate)" + " :: " + ex.getMessage()); 
		    //Display the message
		    setStatus("Unable to upload osupdate executable"); 
		    bIsFileExists = false;
		}
		
	        //Check the status of osupdate/osupdate.elf files. Note:- Ideally we havE to check any one of the file exists with successfull uploading
	        if(!bIsFileExists)
			{
			   //If any of the file does not exists...Send Log meesage to HTML and don't proceed further
			  setStatus("Unable to locate osupdate(elf)");
			  System.out.println("Unable to locate osupdate (or) osupdate.elf file");
			  hideHourGlass();
			   return;
			}	

	        //We have successfully Uploaded all the files.
		//Put the message in the status window
		setStatus("Starting OS Update. Please wait"); 


	    }
	    else if(NumberOfPartitions == 0 && bRetVal)
	    {
		//None of the partitions are uploaded
		//No files to update
		System.out.println("No partition to update");
		hideHourGlass();

		return;
	    }
		
	    //Finally send the osupdate RM command
	    strCommand = "<?xml version='1.0' encoding='UTF-8'?> <rm:command xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rm='urn:epcglobal:rm:xsd:1' xmlns:epcglobal='urn:epcglobal:xsd:1' xmlns:motorm='urn:motorfid:rm:xsd:1'> <rm:id>826</rm:id> <rm:targetName></rm:targetName> <motorm:readerDevice> ";
	    strCommand = strCommand + "<motorm:startOSupdate>";
	   strCommand  = strCommand + "</motorm:startOSupdate>" +
            "</motorm:readerDevice></rm:command>";
	    System.out.println("Sending command " + strCommand );
		
	    try {
                strResp = transactXML(strCommand);	    
	    }catch (Exception e){
		    
		    System.out.println("Sending command failed" + strCommand );
		    setStatus("Sending RM command failed");
		    hideHourGlass();
		    return;
	    }	
	    System.out.println("Response received is " + strResp );
	    if(strResp == null)
	    {
		System.out.println("RM response is NULL");
		setStatus("RM response is NULL"); 
		hideHourGlass();
		return;	
	    }
	    String startOSupdString = "startOSupdate";
	    
	    if (strResp.compareToIgnoreCase("") == 0) 
	    {
  		System.out.println("Error: Failed to send / receive data to server " + m_strIPAddress); 
		setStatus("Error: Failed to send / receive data to server"); 
		hideHourGlass();
		return;
	    }	
	    
	    // The reply must echo "startOSupdate" to count as accepted.
	    if(strResp.indexOf(startOSupdString) == -1 )
	    {
		    /*  Error */
		    System.out.println("Error: Wrong response received  ");
		    setStatus("Error: Wrong response received from RM server");
		    hideHourGlass();
			return;
	    }		
	    
	    
		//I think everything is fine now.
		//Hope HTML message would be captured by APPLET
		if(bRetVal)
		{
		    System.out.println("Sending response to HTML");
		    setStatus("Sending response to HTML");
		   try {
				showFirmwareProgress(strResp);
	       		}catch (Exception e){
	 	     		setStatus("Unble to send response to HTML");
		     		hideHourGlass();
		    		}
		}
	}
	else
	{
	    //Send Status message saying that the status reponse file is not selected
	    setStatus("Response file is not selected");
	}
    }//GEN-LAST:event_startUpdateButtonActionPerformed

    private void responseFileFieldActionPerformed(ActionEvent evt) //GEN-FIRST:event_responseFileFieldActionPerformed
    {//GEN-HEADEREND:event_responseFileFieldActionPerformed
    }//GEN-LAST:event_responseFileFieldActionPerformed



    private void updateAllPartitionsCheckBoxActionPerformed(ActionEvent evt) //GEN-FIRST:event_updateAllPartitionsCheckBoxActionPerformed
    {//GEN-HEADEREND:event_updateAllPartitionsCheckBoxActionPerformed
      if(updateAllPartitionsCheckBox.isSelected() )
      {
        Object[ ] options = {"OK","CANCEL"};
        // Option 0 is "OK". "CANCEL" returns 1 and closing the dialog returns -1, and both uncheck
        // the box.
        int selectedValue = JOptionPane.showOptionDialog(null,"Warning: Updating all partitions is NOT RECOMMENDED as it takes more time and it will reset all configurations including user logins.","Warning",JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,null,options,options[0]); 
        System.out.println(selectedValue);
      
        //If OK is not pressed
        if(selectedValue != 0)
        {
 	  updateAllPartitionsCheckBox.setSelected(false);
        }
      }
    }//GEN-LAST:event_updateAllPartitionsCheckBoxActionPerformed

    /**
     * This method is used to display the error message
     * @param msg is the Error messange to be displayed
     * @return void
     */

  public void showError(String msg) 
    {
	
	JSObject win = JSObject.getWindow(this);
	Object[ ]  tmp = new Object[1];
	tmp[ 0 ] = msg;
	win.call("showError", tmp);
    }

    /**
     * This method is used to display the Status 
     * @param Status message to be displayed
     * @return void
     */

    public void setStatus(String msg) {
	
	statusLabel.setText(msg);   
	// The update runs inside a button handler on the event dispatch thread, which holds back
	// normal repaints until it returns. Painting now keeps each status step visible during long
	// uploads.
	statusLabel.paintImmediately(0,0,500,500);
    }
    
    /**
     * This method is used to display current progress.
     * @param Status message to be displayed
     * @return void
     */


    public void showProgress(String msg)
    {
	JSObject win = JSObject.getWindow(this);
	Object[]  tmp = new Object[1];
	tmp[ 0 ] = msg;
	win.call("showProgress", tmp);
    }

/**
     * This method is used to display Firmware update progress. This can be used to indicate errors.
     * @param Firmwanre Status message
     */
    public void showFirmwareProgress(String msg) 
    {
	try{
	    JSObject win = JSObject.getWindow(this);
	    Object[]  tmp = new Object[1];
	    tmp[ 0 ] = msg;
	    win.call("jsShowFirmwareProgress", tmp);
	}
	catch(Exception e)
	{
		System.out.println("Error: showFirmwareProgress failed");
		setStatus("Error: showFirmwareProgress failed");
	}
    }

/**
     * Send alert message to browser saying that the reader needs to be rebooted
     * @param status message is the filename which is yet to be uploaded
     * @return void
     */
    public void showRebootMessge(String msg) 
    {
	try{
		JSObject win = JSObject.getWindow(this);
		Object[]  tmp = new Object[1];
		tmp[ 0 ] = msg;
		win.call("jsshowRebootMessge", tmp);
	}
   	catch(Exception e)
	{
		System.out.println("Error: showRebootMessge failed");
		setStatus("Error: showRebootMessge failed");
	}	
    }

   /**
     * Display AICO style hour glass
     * AICO : Async Indicator for Common Operation
     */

    public void showHourGlass(String msg)
    {
	//Disable the buttons
	startUpdateButton.setText("Please wait");
	// Disabled while a run is in progress. hideHourGlass or a new Browse re-enables it.
	startUpdateButton.setEnabled(false);
	try{
		JSObject win = JSObject.getWindow(this);
		Object[]  tmp = new Object[1];
		tmp[ 0 ] = msg;
		win.call("jsShowHourGlass", tmp);
	}
	catch(Exception e)
	{
		System.out.println("Error: jsShowHourGlass failed");
		setStatus("Error: jsShowHourGlass failed");
	}		
    }

    /**
     * Hide AICO style hour glass
     * AICO : Async Indicator for Common Operation
     */

    public void hideHourGlass()
    {
	//Enable the buttons
	startUpdateButton.setText("Start Update");
	startUpdateButton.setEnabled(true);
	try{
		JSObject win = JSObject.getWindow(this);
		Object[]  tmp = new Object[1];
		tmp[ 0 ] = "Mesage";
		win.call("jsHideHourGlass", tmp);
	}
	catch(Exception e)
	{
		System.out.println("Error: jsHideHourGlass failed");
		setStatus("Error: jsHideHourGlass failed");
	}	
    }
    
   
    /**
     * This function opens the file browsing dialog box and
     * sets the selected file name(with path) of response.txt file to Response file.
     *
     */
  	
    public void BrowseFile() 
    {
	JFrame parent = new JFrame();
	JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));

	String strFileName = "";
	String chosenFileName = "";
	ExampleFileFilter filter = new ExampleFileFilter();
	filter.addExtension("txt");
	filter.setDescription("text files");
	chooser.setFileFilter( filter );

	// use a JFileChooser to ask the user for a file to parse
	int returnVal = chooser.showOpenDialog(parent);
	parent.dispose();
	if (returnVal == JFileChooser.APPROVE_OPTION) 
	{
	    strFileName = chooser.getSelectedFile().getPath();
	    System.out.println( "You chose to open this file: " + strFileName);
		
	    responseFileField.setText(strFileName);
		
	    m_responseFile = strFileName;
	    chosenFileName = m_responseFile.toLowerCase();
	    // The check is a case-insensitive substring match, so a path like
	    // "C:\old\response.txt.bak" also passes. On mismatch only m_responseFile is cleared, so
	    // Start Update then reports that no file is selected.
	    if (-1 == chosenFileName.indexOf("response.txt")) 
		{
			setStatus("The selected file name is not response.txt");
		
			m_responseFile = "";
			return;
		}
	    //extract only the path of the folder contianing response.txt file
	    m_responseFilePath = chooser.getSelectedFile().getParent();
	    // It is important to note that the response.txt is selected
	    setStatus("Response file is selected");
	}
	
	// strFileName stays empty when the dialog is cancelled. m_responseFile then keeps any earlier
	// selection.
	if(strFileName.compareToIgnoreCase("") == 0) 
	{
	    setStatus("No file is selected");
	    responseFileField.setText(" ");
	}
    }


   /**
     *This function starts the process of uploading file to Dot Net Platform.
     *@param srcFileName is the filename to be uploaded, File Name with its path
     *@param destFileName is the destination folder name in DOT Net Platform
     *@return true NO Error
     *          false on error
     *
     */


    //Method to send the file to reader 

    public boolean SendFile(String srcFileName, String destFileName) 
    {
 	System.out.println("Uploading the file " +  srcFileName); 
	String username = "";
	String password  = "";

	boolean retVal =false;

	if(srcFileName == null)
	{
	setStatus("Source file is NULL");
	return false;
	}
	JSObject window = JSObject.getWindow(this);
	// Credentials are read from the page's sessionStorage on every call, and both must be
	// non-empty. One that the page does not hold counts as empty.
	Object objUsername = null;
	Object objPassword = null;
	try {
	    objUsername = window.eval("javascript:JSON.parse(sessionStorage.username)");
	    objPassword = window.eval("javascript:JSON.parse(sessionStorage.password)");
	} catch (JSException ex) {
	    System.out.println("SendFile : " + ex.getMessage());
	}

	username = (null == objUsername) ? "" : objUsername.toString();
	password = (null == objPassword) ? "" : objPassword.toString();
 
	if(username.isEmpty() || password.isEmpty())
	{     
	    setStatus("incorrect user name or password");
	    return false;
	}
	
	//create the SFTP helper only once
	if (null == m_pSftpUtil){
		setUserNamePassWord(username,password);
	}
	try
	{
		retVal = putFileToReader( srcFileName, destFileName);
		if(true != retVal)
		return false;
	   	setStatus("File " + srcFileName  + "Uploaded successfully");
	}
	catch(Exception ex)
	{
		
		System.out.println("SendFile Exception : "  + ex.getMessage());
		return false;
	}
    
 	return retVal;	
    }

   
    
    /**
     * This method does the required operation ot post and get response from the dot net platform
     * @param data XML to send
     * @return Server response from dot net platform
     *
     */
    public String transactXML(String data)
	{
	    	// A new helper is made per request, always against the URL built in init.
	    	WebUtils httpUtil = new WebUtils(m_strWebServerURL);
		return httpUtil.transactXML(data);
	}
   /**
     * Transfers the file to dot Net Platform
     * @param uname and password is the reader authentication information
     * @param Source name is the file to be uploaded
     * @param destpath is the directort path to which the file is to be uploaded
     * @return true on success
     *		false on Failure
     */


    public boolean putFileToReader(String sftpUserName,String sftpPassword,String srcPath, String destPath)
    {
	// Uses port 22, the standard SSH port, and a new helper for each call. m_pSftpUtil is not
	// touched.
	WebUtils sftpUtil = new WebUtils(m_strIPAddress, 22, sftpUserName,sftpPassword);
	return sftpUtil.copyFileToReader(srcPath, destPath);
    }
    
     public void setUserNamePassWord(String sftpUserName,String sftpPassword)
    {
	m_pSftpUtil = new WebUtils(m_strIPAddress, 22, sftpUserName,sftpPassword);
    }

   /**
     * Transfers the file to dot Net Platform
     * @param Source name is the file to be uploaded
     * @param destpath is the directort path to which the file is to be uploaded
     * @param destition file name
     * @return true on success
     *		false on Failure
     */

    public boolean putFileToReader(String srcPath, String destPath,String destFileName)
    {
		boolean retVal = false;

	try
	{
	// Without a helper from setUserNamePassWord the upload reports failure rather than throwing.
	if(null != m_pSftpUtil)
	{
		retVal =  m_pSftpUtil.copyFileToReader(srcPath, destPath,destFileName);
	}
	else
	{
		retVal = false;
		System.out.println("m_pSftpUtil object not created!!!");
	}
	 return retVal;
	}
	catch (Exception ex)
	{
		System.out.println("m_pSftpUtil object not created!!!");
		return false;
	}
	
    }

    /*
     * Transfers the file to dot Net Platform
     * @param Source name is the file to be uploaded
     * @param destpath is the directory path to which the file is to be uploaded
     * @return true on success
     *		false on Failure
     */
    public boolean putFileToReader(String srcPath, String destPath)
    {
		boolean retVal = false;

	try
	{
		// Passes null as the destination file name to the three-argument overload.
		retVal =  putFileToReader(srcPath, destPath,null);
		return retVal;
	
	}
	
	catch (Exception ex)
	{
		System.out.println("putFileToReader : Ex :: "  + ex.getMessage());
		return false;
	}
    }
    public void setIPAddress(String ipAddress) 
	{
		m_strIPAddress = ipAddress;
	}

    /**
     * Returns true only when filePath, after canonical resolution of ".." segments and links, lies
     * somewhere below m_responseFilePath. The walk starts at the file's parent, so a file directly
     * in the folder matches, while the folder itself returns false. Any IOException while
     * resolving counts as outside.
     */
    private boolean isInsideResponseFolder(String filePath)
    {
	try
	{
		File base = new File(m_responseFilePath).getCanonicalFile();
		File target = new File(filePath).getCanonicalFile().getParentFile();
		while (target != null)
		{
			if (target.equals(base))
				return true;
			target = target.getParentFile();
		}
		return false;
	}
	catch (IOException ex)
	{
		return false;
	}
    }
	// Variables declaration - do not modify//GEN-BEGIN:variables
	String m_strSelectedProfile = "Current Config";
	String m_strIPAddress = "203.0.113.10";
	String m_strSecureWebServer = "false";
	String	m_strWebServerURL ;
	String m_strSessionID = "NotSet";
	String m_responseFile = "";
	String m_responseFilePath ="";
	String m_userName = "";
	String m_password = "";
	
	WebUtils m_pSftpUtil = null;

    private JButton browseButton;
    private JButton startUpdateButton;
    private JCheckBox updateAllPartitionsCheckBox;
    private JLabel statusLabel;
    private JLabel responseFileLabel;
    private JLabel currentStatusLabel;
    private JLabel updateAllPartitionsLabel;
    private JTextField responseFileField;
    // End of variables declaration//GEN-END:variables
    public static final boolean DEBUG = false;
}
