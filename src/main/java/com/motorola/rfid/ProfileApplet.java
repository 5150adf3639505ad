/*
 * An applet that manages profiles on a reader's web server through four buttons: import, export,
 * set active and delete. Each action builds an XML command string holding the session ID and a
 * profile name, then posts it through transactXML to the control URL that init derives from applet
 * parameters. Results reach the hosting page through its JavaScript functions showError and
 * showProgress. Import and export replies go through parseXMLToDOM, which saves exported profile
 * data to a user-chosen file, or offers a forced overwrite when an import hits an existing
 * profile. The selected profile name is shared state, set by a parameter or by setSelectedProfile.
 */
package com.motorola.rfid;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ProfileApplet extends JApplet
{

    public static final boolean DEBUG = false;

	/**
	 * Parameters are read before the GUI is built, so m_strWebServerURL is fixed before any button
	 * can fire; each parameter replaces its field default only when present.
	 */
	public void init() {
	  //Execute a job on the event-dispatching thread:
	  //creating this applet's GUI.
	  if (getParameter("ProfileName") != null) {
		  m_strSelectedProfile = getParameter("ProfileName");
	  }
	  if (getParameter("IPAddress") != null) {
		  m_strIPAddress = getParameter("IPAddress");
	  }
	  if (getParameter("WebServerSecurity") != null) {
		  m_strSecureWebServer = getParameter("WebServerSecurity");
	  }
	  // The check ignores case, so "TRUE" selects https while "yes" or any other value selects
	  // http; either way the URL ends in /control.
	  if (m_strSecureWebServer.compareToIgnoreCase("true") == 0) {
		  m_strWebServerURL = "https://" + m_strIPAddress + "/control";
	  }
	  else {
		  m_strWebServerURL = "http://" + m_strIPAddress + "/control";
	  }
	  if (getParameter("SessionID") != null) {
		  m_strSessionID = getParameter("SessionID");
	  }
                    
	  try {
	    // Swing components must be built on the event-dispatch thread, and invokeAndWait blocks
	    // init until that is done; an exception here is only printed, which leaves the applet
	    // without controls.
	    EventQueue.invokeAndWait(new Runnable() {
		  public void run() {
		      initComponents();
                      Container content = getContentPane();
                      // Repeats on the content pane the background that initComponents sets on the
                      // applet itself, so both show the same colour.
                      content.setBackground(new Color(194, 222, 236));
		  }
	    } );
	  } catch (Exception ex) {
	      ex.printStackTrace();
	      }
	  }

	/**
	 * This method is called from within the init() method to
	 * initialize the form.
	 */
	 private void initComponents() {
            // Each button's listener only forwards to its handler, which calls one of the public
            // action methods where the work is done.
            importButton = new JButton();
            exportButton = new JButton();
            setActiveButton = new JButton();
            deleteButton = new JButton();

            setBackground(new Color(194, 222, 236));

            importButton.setText("Import");
            importButton.setToolTipText("Import the Selected Profile to the Reader");
            importButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    importButtonActionPerformed(evt);
                }
            });

            exportButton.setText("Export");
            exportButton.setToolTipText("Export the Selected Profile from the Reader");
            exportButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    exportButtonActionPerformed(evt);
                }
            });

            setActiveButton.setText("Set Active");
            setActiveButton.setToolTipText("Activate the Selected Profile on the Reader.");
            setActiveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    setActiveButtonActionPerformed(evt);
                }
            });

            deleteButton.setText("Delete");
            deleteButton.setToolTipText("Delete the Selected Profile from the Reader");
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    deleteButtonActionPerformed(evt);
                }
            });

            // The horizontal sequence starts with an elastic gap, which pushes the four buttons to
            // the right edge in one row with related spacing between them.
            GroupLayout layout = new GroupLayout(getContentPane());
            getContentPane().setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap(-1, Short.MAX_VALUE)
                    .addComponent(importButton)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(exportButton)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(setActiveButton)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(deleteButton)
                    .addContainerGap())
            );
            // The buttons share a baseline, and the elastic gap below them keeps the row at the
            // top of the pane.
            layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(importButton)
                        .addComponent(exportButton)
                        .addComponent(setActiveButton)
                        .addComponent(deleteButton))
                    .addContainerGap(-1, Short.MAX_VALUE))
            );
    }

    /**
     * Handlers run on the event-dispatch thread and the action methods call transactXML
     * synchronously, so the GUI stays unresponsive until the reader replies or the connection
     * fails.
     */
    private void importButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_importButtonActionPerformed
        ImportIntoReader();
    }//GEN-LAST:event_importButtonActionPerformed

    private void exportButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exportButtonActionPerformed
        ExportFromReader();
    }//GEN-LAST:event_exportButtonActionPerformed

    private void setActiveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_setActiveButtonActionPerformed
        ActivateProfileOnReader();
    }//GEN-LAST:event_setActiveButtonActionPerformed

    private void deleteButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteButtonActionPerformed
        DeleteFromReader();
    }//GEN-LAST:event_deleteButtonActionPerformed
   
    public void showError(String msg)
    {
        // The window of the page that hosts the applet is fetched, and its script function is
        // called with the message as its only argument; the page must define showError.
        JSObject win = JSObject.getWindow(this);
 
        Object tmp[] = new Object[1];

        tmp[0] = msg;
        
        // Call showError defined in javascript
        win.call("showError",tmp);
    }

    public void showProgress(String msg)
    {
        // Same pattern as showError; most callers pass the raw XML reply from the reader, so the
        // page function must handle markup.
        JSObject win = JSObject.getWindow(this);
 
        Object tmp[] = new Object[1];

        tmp[0] = msg;
        
        // Call showProgress defined in javascript
        win.call("showProgress",tmp);
    }

   public void setSelectedProfile(String temp)
   {
            // The page can change the selection at any time; a trailing "*" marks the active
            // profile, and the action methods strip or test it.
            m_strSelectedProfile = temp;
   }

   // Escapes XML markup characters so a value can be placed inside an element.
   private static String escapeXml(String value)
   {
       // A null value is returned as it is.
       if (value == null) {
           return value;
       }
       // Ampersand is replaced first so the entities added by the later replacements are not
       // escaped twice, e.g. "a<b&c" becomes "a&lt;b&amp;c"; quotes are left alone because values
       // only go into element content.
       return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   public void ImportIntoReader()
   {
       // A throwaway frame parents the modal dialog and is disposed once the dialog closes.
       JFrame parent = new JFrame();
       
       JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
       String strFileName = "";
       
       ExampleFileFilter filter = new ExampleFileFilter();
       filter.addExtension("xml");
       filter.setDescription("xml files");
       chooser.setFileFilter(filter);
       // Blocks until the user approves a file or cancels; on cancel strFileName stays empty.
       int returnVal = chooser.showOpenDialog(parent);
       parent.dispose();
       if(returnVal == JFileChooser.APPROVE_OPTION) {
          // Only the bare name is kept here for the checks and the profile name; the full path is
          // rebuilt later from the chooser's directory.
          strFileName = chooser.getSelectedFile().getName();
          System.out.println("You chose to open this file: " +
            strFileName);
       }
       if (strFileName.compareToIgnoreCase("") == 0){
            showError("Error: No file chosen for import.");
       }
       else if (!strFileName.toUpperCase().endsWith(".XML")){
            showError("Error: Invalid file type chosen for import. Only XML type file allowed for import.");
            System.out.println("Error: Invalid file type chosen for import. Only XML type file allowed for import.");
       }
       else {
       String strFileFullName = chooser.getCurrentDirectory() + File.separator + chooser.getSelectedFile().getName();
       // readFileContents returns "" when reading fails, so an empty file is also reported as a
       // read failure.
       String strFileContents = readFileContents(strFileFullName);
       if (strFileContents.compareToIgnoreCase("") == 0) {
           String strError = "Error: Failed to read file " + strFileFullName;
           showError(strError);
       } else {
        String strLowerFileName = strFileName.toLowerCase();
        if (strLowerFileName.endsWith(".xml")) {
             // The profile name is the file name without its extension, e.g. "Warehouse.XML"
             // becomes "Warehouse".
             strFileName = strFileName.substring(0, strFileName.length()-4);
            }
        // The same envelope opens all four commands: the namespaces, a fixed id, an empty target
        // name, and a readerDevice element whose sessionID is appended next.
        String strCommand = "<?xml version='1.0' encoding='UTF-8'?> <rm:command xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rm='urn:epcglobal:rm:xsd:1' "+
        "xmlns:epcglobal='urn:epcglobal:xsd:1' xmlns:motorm='urn:motorfid:rm:xsd:1'> <rm:id>826</rm:id> <rm:targetName></rm:targetName> "+
        "<motorm:readerDevice> <motorm:sessionID>";
        strCommand += m_strSessionID;
        strCommand += "</motorm:sessionID>" + 
        "<motorm:importProfileToReader>" +
        "<motorm:ProfileName>";
        strCommand += escapeXml(strFileName);
        strCommand += "</motorm:ProfileName>";
        strCommand += "<motorm:ProfileData>";
        strCommand += "<![CDATA[";
        // A "]]>" inside the profile would end the section early, so it is split across two sections.
        strCommand += strFileContents.replace("]]>", "]]]]><![CDATA[>");
        // The import neither activates the profile nor saves the reader's changes.
        strCommand += "]]></motorm:ProfileData>" +
        "<motorm:doSetActive>false</motorm:doSetActive>" +
         "<motorm:doSaveChange>false</motorm:doSaveChange>";
        // The overwrite variant copies the command body before the closing tags are added, so both
        // commands carry the same profile data; it is sent only if the reader reports the profile
        // exists and the user agrees.
        String strOverwriteCommand = strCommand + "<motorm:doForceOverwrite>true</motorm:doForceOverwrite>";
        strCommand += "</motorm:importProfileToReader></motorm:readerDevice></rm:command>";
        strOverwriteCommand += "</motorm:importProfileToReader></motorm:readerDevice></rm:command>";
        // transactXML returns "" on any I/O failure, which is the only failure signal checked
        // here.
        String strResp = transactXML(strCommand);
        if (strResp.compareToIgnoreCase("") == 0) {
            String strError = "Error: Failed to send / receive data to server " + m_strIPAddress;
            showError(strError);
        } else {
              // Mode 1 selects the import handling in parseXMLToDOM and hands over the overwrite
              // command for a possible retry.
              if (!parseXMLToDOM(strResp, 1, strOverwriteCommand)) {
                String strError = "Error: Failed to parse response";
                showError(strError);
              }
          }
       }
     }     
   }

   public void ExportFromReader()
{
        // The active-profile marker is removed before sending, e.g. "Default*" becomes "Default".
        String strSelectedProfile = m_strSelectedProfile;
        if (m_strSelectedProfile.endsWith("*")) {
            strSelectedProfile = strSelectedProfile.substring(0 , (strSelectedProfile.length()-1));
        }
	String strCommand = "<?xml version='1.0' encoding='UTF-8'?> <rm:command xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rm='urn:epcglobal:rm:xsd:1' "+
		"xmlns:epcglobal='urn:epcglobal:xsd:1' xmlns:motorm='urn:motorfid:rm:xsd:1'> <rm:id>826</rm:id> <rm:targetName></rm:targetName> "+
		"<motorm:readerDevice> <motorm:sessionID>";
	strCommand += m_strSessionID;
	strCommand += "</motorm:sessionID><motorm:exportProfileFromReader>" +
		"<motorm:ProfileName>";
	strCommand += escapeXml(strSelectedProfile);
	strCommand += "</motorm:ProfileName></motorm:exportProfileFromReader></motorm:readerDevice></rm:command>";
	String strResp = transactXML(strCommand);
	if (strResp.compareToIgnoreCase("") == 0) {
	    String strError = "Error: Failed to send / receive data to server " + m_strIPAddress;
	    showError(strError);
	} else {
            // Mode 0 selects the export handling; the overwrite command is empty because export
            // never retries.
            if (!parseXMLToDOM(strResp, 0, "")) {
                String strError = "Error: Failed to parse response";
                showError(strError);
            }
        }
    }

   public void ActivateProfileOnReader()
{
        // Asking to activate the profile that is already active stops here without contacting the
        // reader.
        if (m_strSelectedProfile.endsWith("*")) {
            String strSelectedProfile = m_strSelectedProfile.substring(0 , (m_strSelectedProfile.length()-1));
            String strError = strSelectedProfile + " is the current active profile.";
            showError(strError);
        }
        else {
            String strCommand = "<?xml version='1.0' encoding='UTF-8'?> <rm:command xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rm='urn:epcglobal:rm:xsd:1' "+
                    "xmlns:epcglobal='urn:epcglobal:xsd:1' xmlns:motorm='urn:motorfid:rm:xsd:1'> <rm:id>826</rm:id> <rm:targetName></rm:targetName> "+
                    "<motorm:readerDevice> <motorm:sessionID>";
            strCommand += m_strSessionID;
            strCommand += "</motorm:sessionID><motorm:setProfileActive>" +
                    "<motorm:ProfileName>";
            // The name reaching this point has no "*", so it is sent as it is.
            strCommand += escapeXml(m_strSelectedProfile);
            strCommand += "</motorm:ProfileName></motorm:setProfileActive></motorm:readerDevice></rm:command>";

            String strResp = transactXML(strCommand);
            if (strResp.compareToIgnoreCase("") == 0) {
                String strError = "Error: Failed to send / receive data to server " + m_strIPAddress;
                showError(strError);
            } else {
                // The reply is not parsed: success and error replies alike go to the page.
                showProgress(strResp);
            }
        }
    }

   public void DeleteFromReader()
{
        // The marker is stripped, so the active profile can be sent for deletion too.
        String strSelectedProfile = m_strSelectedProfile;
        if (m_strSelectedProfile.endsWith("*")) {
            strSelectedProfile = strSelectedProfile.substring(0 , (strSelectedProfile.length()-1));
        }
        String strCommand = "<?xml version='1.0' encoding='UTF-8'?> <rm:command xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:rm='urn:epcglobal:rm:xsd:1' "+
                "xmlns:epcglobal='urn:epcglobal:xsd:1' xmlns:motorm='urn:motorfid:rm:xsd:1'> <rm:id>826</rm:id> <rm:targetName></rm:targetName> "+
                "<motorm:readerDevice>  <motorm:sessionID>";
        strCommand += m_strSessionID;
        strCommand += "</motorm:sessionID><motorm:deleteProfile>" +
                "<motorm:ProfileName>";
        strCommand += escapeXml(strSelectedProfile);
        strCommand += "</motorm:ProfileName></motorm:deleteProfile></motorm:readerDevice></rm:command>";
        String strResp = transactXML(strCommand);
        if (strResp.compareToIgnoreCase("") == 0) {
            String strError = "Error: Failed to send / receive data to server " + m_strIPAddress;
            showError(strError);
        } else {
            // As with activation, the reader's reply is shown without parsing.
            showProgress(strResp);
        }
    }

/**
 * The result is false only when the temporary file cannot be written or parsing fails with one of
 * the caught exceptions; reader error codes are shown to the page and still return true.
 */
public boolean parseXMLToDOM(String strResp, int iCommand, String strOverwrite)
{
    boolean bRet = true;
    boolean bTempFileCreated = false;
    
    try {
         // The reply is written to tempXML.XML in the working directory and parsed from that file.
         if (!writeFileContents(System.getProperty("user.dir") + File.separator + "tempXML.XML", strResp)) {
            bRet = false;
         }
         else {
           bTempFileCreated = true;
           DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
           factory.setIgnoringComments(true);
           // Coalescing merges CDATA and adjacent text into one Text node, so getFirstChild
           // returns the whole value.
           factory.setCoalescing(true); // Convert CDATA to Text nodes
           // Without namespace awareness, elements are matched by their literal prefixed names
           // such as "g1:resultCode"; a reply using other prefixes would not match.
           factory.setNamespaceAware(false); // No namespaces: this is default
           factory.setValidating(false); // Don't validate DTD: also default
           // Do not resolve external entities or DTDs from the response
           factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
           factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           factory.setExpandEntityReferences(false);

           // Create a builder based on the factory
           DocumentBuilder parser = factory.newDocumentBuilder();

           // Parse the temp file and return a Document object
           File fTemp = new File(System.getProperty("user.dir") + File.separator + "tempXML.XML");
           Document document = parser.parse(fTemp);

           Element section = (Element)(document.getElementsByTagName("g1:resultCode").item(0));
           Node title = section.getFirstChild();
           String errCode = title.getNodeValue();
           // Result code "0" is taken as success; what follows depends on the mode.
           if (errCode.compareToIgnoreCase("0") == 0) {
             if (iCommand==0) {
                section = (Element)(document.getElementsByTagName("g3:ProfileName").item(0));
                title = section.getFirstChild();
                String strProfileName = title.getNodeValue();
                section = (Element)(document.getElementsByTagName("g3:ProfileData").item(0));
                title = section.getFirstChild();
                String strProfileData = title.getNodeValue();
                //remove '<![CDATA[' and ']]>'
                strProfileData = strProfileData.substring(9, strProfileData.length()-3);

                String selectedItem = "";
                JFrame parent = new JFrame();
                JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("xml");
                filter.setDescription("xml files");
                chooser.setFileFilter(filter);
                chooser.setWarnOnWriteOver(true);
                // The save dialog suggests the profile name plus ".xml", e.g. "Default" becomes
                // "Default.xml" in the working directory.
                File defFile = new File(strProfileName+".xml");
                chooser.setSelectedFile(defFile);
                int returnVal = chooser.showSaveDialog(parent);
                parent.dispose();
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                   // The path is built from the chosen directory and file name, the same way as on
                   // import.
                   selectedItem = chooser.getCurrentDirectory() + File.separator + chooser.getSelectedFile().getName();
                   System.out.println("You chose to save to file: " +
                       selectedItem);
                }
                if (selectedItem.compareToIgnoreCase("") == 0){
                   showError("Error: No file name chosen for save.");
                }
                else {
                   if (!writeFileContents(selectedItem, strProfileData)) {
                     String strError = "Error: Failed to write file " + selectedItem;
                     showError(strError);
                   }
                   else {
                        // After a successful save the page gets the whole reply, not the saved
                        // profile data.
                        showProgress(strResp);
                   }
                }
             }
             else if (iCommand == 1) { // import
                 // A successful import just passes the reply to the page.
                 showProgress(strResp);
             }
           }
           else if (iCommand == 0) { // any error on export
               // A non-zero export code goes to the page unchanged.
               showProgress(strResp);
           }
           else if (iCommand == 1) {
                // Result 65535 with custom code 246 is handled as "profile already exists", as the
                // prompt text shows; any other code goes to the page as it is.
                if (errCode.compareToIgnoreCase("65535") == 0) {
                   section = (Element)(document.getElementsByTagName("g3:customErrorCode").item(0));
                   title = section.getFirstChild();
                   String customErrCode = title.getNodeValue();
                   if (customErrCode.compareToIgnoreCase("246") == 0) {
                        String message = "Chosen profile already exists on the reader. Do you want to overwrite?";
                        String strTitle = "Overwrite?";
                        // Modal yes/no prompt with no parent; choosing no or closing the dialog
                        // sends nothing further.
                        int reply = JOptionPane.showConfirmDialog(null, message, strTitle, JOptionPane.YES_NO_OPTION);
                        if (reply == JOptionPane.YES_OPTION) {
                            // The overwrite reply is shown raw and not parsed, so a second failure
                            // does not prompt again.
                            String strNewResp = transactXML(strOverwrite);
                            if (strNewResp.compareToIgnoreCase("") == 0) {
                                String strError = "Error: Failed to send / receive data to server " + m_strIPAddress;
                                showError(strError);
                            } else {
                                showProgress(strNewResp);
                            }
                        }
                   }
                   else {
                       showProgress(strResp);
                   }
                } // import errorCode 65535
                else {
                    showProgress(strResp);
                }
           } // import error code not 0
         } // if write succeeded
    } catch (SAXException sxe) {
        // Error generated during parsing
        bRet = false;
    } catch (IOException ioe) {
        // I/O error
       bRet = false;
    } catch (ParserConfigurationException pce) {
        // Parser with specified options can't be built
        bRet = false;
    } 
    //Delete temp file.
    if (bTempFileCreated) {
        // The temporary file is removed after parsing ends, whether parsing succeeded or one of
        // the caught exceptions was thrown; the result of delete is ignored.
        File f = new File(System.getProperty("user.dir") + File.separator + "tempXML.XML");
        f.delete();
    }
    return bRet;
}

