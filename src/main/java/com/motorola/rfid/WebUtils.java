/*
 * Moves files between this machine and a remote reader over SFTP with the JSch library, and posts
 * text to an HTTP URL and returns the reply. Each constructor fills either the SFTP settings or
 * the HTTP URL and query, and the setters replace null values, or a zero port, with defaults.
 * Every SFTP operation opens a new session and sftp channel through initSftp, works on the shared
 * m_session, m_channel and m_channelSftp fields, and then closes them through disConnect, so each
 * transfer replaces whatever those fields held before. Failures are logged and also shown to the
 * user in Swing dialogs, and the transfer methods report the outcome as a boolean.
 */
package com.motorola.rfid;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class WebUtils {
    //~--- fields -------------------------------------------------------------

    ChannelSftp m_channelSftp = null;
    /**
     * Connection state that initSftp creates and disConnect closes; the fields are overwritten by
     * each transfer rather than reused.
     */
    Session     m_session     = null;
    Channel     m_channel     = null;
    /**
     * Connection settings read by initSftp; the setters below apply the defaults, so these hold
     * null or zero only when the HTTP-only constructors were used.
     */
    private String sftpHost     = null;
    private int  sftpPort = 0;
    private String sftpUser     = null;
    private String sftpPassword = null;
    /**
     * Target URL for every HTTP post, and the body that transactXML() sends when it is called with
     * no argument.
     */
    private String httpHostURL     = null;
    private String httpQuery     = null;

    public static final boolean DEBUG = false;

    //~--- constructors -------------------------------------------------------

    public WebUtils(String sftpHost, int sftpPort, String sftpUser, String sftpPassword) {
        // Each setter handles its own default: a null host becomes "localhost", a port of 0
        // becomes 22, a null user becomes "root" and a null password is replaced.
        setSftpHost(sftpHost);
        setSftpPort(sftpPort);
        setSftpUser(sftpUser);
        setSftpPassword(sftpPassword);
    }

    /**
     * Sets only the HTTP fields; the SFTP host, user and password stay null and the port stays 0.
     */
    public WebUtils(String httpHostURL, String httpQuery){
	
	   sethttpHostURL(httpHostURL);
	   sethttpQuery(httpQuery);
    }
    
    /**
     * With no query given, sethttpQuery stores its fixed default text, which transactXML() then
     * posts.
     */
    public WebUtils(String httpHostURL){
	
	   sethttpHostURL(httpHostURL);
	   sethttpQuery(null);
    }
    
    //~--- methods ------------------------------------------------------------

    protected void finalize() throws Throwable {
        // Closes the channel and session when the object is collected, then chains to the
        // inherited finalize.
        disConnect();
        super.finalize();
    }
    
    private void sethttpHostURL(String hostURL) {
	   
	   // A null URL is replaced by "localhost".
	   if(null != hostURL)
		  httpHostURL = hostURL;
	   else
		  httpHostURL = "localhost";
    }

    private void sethttpQuery(String query) {
	   
	   // A null query is replaced by a fixed test text.
	   if(null != query)
		  httpQuery = query;
	   else
		  httpQuery = "Test query";
    }
    
    private void setSftpHost(String sftpHost) {
        if (null != sftpHost) {
            this.sftpHost = sftpHost;
        } else {
            this.sftpHost = "localhost";
        }
    }

    private void setSftpPort(int i) {
        // Only 0 selects the default SSH port 22; any other value, negative ones included, is kept
        // as given.
        if (0 != i) {
            this.sftpPort = i;
        } else {
            this.sftpPort = 22;
        }
    }

    private void setSftpUser(String user) {
        // A null user falls back to "root".
        if (null != user) {
            this.sftpUser = user;
        } else {
            this.sftpUser = "root";
        }
    }

    public String getSftpUser() {
        return sftpUser;
    }

    private void setSftpPassword(String pass) {
        // A null password is replaced so that initSftp always passes a non-null value to
        // setPassword.
        if (null != pass) {
            this.sftpPassword = pass;
        } else {
            this.sftpPassword = "";
        }
    }

    public String getSftpPassword() {
        return sftpPassword;
    }

    /**
     * sftp copy to reader
     */
    public boolean copyFileToReader(String localFilePath, String remoteDirPath) {
        // Uploads under the local file's own name; a null remoteDirPath makes moveFileToDir upload
        // into /tmp.
        return moveFileToDir(localFilePath, remoteDirPath, null, true);
    }

    /**
     * sftp copy to reader with file name
     */
    public boolean copyFileToReader(String localFilePath, String remoteDirPath,
            String remoteFileName) {
        // A non-empty remoteFileName names the uploaded file on the reader; null or empty keeps
        // the local file name.
        return moveFileToDir(localFilePath, remoteDirPath, remoteFileName, true);
    }

    /**
     * sftp copy from reader
     */
    public boolean copyFileFromReader(String remoteFilePath, String localDirPath) {
        // The remote path is split at its last '/': "/var/log/a.txt" changes into "/var/log" and
        // fetches "a.txt" into localDirPath under the same name, while a path with no '/' is
        // fetched from /tmp.
        return moveFileToDir(remoteFilePath, localDirPath, null, false);
    }

    /**
     * sftp copy from reader with file name
     */
    public boolean copyFileFromReader(String remoteFilePath, String localDirPath,
            String localFileName) {
        // A non-empty localFileName names the local copy instead of the remote file name.
        return moveFileToDir(remoteFilePath, localDirPath, localFileName, false);
    }

    /**
     * sftp copy from reader of every file that matches the pattern, or of the newest match only
     */
    public boolean copyWildCardFileFromReader(String remoteFilePattern, String localDirPath,
            boolean newestOnly) {
        boolean returnResult = false;

        try {
            // Opens a new session and sftp channel in the shared fields before the listing.
            initSftp();

            String remoteDir = remoteFilePattern.substring(0, remoteFilePattern.lastIndexOf('/') + 1);
            List<ChannelSftp.LsEntry> matches = new ArrayList<ChannelSftp.LsEntry>();

            // The pattern is expanded by ls on the server side, and each returned entry is tested
            // here.
            for (ChannelSftp.LsEntry entry : m_channelSftp.ls(remoteFilePattern)) {
                // Directories are always skipped; in newestOnly mode the list holds at most one
                // entry, which is replaced only by a strictly newer modification time, so mtimes
                // 100, 300, 300, 200 keep the first 300.
                if (entry.getAttrs().isDir() || (newestOnly && !matches.isEmpty()
                        && entry.getAttrs().getMTime() <= matches.get(0).getAttrs().getMTime())) {
                    continue;
                }
                if (newestOnly) {
                    matches.clear();
                }
                matches.add(entry);
            }

            // Each kept file is fetched into localDirPath under its remote name.
            for (ChannelSftp.LsEntry entry : matches) {
                m_channelSftp.get(remoteDir + entry.getFilename(),
                                  localDirPath + File.separator + entry.getFilename());
            }

            // True only when at least one regular file matched; a pattern that matches nothing
            // gives false without any error.
            returnResult = !matches.isEmpty();
            disConnect();
        } catch (Exception ex) {
            // Failures from the listing or from any download land here; the session is closed
            // directly and false is returned.
            Logger.getLogger(WebUtils.class.getName()).log(Level.SEVERE, null, ex);
            if (null != m_session) {
                m_session.disconnect();
            }
            returnResult = false;
        }

        return returnResult;
    }

    /**
     * Builds a JSch session from the stored settings, connects it, opens and connects an sftp
     * channel and stores it as m_channelSftp; a failure at any step is logged and shown in a
     * dialog, and the later steps still run.
     */
    private void initSftp() throws JSchException {
        final Properties config = new Properties();
        JSch  jsch;
        // Button labels shared by every dialog; showOptionDialog returns 0 when the first button
        // is chosen.
        final Object[] options = {"OK", "CANCEL"};

        try {
            jsch = new JSch();
            // The reader's host key must match the user's known_hosts; a host not listed there is
            // shown to the user, and its key is added only when the user accepts it.
            jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            m_session = jsch.getSession(sftpUser, sftpHost, sftpPort);
            m_session.setPassword(sftpPassword);
            // The password is already set on the session, so the password and passphrase prompts
            // decline; promptYesNo returns true only when OK (index 0) is chosen, and closing the
            // dialog returns -1, which counts as no.
            m_session.setUserInfo(new UserInfo() {
                public String getPassphrase() { return null; }
                public String getPassword() { return null; }
                public boolean promptPassword(String message) { return false; }
                public boolean promptPassphrase(String message) { return false; }
                public boolean promptYesNo(String message) {
                    return 0 == JOptionPane.showOptionDialog(null, message, "initSftp : host key",
                                                             JOptionPane.DEFAULT_OPTION,
                                                             JOptionPane.WARNING_MESSAGE, null,
                                                             options, options[0]);
                }
                public void showMessage(String message) {
                    JOptionPane.showMessageDialog(null, message);
                }
            });
            // With "ask", JSch calls promptYesNo above for a host key it does not know instead of
            // refusing outright.
            config.put("StrictHostKeyChecking", "ask");
            // The network calls run inside doPrivileged, so they are checked against this code's
            // own permissions rather than those of every caller on the stack.
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    // The config must be in place before connect, since host key checking happens
                    // while the session connects.
                    m_session.setConfig(config);

                    try {
                        m_session.connect();
                    } catch (JSchException ex) {
                        Logger.getLogger(WebUtils.class.getName()).log(
                            Level.SEVERE, null, ex);
                        JOptionPane.showOptionDialog(null, ex.getMessage(),
                                "m_session.connect", JOptionPane.DEFAULT_OPTION,
                                JOptionPane.ERROR_MESSAGE, null, options,
                                options[0]);
                    }

                    try {
                        // Opening a channel of type "sftp" is what makes the cast to ChannelSftp
                        // below valid.
                        m_channel = m_session.openChannel("sftp");
                    } catch (JSchException ex) {
                        Logger.getLogger(WebUtils.class.getName()).log(
                            Level.SEVERE, null, ex);
                        JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                     "m_session.openChannel(\"sftp\")",
                                                     JOptionPane.DEFAULT_OPTION,
                                                     JOptionPane.ERROR_MESSAGE,
                                                     null, options,
                                                     options[0]);
                    }

                    try {
                        // Connecting the channel starts the sftp subsystem on the server; commands
                        // such as cd, put and get need this.
                        m_channel.connect();
                    } catch (JSchException ex) {
                        Logger.getLogger(WebUtils.class.getName()).log(
                            Level.SEVERE, null, ex);
                        JOptionPane.showOptionDialog(null, ex.getMessage(),
                                "m_channel.connect()", JOptionPane.DEFAULT_OPTION,
                                JOptionPane.ERROR_MESSAGE, null, options,
                                options[0]);
                    }

                    m_channelSftp = (ChannelSftp) m_channel;

                    return null;
                }
            });
        } catch (Exception ex) {
            // A JSchException from getSession and any exception thrown out of the privileged block
            // are shown and logged here and not rethrown, so the caller carries on.
            JOptionPane.showOptionDialog(null, ex.getMessage(),
                                         "initSftp : Error",
                                         JOptionPane.DEFAULT_OPTION,
                                         JOptionPane.ERROR_MESSAGE, null,
                                         options, options[0]);
            Logger.getLogger(WebUtils.class.getName()).log(Level.SEVERE, null,
                    ex);
        }
    }

    /**
     * Closes the channel before its session, and each only if it is still connected.
     */
    private void disConnect() {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                if (m_channel.isConnected()) {
                    m_channel.disconnect();
                }

                if (m_session.isConnected()) {
                    m_session.disconnect();
                }

                return null;
            }
        });
    }

    /**
     * Uploads when toTarget is true and downloads otherwise; the result is true unless the put or
     * get block returns an exception or an exception reaches the outer catch.
     */
    private boolean moveFileToDir(String srcFile, String destDir,
                                  String fileName, boolean toTarget) {
        boolean returnResult = true;

        try {
            initSftp();

            if (true == toTarget) {
                // A null destDir uploads into /tmp; a failed cd is only reported, and the upload
                // then uses the channel's current directory.
                if (null != destDir) {
                    AccessController.doPrivileged(new PrivilegedAction() {
                        @Override
                        public Object run() {
                            final Object[] options = {"OK", "CANCEL"};

                            try {
                                m_channelSftp.cd(destDir);
                            } catch (SftpException ex) {
                                Logger.getLogger(WebUtils.class.getName()).log(Level.SEVERE, null, ex);
                                JOptionPane.showOptionDialog(null, ex.getMessage(), "m_channelSftp.cd : SftpException1",
                                                             JOptionPane.DEFAULT_OPTION,
                                                             JOptionPane.INFORMATION_MESSAGE, null,
                                                             options, options[0]);
                            }

                            return null;
                        }
                    });
                } else {
                    AccessController.doPrivileged(new PrivilegedAction() {
                        @Override
                        public Object run() {
                            final Object[] options = {"OK", "CANCEL"};

                            try {
                                m_channelSftp.cd("/tmp");
                            } catch (SftpException ex) {
                                Logger.getLogger(WebUtils.class.getName()).log(Level.SEVERE, null, ex);
                                JOptionPane.showOptionDialog(null, ex.getMessage(), "m_channelSftp.cd : SftpException2",
                                                             JOptionPane.DEFAULT_OPTION,
                                                             JOptionPane.INFORMATION_MESSAGE, null,
                                                             options, options[0]);
                            }

                            return null;
                        }
                    });
                }

                // The upload block returns the exception that stopped the put, or null once the file is there.
                returnResult = null == AccessController.doPrivileged(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        final Object[] options = {"OK", "CANCEL"};

			  try {
                            // The remote name is the last element of the local path, so
                            // "/home/u/cfg.xml" uploads as "cfg.xml", unless fileName is
                            // non-empty.
                            File f = new File(srcFile);
                            String path = f.getName();

                            if((null != fileName) && (fileName.length() > 0)){
						path = fileName;
				}
			    // The relative name is resolved against the remote directory chosen above.
			    m_channelSftp.put(new FileInputStream(f), path);
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(WebUtils.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                         "m_channelSftp.put : FileNotFoundException",
                                                         JOptionPane.DEFAULT_OPTION,
                                                         JOptionPane.INFORMATION_MESSAGE, null,
                                                         options, options[0]);
                            // Returning the exception makes the comparison with null false, so the
                            // method reports failure.
                            return ex;
		  }catch (SftpException ex) {
                            Logger.getLogger(WebUtils.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                         "m_channelSftp.put : SftpException",
							     JOptionPane.DEFAULT_OPTION,
                                                         JOptionPane.INFORMATION_MESSAGE, null,
									     options, options[0]);
                            return ex;
                        }
                        
                        return null;
                    }
                });
            } else {
                // Splits the remote path at its last '/', e.g. "/var/log/a.txt" gives parent
                // "/var/log"; no '/' gives null, and the file is looked up in /tmp.
                int    slashIndex = srcFile.lastIndexOf('/');
                String parentDir  = (-1 == slashIndex) ? null : srcFile.substring(0, slashIndex);
                final Object[] options = {"OK", "CANCEL"};

                if (null != parentDir) {
                    try {
                        // A failed cd is only reported; the get below then runs in the channel's
                        // current directory.
                        m_channelSftp.cd(parentDir);
                    } catch (SftpException ex) {
                        Logger.getLogger(WebUtils.class.getName()).log(
                            Level.SEVERE, null, ex);
                        JOptionPane.showOptionDialog(null, ex.getMessage(),
                                "m_channelSftp.put : SftpException3",
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.INFORMATION_MESSAGE, null, options,
                                options[0]);
                    }
                } else {
                    try {
                        m_channelSftp.cd("/tmp");
                    } catch (SftpException ex) {
                        Logger.getLogger(WebUtils.class.getName()).log(
                            Level.SEVERE, null, ex);
                        JOptionPane.showOptionDialog(null, ex.getMessage(),
                                "m_channelSftp.put : SftpException4",
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.INFORMATION_MESSAGE, null, options,
                                options[0]);
                    }
                }

                // The download block returns the exception that stopped the get, or null once it has run.
                returnResult = null == AccessController.doPrivileged(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        // Only the last path element is fetched, relative to the directory changed
                        // into above.
                        File f = new File(srcFile);
                        String path = f.getName();
                        // The remote file is copied to disk in chunks of up to 1024 bytes.
                        byte[] buffer = new byte[1024];

                        BufferedInputStream bis = null;
			   try {
                            bis = new BufferedInputStream(m_channelSftp.get(path));
                        } catch (SftpException ex) {
			   	JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                 "BufferedInputStream",
                                                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                                 null, options, options[0]);
                            Logger.getLogger(WebUtils.class.getName()).log(
                                Level.SEVERE, null, ex);
                            // A failed get makes the method return false.
                            return ex;
                        }

			   // A non-empty fileName renames the local copy; otherwise the remote name is kept.
			   if((null != fileName) && (fileName.length() > 0)){
			   	path = fileName;
			   }
                        // The copy goes to destDir plus the platform separator plus the name, e.g.
                        // "/home/u/logs" and "a.txt" give "/home/u/logs/a.txt".
                        File f0 = new File(destDir + File.separator + path);
                        OutputStream os = null;
			   try{
			   	os = new FileOutputStream(f0);
                        } catch (FileNotFoundException ex) {
			   	JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                 "FileOutputStream",
                                                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                                 null, options, options[0]);
                            Logger.getLogger(WebUtils.class.getName()).log(
                                Level.SEVERE, null, ex);
                            }
                        BufferedOutputStream bos = new BufferedOutputStream(os);
                        int readCount;

			  try {
                            // read returns -1 at end of stream, which ends the loop; each pass
                            // writes exactly the bytes it read.
                            while ((readCount = bis.read(buffer)) > 0) {
                                bos.write(buffer, 0, readCount);
                            }
			  	} catch (IOException ex) {
			   	JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                 "moveFileToDir : IOException : write failed",
                                                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                                 null, options, options[0]);
                            Logger.getLogger(WebUtils.class.getName()).log(
                                Level.SEVERE, null, ex);
                            }

			   try {
                               // Closing the stream returned by get ends the transfer on the
                               // channel before disConnect runs.
                               bis.close();
			   } catch (IOException ex) {
			   	JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                 "moveFileToDir : IOException : File input close failed",
                                                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                                 null, options, options[0]);
                            Logger.getLogger(WebUtils.class.getName()).log(
                                Level.SEVERE, null, ex);
                            }

			   try {
                                // Closing the buffered stream first flushes its remaining bytes
                                // into os; read, write and close errors are only shown, and the
                                // block still returns null, so the result stays true.
                                bos.close();
                                os.close();
			   } catch (IOException ex) {
			   	JOptionPane.showOptionDialog(null, ex.getMessage(),
                                                 "moveFileToDir : IOException : File output close failed",
                                                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                                 null, options, options[0]);
                            Logger.getLogger(WebUtils.class.getName()).log(
                                Level.SEVERE, null, ex);
                            }

                        return null;
                    }
                });
            }

            // Closes the channel and session once the transfer is done.
            disConnect();
        } catch (Exception ex) {
            // Any exception that escapes the steps above is shown here, the session is closed
            // directly, and the result becomes false.
            final Object[] options = {"OK", "CANCEL"};

	  JOptionPane.showOptionDialog(null, ex.getMessage(), "Exception",
                                         JOptionPane.DEFAULT_OPTION,
                                         JOptionPane.ERROR_MESSAGE, null,
                                         options, options[0]);
            if (null != m_session) {
                m_session.disconnect();
            }
            returnResult = false;
        }

        return returnResult;
    }
    

    /**
     * Sends message as the UTF-8 request body to httpHostURL and returns the whole reply decoded
     * as UTF-8; for http URLs, enabling output turns the request into a POST.
     */
    private String transactQueryAndResponse(String message) {
    
	   StringBuffer sb = new StringBuffer();

	   try{
		  // A malformed URL throws MalformedURLException, an IOException, and so ends in the
		  // empty-string return.
		  URL url = new URL(httpHostURL);            
		  URLConnection conn = url.openConnection();
		  conn.setDoInput(true);
		  conn.setDoOutput(true);
		  // The writer and stream are closed before getInputStream is called, so the full body has
		  // been sent before the reply is read.
		  try (OutputStream os = conn.getOutputStream();
		       OutputStreamWriter ow = new OutputStreamWriter(os, "UTF-8")) {
			 ow.write(message);
			 ow.flush();
		  }
	    
		  int numRead = 0;
		  char buf[] = new char[1024];
		  // Reads the reply in chunks of up to 1024 characters until read returns -1.
		  try (InputStream is = conn.getInputStream();
		       BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
			 while ( (numRead = br.read(buf,0,1024)) != -1) {
				sb.append(buf, 0, numRead); 
			 }
		  }

	   } catch (IOException e) {
		  // Any IOException, whether on connect, while sending or while reading, discards any
		  // partial reply and returns an empty string, which callers cannot tell apart from an
		  // empty reply.
		  return "";
	   }

	   return sb.toString();    
    }
    
    // input: post data
    // output: reponse data
    public String transactXML(String data){
    
	   // Posts data exactly as given and returns the reply text.
	   return transactQueryAndResponse(data);
    }
    
    // input: post data
    // output: reponse data
    public String transactXML(){
    
	   // Posts the query stored by the constructor, or its default text when none was given.
	   return transactQueryAndResponse(httpQuery);
    }
}