/**
 * Posts data as a UTF-8 request body to the control URL and returns the whole reply text, or "" on
 * any IOException.
 */
public String transactXML(String data) {
  StringBuffer contents = new StringBuffer();

  try {
    URL u = new URL(m_strWebServerURL);
    URLConnection uc = u.openConnection();

    HttpURLConnection connection = (HttpURLConnection) uc;
    // setDoOutput must be set for getOutputStream to allow sending a request body.
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setRequestMethod("POST");
    // The writer is flushed and closed before getInputStream, which completes the request and
    // waits for the reply.
    try (OutputStream out = connection.getOutputStream();
         OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8")) {
      wout.write(data);
      wout.flush();
    }
        
    // Get response data.
    int iNumRead = 0;
    // The reply is read in chunks of up to 1024 characters, and only iNumRead characters are
    // appended, so a 2500-character reply takes reads of 1024, 1024 and 452 without stale
    // characters.
    char[] cBuf = new char[1024];
    try (InputStream in = connection.getInputStream();
         BufferedReader bufin = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
      while((iNumRead = bufin.read(cBuf, 0, 1024)) != -1) {
        contents.append(cBuf, 0, iNumRead);
      }
    }
    connection.disconnect();
  } catch (IOException e) {
    // getInputStream also throws IOException for HTTP error statuses, so server errors give the
    // same "" as network failures.
    return "";
  }
    return contents.toString();
}

/**
 * Line endings become the platform separator, with one added after the last line: "a\r\nb" read on
 * Unix gives "a\nb\n". Returns "" on failure, the same as for an empty file.
 */
public String readFileContents(String selectedFile) {
  File aFile = new File(selectedFile);
  StringBuffer contents = new StringBuffer();
    try {
      BufferedReader input =  new BufferedReader(new InputStreamReader(new FileInputStream(aFile), "UTF-8"));
      try {
        String line = null;
        while (( line = input.readLine()) != null){
          contents.append(line);
          contents.append(System.getProperty("line.separator"));
        }
      }
      finally {
        input.close();
      }
    }
    catch (IOException ex){
      return "";
    }
   return contents.toString();
  }

/**
 * Creates or truncates the target file and writes the whole string as UTF-8; an IOException is
 * reported as false rather than thrown.
 */
public boolean writeFileContents(String selectedFile, String fileContents) {
    boolean bRet = true;
    File aFile = new File(selectedFile);
    try {
      if ( aFile == null ){
        bRet = false;
        throw new IllegalArgumentException("File should not be null.");
      }
      // Written as UTF-8, the encoding that profiles declare; the writer is closed on errors too.
      try (Writer output = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(aFile), "UTF-8") )) {
        output.write( fileContents );
      }
    }
    catch ( IOException ex){
      bRet = false;
    }
    return bRet;
  }
   
   
	 /**
	  * Default selection, used until the ProfileName parameter or setSelectedProfile replaces it;
	  * it can carry a trailing "*" for the active profile.
	  */
	 String m_strSelectedProfile = "Current Config";
	 /**
	  * Default host, used when no IPAddress parameter is given; it is also used in error messages.
	  */
	 String m_strIPAddress = "203.0.113.10";
    /**
     * Kept as text and compared to "true" without regard to case.
     */
    String m_strSecureWebServer = "false";
     /**
      * Set only in init, so transactXML depends on init having run.
      */
     String m_strWebServerURL;
	 /**
	  * Placeholder session ID, sent as it is when the SessionID parameter is absent.
	  */
	 String m_strSessionID = "NotSet";
    // Variables declaration - do not modify//GEN-BEGIN:variables
   private JButton importButton;
    private JButton exportButton;
    private JButton setActiveButton;
    private JButton deleteButton;
    // End of variables declaration//GEN-END:variables

}
