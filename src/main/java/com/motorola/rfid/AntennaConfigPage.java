/*
 * Shows, and lets a user change, the transmit power and frequency of an RFID reader's antennas
 * over LLRP. The constructor hides checkboxes and selector entries beyond the supported antenna
 * count, and disables Apply for sessions whose id lacks ":A". Get Configuration calls
 * getCapsAndConfigs, whose SwingWorker runs on the applet's executor: it connects if needed,
 * fetches regulatory capabilities and the chosen antenna's configuration, fills the power and
 * frequency lists on the event thread, then disconnects if it opened the connection. Apply maps
 * the list positions back through the stored regulatoryCaps tables and sends them with the checked
 * antenna ids through setAntennaConfiguration's own worker, so Apply depends on an earlier
 * successful fetch.
 */
package com.motorola.rfid;

import java.awt.EventQueue;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingWorker;

import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.parameters.AntennaConfiguration;
import org.llrp.ltk.generated.parameters.FixedFrequencyTable;
import org.llrp.ltk.generated.parameters.FrequencyHopTable;
import org.llrp.ltk.generated.parameters.GeneralDeviceCapabilities;
import org.llrp.ltk.generated.parameters.RegulatoryCapabilities;
import org.llrp.ltk.generated.parameters.TransmitPowerLevelTableEntry;
import org.llrp.ltk.types.UnsignedShort;

public class AntennaConfigPage extends javax.swing.JPanel
{
    /**
     * Supplies the session id, reader client, executor, message handler and the status, error and
     * success display methods that every worker here reports through.
     */
    RFIDApplet appletContext;
    GeneralDeviceCapabilities generalCaps;
    /**
     * Written by the getCapsAndConfigs worker and read by Apply on the event thread; the power and
     * frequency lists are built from its tables in order, so a list position equals a table
     * position.
     */
    RegulatoryCapabilities regulatoryCaps;
    /**
     * Holds the result of the last getAntennaConfig call; only its first entry is used, to
     * preselect the current power and frequency.
     */
    List<AntennaConfiguration> antennaConfigList;
    GET_READER_CAPABILITIES readerCaps;
    GET_READER_CONFIG_RESPONSE readerConfig;
    /**
     * setThread and getThread keep the latest worker started by setAntennaConfiguration and
     * getCapsAndConfigs; a new click replaces the reference.
     */
    SwingWorker setThread;
    SwingWorker getThread;
    SwingWorker msgHandlerThread;
    int numChecked = 0;
    /**
     * Copied from the constructor argument and only used there, to decide which antenna controls
     * stay visible.
     */
    int numAntennasSupported = 0;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public AntennaConfigPage(RFIDApplet appletContext, int maxAntennasSupported)
    {

        // Must run first, since every Swing field below is null until initComponents creates it.
        initComponents();
        
        this.appletContext = appletContext;         
        this.numAntennasSupported = maxAntennasSupported;
        
        String sessionIDStr = appletContext.sessionId;
        
        // Sessions without ":A" cannot apply settings
        if(-1 == sessionIDStr.indexOf(":A"))
        {
        	// getCapsAndConfigs applies the same ":A" test after each successful connect, so for
        	// such sessions the button is never re-enabled by a fetch.
        	this.ApplySettings.setEnabled(false);        	
        }
             
        
        System.out.println("Maximum number of Antennas Supported in Init: " + this.numAntennasSupported);
        
        
        // Only 4 and 2 remove anything; 8 and any other value, for example 1 or 6, leave all eight
        // antennas shown.
        switch(this.numAntennasSupported)
        {
			
			case 8:
				break;
			case 4:
				this.Antenna5.setVisible(false);
				this.Antenna6.setVisible(false);
				this.Antenna7.setVisible(false);
				this.Antenna8.setVisible(false);
				// Items are removed from the highest index down so earlier removals do not shift
				// later ones; removing 7, 6, 5, 4 from the eight entries leaves "Antenna 1" to
				// "Antenna 4" at indexes 0 to 3, keeping index plus one equal to the antenna id.
				this.AntennaSelector.removeItemAt(7);
				this.AntennaSelector.removeItemAt(6);
				this.AntennaSelector.removeItemAt(5);
				this.AntennaSelector.removeItemAt(4);
				
				break;
			case 2:
				this.Antenna3.setVisible(false);
				this.Antenna4.setVisible(false);
				this.Antenna5.setVisible(false);
				this.Antenna6.setVisible(false);
				this.Antenna7.setVisible(false);
				this.Antenna8.setVisible(false);
				
				// Same downward removal of six entries, leaving "Antenna 1" and "Antenna 2" at
				// indexes 0 and 1.
				this.AntennaSelector.removeItemAt(7);
				this.AntennaSelector.removeItemAt(6);
				this.AntennaSelector.removeItemAt(5);
				this.AntennaSelector.removeItemAt(4);
				this.AntennaSelector.removeItemAt(3);
				this.AntennaSelector.removeItemAt(2);
				
				break;
			default:
				break;        	
        }
                
    }

        

	
    
    
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
	private void initComponents()
	{
		this.Antenna1 = new javax.swing.JCheckBox();
		this.Antenna2 = new javax.swing.JCheckBox();
		this.Antenna3 = new javax.swing.JCheckBox();
		this.Antenna4 = new javax.swing.JCheckBox();
		this.GetConfig = new javax.swing.JButton();
		this.Antenna5 = new javax.swing.JCheckBox();
		this.TxPowerLabel = new javax.swing.JLabel();
		this.TxPowerList = new javax.swing.JComboBox();
		this.TxFrequencyLabel = new javax.swing.JLabel();
		this.TxFrequencyList = new javax.swing.JComboBox();
		this.PersistChanges = new javax.swing.JCheckBox();
		this.ApplySettings = new javax.swing.JButton();
		this.AntennaSelector = new javax.swing.JComboBox();
		this.AntennaSelectorLabel = new javax.swing.JLabel();
		this.Antenna6 = new javax.swing.JCheckBox();
		this.Antenna7 = new javax.swing.JCheckBox();
		this.Antenna8 = new javax.swing.JCheckBox();

		// The panel and every checkbox share this background so the checkboxes blend into the
		// panel.
		setBackground(new java.awt.Color(194, 222, 236));
		setPreferredSize(new java.awt.Dimension(889, 517));

		this.Antenna1.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna1.setText("Antenna 1");
		this.Antenna1
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						AntennaCheckActionPerformed(evt);
					}
				});

		this.Antenna2.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna2.setText("Antenna 2");
		this.Antenna2
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						AntennaCheckActionPerformed(evt);
					}
				});

		this.Antenna3.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna3.setText("Antenna 3");
		this.Antenna3
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						AntennaCheckActionPerformed(evt);
					}
				});

		this.Antenna4.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna4.setText("Antenna 4");
		this.Antenna4
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						AntennaCheckActionPerformed(evt);
					}
				});

		this.GetConfig.setText("Get Configuration");
		this.GetConfig
				.setToolTipText("Get antenna configuration for the selected antenna");
		this.GetConfig
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						GetConfigActionPerformed(evt);
					}
				});

		this.Antenna5.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna5.setText("Antenna 5");
		this.Antenna5
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						AntennaCheckActionPerformed(evt);
					}
				});

		this.TxPowerLabel.setText("Transmit Power(dBm)");

		// With more than five power levels the drop-down shows five rows and scrolls.
		this.TxPowerList.setMaximumRowCount(5);

		this.TxFrequencyLabel.setText("Transmit Frequency(MHz)");

		// The listener also fires when getCapsAndConfigs clears and refills the list, not only
		// when the user picks an item.
		this.TxFrequencyList
				.addItemListener(new java.awt.event.ItemListener()
				{
					public void itemStateChanged(java.awt.event.ItemEvent evt)
					{
						TxFrequencyListItemStateChanged(evt);
					}
				});

		this.PersistChanges.setBackground(new java.awt.Color(194, 222, 236));
		this.PersistChanges.setText("Save Settings Permanently");
		this.PersistChanges
				.setToolTipText("Applied settings will persist after reboot.");
		this.PersistChanges
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						PersistChangesActionPerformed(evt);
					}
				});

		this.ApplySettings.setText("Apply");
		this.ApplySettings
				.setToolTipText("These settings will be applied immediately.");
		this.ApplySettings
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						ApplySettingsActionPerformed(evt);
					}
				});

		// The entries are listed in antenna order so that selector index plus one is the antenna
		// id, which GetConfig and setSelectedAntenna both rely on.
		this.AntennaSelector.setModel(new javax.swing.DefaultComboBoxModel(
				new String[] { "Antenna 1", "Antenna 2", "Antenna 3",
						"Antenna 4", "Antenna 5", "Antenna 6", "Antenna 7",
						"Antenna 8" }));

		this.AntennaSelectorLabel.setText("Select Antenna");

		this.Antenna6.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna6.setText("Antenna 6");
		// Antennas 6 to 8 call their own empty handlers rather than the shared one; checkbox state
		// is only read when Apply is pressed.
		this.Antenna6
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						Antenna6AntennaCheckActionPerformed(evt);
					}
				});

		this.Antenna7.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna7.setText("Antenna 7");
		this.Antenna7
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						Antenna7AntennaCheckActionPerformed(evt);
					}
				});

		this.Antenna8.setBackground(new java.awt.Color(194, 222, 236));
		this.Antenna8.setText("Antenna 8");
		this.Antenna8
				.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						Antenna8AntennaCheckActionPerformed(evt);
					}
				});

		// Horizontally, the three labels form a left column and all controls a second column, with
		// the checkboxes placed in pairs (1-2, 3-4, 5-6, 7-8) joined by fixed 18-pixel gaps.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																layout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.TRAILING,
																				false)
																		.addComponent(
																				this.TxFrequencyLabel,
																				javax.swing.GroupLayout.Alignment.LEADING,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				this.TxPowerLabel,
																				javax.swing.GroupLayout.Alignment.LEADING,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				155,
																				Short.MAX_VALUE))
														.addComponent(
																this.AntennaSelectorLabel,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																156,
																Short.MAX_VALUE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				this.Antenna7)
																		.addGap(
																				18,
																				18,
																				18)
																		.addComponent(
																				this.Antenna8))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				this.Antenna5)
																		.addGap(
																				18,
																				18,
																				18)
																		.addComponent(
																				this.Antenna6))
														.addComponent(
																this.ApplySettings,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																140,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																this.PersistChanges,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																213,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				this.Antenna3)
																		.addGap(
																				18,
																				18,
																				18)
																		.addComponent(
																				this.Antenna4))
														.addComponent(
																this.TxFrequencyList,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																139,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGroup(
																				layout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.TRAILING,
																								false)
																						.addComponent(
																								this.AntennaSelector,
																								0,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								this.TxPowerList,
																								0,
																								139,
																								Short.MAX_VALUE))
																		.addGap(
																				18,
																				18,
																				18)
																		.addComponent(
																				this.GetConfig))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				this.Antenna1)
																		.addGap(
																				18,
																				18,
																				18)
																		.addComponent(
																				this.Antenna2)))
										.addContainerGap(445,
												Short.MAX_VALUE)));
		// Vertically, the rows run: selector with Get Configuration, power, frequency, the four
		// checkbox pairs, the persist checkbox, then Apply, each row aligned on its text baseline.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.AntennaSelector,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																this.AntennaSelectorLabel)
														.addComponent(
																this.GetConfig))
										.addGap(14, 14, 14)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.TxPowerLabel)
														.addComponent(
																this.TxPowerList,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.TxFrequencyLabel)
														.addComponent(
																this.TxFrequencyList,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.Antenna1)
														.addComponent(
																this.Antenna2))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.Antenna3)
														.addComponent(
																this.Antenna4))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.Antenna5)
														.addComponent(
																this.Antenna6))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.Antenna7)
														.addComponent(
																this.Antenna8))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED,
												4,
												Short.MAX_VALUE)
										.addComponent(this.PersistChanges)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(this.ApplySettings)
										.addContainerGap(264,
												Short.MAX_VALUE)));
	}// </editor-fold>

	/////////////////////////////////////////////////////////////////////////
    // Handler for Antenna Checkbox check events. 
    /////////////////////////////////////////////////////////////////////////
    private void AntennaCheckActionPerformed(java.awt.event.ActionEvent evt) 
    {
    }

    /////////////////////////////////////////////////////////////////////////
    // Handler for Get Configuration button clicked event. 
    // Get capabilities and configuration of the selected antenna. 
    /////////////////////////////////////////////////////////////////////////
    private void GetConfigActionPerformed(java.awt.event.ActionEvent evt) 
    {
    	// The selector index is 0-based, so index 2 ("Antenna 3") gives antenna id 3.
    	Integer antennaId = this.AntennaSelector.getSelectedIndex() + 1;
    	    	
    	// This only schedules the worker and returns, so the checkbox updates below happen before
    	// the reader's data arrives.
    	getCapsAndConfigs(new UnsignedShort(antennaId), true);
    	
    	// Clearing every checkbox and ticking only the fetched antenna makes a following Apply
    	// target just that antenna unless the user ticks more.
    	Antenna1.setSelected(false);
    	Antenna2.setSelected(false);
    	Antenna3.setSelected(false);
    	Antenna4.setSelected(false);
    	Antenna5.setSelected(false);
    	Antenna6.setSelected(false);
    	Antenna7.setSelected(false);
    	Antenna8.setSelected(false);
    	
    	// At most one of these tests matches, since antennaId comes from a single selector index.
    	if(1 == antennaId)
    		Antenna1.setSelected(true);
    	if(2 == antennaId)
    		Antenna2.setSelected(true);
    	if(3 == antennaId)
    		Antenna3.setSelected(true);
    	if(4 == antennaId)
    		Antenna4.setSelected(true);
    	if(5 == antennaId)
    		Antenna5.setSelected(true);
    	if(6 == antennaId)
    		Antenna6.setSelected(true);
    	if(7 == antennaId)
    		Antenna7.setSelected(true);
    	if(8 == antennaId)
    		Antenna8.setSelected(true);
    }

    /////////////////////////////////////////////////////////////////////////
    // Handler for TxFrequencyList. 
    /////////////////////////////////////////////////////////////////////////
    private void TxFrequencyListItemStateChanged(java.awt.event.ItemEvent evt) 
    {
    	if(null != regulatoryCaps)
    	{
    		regulatoryCaps.getUHFBandCapabilities().getFrequencyInformation().getHopping().toBoolean();
    	}
    }

    /////////////////////////////////////////////////////////////////////////
    // Handler for Apply Button clicked event. 
    // Set the Antenna configurations set by the user for the selected antennas. 
    /////////////////////////////////////////////////////////////////////////
    private void ApplySettingsActionPerformed(java.awt.event.ActionEvent evt) 
    {
    	// The persist flag is read at click time and passed along to the reader call; its checkbox
    	// handler does nothing.
    	boolean bPersistSettings = this.PersistChanges.isSelected();
    	// getSelectedIndex gives -1 while the list is empty, which is the state before any
    	// successful fetch.
    	Integer txSelectedPowerIndex = this.TxPowerList.getSelectedIndex();
    	Integer txSelectedFrequencyIndex = this.TxFrequencyList.getSelectedIndex();
    	// Each default of 0 stays 0 for the member that does not apply: in hopping mode
    	// txFrequencyIndex is sent as 0, in fixed mode HopTableID is.
    	Integer txPowerIndex = 0;
    	Integer HopTableID = 0;
    	Integer txFrequencyIndex = 0;
    	// Ids are added in ascending order, one per ticked checkbox, so ticking 1 and 3 yields [1,
    	// 3].
    	List<Integer> antennaIds = new LinkedList<Integer>();
    	
    	if(this.Antenna1.isSelected())
    		antennaIds.add(Integer.valueOf(1));
    	
    	if(this.Antenna2.isSelected())
    		antennaIds.add(Integer.valueOf(2));
    	
    	if(this.Antenna3.isSelected())
    		antennaIds.add(Integer.valueOf(3));
    	
    	if(this.Antenna4.isSelected())
    		antennaIds.add(Integer.valueOf(4));
    		
    	if(this.Antenna5.isSelected())
    		antennaIds.add(Integer.valueOf(5));
    		
    	if(this.Antenna6.isSelected())
    		antennaIds.add(Integer.valueOf(6));
    		
    	if(this.Antenna7.isSelected())
    		antennaIds.add(Integer.valueOf(7));
    			
    	if(this.Antenna8.isSelected())
    		antennaIds.add(Integer.valueOf(8));    			

    	// With no checkbox ticked, nothing is sent to the reader and the message goes to both the
    	// error display and the status line.
    	if(antennaIds.isEmpty())
    	{
			appletContext.showError("Please select atleast one antenna.");
			appletContext.setErrorStatus("Please select atleast one antenna.");
			return;
    	}
	        
	        // regulatoryCaps stays null until getCapsAndConfigs retrieves it. A failed fetch sets
	        // it back to null, so Apply then asks for a fresh retrieval, as it does while the power
	        // list is still empty.
	        if(null != regulatoryCaps && -1 != txSelectedPowerIndex)
	        {
	        	// The list position is turned into the table entry's own index field rather than
	        	// sent as is; picking the third power item sends entry 2's index, which need not
	        	// be 3.
	        	txPowerIndex = regulatoryCaps.getUHFBandCapabilities().getTransmitPowerLevelTableEntryList().get(txSelectedPowerIndex).getIndex().toInteger();
	        	
	        	// The same hopping flag that getCapsAndConfigs used when filling the list decides
	        	// whether a frequency position means a hop table or a fixed channel.
	        	if(regulatoryCaps.getUHFBandCapabilities().getFrequencyInformation().getHopping().toBoolean())
	        	{
	        		// The selected position picks an entry of the hop table list, and that entry's
	        		// HopTableID is sent.
	        		HopTableID = (regulatoryCaps.getUHFBandCapabilities().getFrequencyInformation().getFrequencyHopTableList().get(txSelectedFrequencyIndex).getHopTableID()).toInteger();
	        	}
	        	else
	        	{
	        		// Channel indices are 1-based
	        		txFrequencyIndex = txSelectedFrequencyIndex + 1;
	        	}
	        	
	        	// Apply stays disabled until the started worker finishes.
	        	setAntennaConfiguration(txPowerIndex, HopTableID, txFrequencyIndex, bPersistSettings, antennaIds);
	         }
	        else
	        {
	        	// Reached before any successful fetch, after a failed one, or while the power list
	        	// has no selection.
	        	appletContext.showError("Invalid settings selected. Please retrieve settings first and then try again.");
				appletContext.setErrorStatus("Invalid settings selected. Please retrieve settings first and then try again.");
	        	
	        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Handler for Checkbox Persist Changes action event. 
    // The checkbox state is read when the settings are applied.
    /////////////////////////////////////////////////////////////////////////
    private void PersistChangesActionPerformed(java.awt.event.ActionEvent evt) 
    {
    	
    }
    
    
    private void Antenna6AntennaCheckActionPerformed(java.awt.event.ActionEvent evt)
    {

    }
    
    
    private void Antenna7AntennaCheckActionPerformed(java.awt.event.ActionEvent evt)
    {
    	
    }
    
    
    private void Antenna8AntennaCheckActionPerformed(java.awt.event.ActionEvent evt)
    {
    	
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
	// Method to set the antenna configurations for the selected Antennas
    ///////////////////////////////////////////////////////////////////////////
	private void setAntennaConfiguration(final Integer txPower, final Integer txHopId, final Integer txChannelIndex, 
			final boolean bPersist, final List<Integer> antennaIds)
	{
		// Disabling Apply until done() stops a second click from starting an overlapping set
		// request.
		ApplySettings.setEnabled(false);
		
        // The worker's fields carry results from doInBackground to done(); SwingWorker runs done()
        // on the event thread only after doInBackground has returned.
        setThread= new SwingWorker<Void,Void>()
        {
        	boolean bRet = false;
        	boolean bDisconnect = false;
        	Exception threadException = null;
        	String errorString = "";
        	
			// Runs on an executor thread, so the reader calls here do not block the user
			// interface.
			@Override
			public Void doInBackground()
			{   	
			   	try
			   	{
			   		// Clears any earlier error text before the new attempt.
			   		appletContext.showError("");
			   		// An existing connection is reused and left open; only a connection opened
			   		// here sets bDisconnect, so done() closes just that one.
			   		if(appletContext.readerClient.isConnected())
			   		{
			   			bRet = true;
			   			bDisconnect = false;
			   		}
			   		else
			   		{
			   			bRet = appletContext.readerClient.Connect();
			   			bDisconnect = true;
			   		}
			   	
				    if(bRet)
				    {
					   	//Call the Set Antenna Configuration API
					   	bRet = appletContext.readerClient.setRFTransmitterSettings( txPower, txHopId, 
					   			txChannelIndex, bPersist, antennaIds);
					   	// errorString holds the message for both outcomes because done() shows it
					   	// in either case.
					   	if(!bRet)
					   	{
					   		errorString = "Failed to set configuration. Try again.";
					   		appletContext.showError(errorString);
						}
						else
						{
							errorString = "Configuration setting successful.";
						}				   

				    }	
				    else
				    {
				        // The client's last error detail is appended to explain why the connect
				        // failed.
				        errorString = "Connection to reader failed : ";
				        errorString += appletContext.readerClient.getLastErrorInfo();        		
				        appletContext.showError(errorString);
				    }
				    		
			   	}
			   	catch(Exception e)
			   	{
			  		// Any exception ends the attempt as a failure; done() then shows the exception
			  		// text in place of errorString.
			  		threadException = e;
			   		bRet = false;
			   	}			    
			return null;
			}
		
			@Override
			public void done() 
			{
				// On success, the same text goes to the status line and the success display.
				if(bRet)
				{
					appletContext.setErrorStatus(errorString);
					appletContext.showSuccess(errorString);
				}
				else
				{
					// Without an exception, the failure came from a false return, and errorString
					// already holds the reason.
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

				// Closing happens after reporting, and only for a connection this worker opened.
				if(bDisconnect)
				{
					appletContext.readerClient.Disconnect();
				}
				
				// Re-enabled on every path, including exceptions, since done() runs however
				// doInBackground ended.
				ApplySettings.setEnabled(true);
			}
		};
					
		// SwingWorker is a Runnable, so the applet's executor runs it in place of the worker's own
		// execute().
		appletContext.executor.execute(setThread);		
	}
	
	/////////////////////////////////////////////////////////////////////////
    // Method used to set the currently selected antenna in the checkboxes
	// and in the antenna selector. 
    /////////////////////////////////////////////////////////////////////////
	public void setSelectedAntenna(Integer antennaId)
	{
		// All boxes are cleared first so exactly one ends up ticked for an id from 1 to 8.
		this.Antenna1.setSelected(false);
    	this.Antenna2.setSelected(false);
    	this.Antenna3.setSelected(false);
    	this.Antenna4.setSelected(false);
    	this.Antenna5.setSelected(false);
    	this.Antenna6.setSelected(false);
    	this.Antenna7.setSelected(false);
    	this.Antenna8.setSelected(false);
    	
		if(1 == antennaId)
    		Antenna1.setSelected(true);
    	if(2 == antennaId)
    		Antenna2.setSelected(true);
    	if(3 == antennaId)
    		Antenna3.setSelected(true);
    	if(4 == antennaId)
    		Antenna4.setSelected(true);
    	if(5 == antennaId)
    		Antenna5.setSelected(true);
    	if(6 == antennaId)
    		Antenna6.setSelected(true);
    	if(7 == antennaId)
    		Antenna7.setSelected(true);
    	if(8 == antennaId)
    		Antenna8.setSelected(true);
		
    	// antennaId must be an index still present in the selector: with four antennas an id of 6
    	// gives index 5, which setSelectedIndex rejects with an exception; id 3 selects index 2.
    	this.AntennaSelector.setSelectedIndex(antennaId - 1);
	}
	
	/////////////////////////////////////////////////////////////////////////
    // Method to get capabilities & configurations from reader & display it on 
	// the UI.
    /////////////////////////////////////////////////////////////////////////
	public void getCapsAndConfigs(final UnsignedShort antennaId, final boolean bShowError)
	{
		// Shown before the worker starts so the user sees progress while it connects.
		appletContext.showStatus("Connecting to " + appletContext.llrpServerIP + ".....");
		appletContext.msgHandler.hasErrorOccured();
		
		// Disabled until done() so a second fetch cannot start while this one runs.
		GetConfig.setEnabled(false);
		
        getThread= new SwingWorker<Void,Void>()
        {
        	boolean bRet = false;
        	boolean bDisconnect = false;
        	Exception threadException = null;
        	String errorString = "";
        	
        	// Runs on an executor thread; every reader call in this method happens here.
        	@Override
			public Void doInBackground()
			{
        		try
			   	{
        				   			
			   		appletContext.showError("");
			   		// Same reuse rule as in setAntennaConfiguration: only a connection opened here
			   		// is closed in done().
			   		if(appletContext.readerClient.isConnected())
			   		{
			   			bRet = true;
			   			bDisconnect = false;
			   		}
			   		else
			   		{
			   			bRet = appletContext.readerClient.Connect();
			   			bDisconnect = true;
			   		}
			   	
				    if(bRet)
				    {
				    	// Sessions without ":A" stay unable to apply settings.
				    	ApplySettings.setEnabled(-1 != appletContext.sessionId.indexOf(":A"));
			        	// This message is replaced by a failure or a final success text on every
			        	// later path.
			        	errorString = "Connection to reader successful.";
			        
			        	// The shared field is overwritten even with null, so a failed fetch leaves
			        	// Apply refusing to send until a later fetch succeeds.
			        	regulatoryCaps = appletContext.readerClient.getRegulatoryCapabilities();
			        			   	
			        	if(null == regulatoryCaps)
			        	{
			        		bRet = false;
			        		errorString = "Failed to retrieve regulatory capbilities. Try again.";
			        		appletContext.showError(errorString);
			        		// Returning early skips the list refresh, yet done() still runs,
			        		// reports errorString and disconnects.
			        		return null;
			        	}
			        	else
			        	{			        
			        		// Only the configuration of the antenna given by antennaId is
			        		// requested.
			        		antennaConfigList = appletContext.readerClient.getAntennaConfig(antennaId);
			        		if(null == antennaConfigList)
			        		{
			        			errorString = "Failed to retrieve antenna configuration. Try again.";
			        			appletContext.showError(errorString);
					        	bRet = false;
					        	return null;
			        		}
			        		else
			        		{			        	    
			        			errorString = "Capabilties and Configuration retrieved successfully";
					        	bRet = true;
					        	// An empty list makes get(0) throw, which the catch below records
					        	// and done() reports.
					        	AntennaConfiguration antennaConfig = antennaConfigList.get(0);
					        	List<TransmitPowerLevelTableEntry> TxPowerTable = regulatoryCaps.getUHFBandCapabilities().getTransmitPowerLevelTableEntryList();
					        	// The combo boxes and label are filled on the event dispatch thread.
					        	EventQueue.invokeAndWait(new Runnable() { public void run() {
					        	TxPowerList.removeAllItems();
					        	// The configured power is a table index, matched against each
					        	// entry's getIndex rather than against list positions.
					        	Integer TxPowerIndex = antennaConfig.getRFTransmitter().getTransmitPower().toInteger();
					        	// Items are added in table order, so item i is table entry i, the
					        	// mapping Apply reads back.
					        	for(int i=0; i<TxPowerTable.size(); i++)
					        	{
					        		// Power values are reported in hundredths of dBm
					        		Float TxPowerValue = new Float(TxPowerTable.get(i).getTransmitPowerValue().toString());
					        		// A reported value of 3000 is shown as "30.0".
					        		TxPowerValue = TxPowerValue/100;
					        		
					        		TxPowerList.addItem(TxPowerValue.toString());
					        		// If no entry's index matches, the first item, selected
					        		// automatically when it was added, stays selected.
					        		if(TxPowerIndex.equals(TxPowerTable.get(i).getIndex().toInteger()))
					        		{
					        			TxPowerList.setSelectedIndex(i);
					        		}						        		
					        	}
					        	
					        	// The hopping flag decides whether the frequency list holds hop
					        	// table ids or fixed frequencies, and changes the label to match.
					        	Boolean bHoppingEnabled = regulatoryCaps.getUHFBandCapabilities().getFrequencyInformation().getHopping().toBoolean();
					        	String selectedFrequency = "";
					        	if(bHoppingEnabled)
					        	{
					        		TxFrequencyLabel.setText("Transmit Frequency HopTable ID");
					        		List<FrequencyHopTable> hopTable = regulatoryCaps.getUHFBandCapabilities()
					        		                                    .getFrequencyInformation().getFrequencyHopTableList();
					        		TxFrequencyList.removeAllItems();
					        		for(int i=0; i<hopTable.size(); i++)
					        		{
					        			// Items are the hop table ids as text, in list order,
					        			// which Apply maps back by position.
					        			TxFrequencyList.addItem(hopTable.get(i).getHopTableID().toString());
					        		}
					        		
					        		// The current hop table id as text, so it can be matched to an
					        		// item below.
					        		selectedFrequency = antennaConfig.getRFTransmitter().getHopTableID().toString();
					        	}
					        	else
					        	{
					        		// The configured channel index counts from 1, so channel 1 is
					        		// the table's first frequency.
					        		Integer currentChannelIndex = antennaConfig.getRFTransmitter().getChannelIndex().toInteger();
					        		TxFrequencyLabel.setText("Transmit Frequency(MHz)");
	
					        		FixedFrequencyTable frequencyTable = regulatoryCaps.getUHFBandCapabilities()
					        		                                    .getFrequencyInformation().getFixedFrequencyTable();
					        		TxFrequencyList.removeAllItems();
					        		for(int i=0; i<frequencyTable.getFrequency().size(); i++)
					        		{
					        			// Frequencies are reported in kHz
					        			Float TxFrequency =  new Float(frequencyTable.getFrequency().get(i).toString());
					        			// A reported 902750 becomes "902.75" in the list.
					        			TxFrequency = TxFrequency/1000;
					        			TxFrequencyList.addItem(TxFrequency.toString());
					        			
					        			// Channel index 3 matches i = 2, the third item.
					        			if(currentChannelIndex.equals(i+1))
					        			{
					        				selectedFrequency = TxFrequency.toString();
					        			}
								   	}
					        	}
				        			
				        		// Matching is by text equality; if no item equals
				        		// selectedFrequency, the selection set by the first addItem
				        		// remains.
				        		TxFrequencyList.setSelectedItem(selectedFrequency);
					        	}});
				        		
				        	}
			        	}	
				    }
				    else
				    {
				    	// bShowError only chooses the wording; the message is shown either way.
				    	if(bShowError)
				    	{
				    	errorString = "Connection to reader failed : ";
				    	errorString += appletContext.readerClient.getLastErrorInfo();
				    	}
				    	else
				    	{
				    		errorString = "WARNING: Connection to reader failed, configurations may not be up to date ";
				    	}
				    	
				    	appletContext.showError(errorString);
				    	// Apply stays disabled after a failed connect until a later fetch
				    	// succeeds.
				    	ApplySettings.setEnabled(false);
				    }
			   	
			   	}
				catch(Exception e)
			   	{
			   		// Any exception, including one from the event-thread refresh, marks the fetch
			   		// as failed; done() shows its text.
			   		threadException = e;
			   		bRet = false;
			   	}
			    
			return null;
			}
			
			@Override
			public void done()
			{
				// Successful and reported failures both end on the status line; only an exception
				// shows its own text and prints a stack trace.
				if(bRet)
				{
					appletContext.setErrorStatus(errorString);
				}
				else
				{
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
				// Closes only a connection this worker opened, after the results are reported.
				if(bDisconnect)
				{
					appletContext.readerClient.Disconnect();
				}
				
				// Repaints both lists after their items changed, then Get Configuration can be
				// clicked again.
				TxPowerList.updateUI();
				TxFrequencyList.updateUI();
				GetConfig.setEnabled(true);
			}
        };
        
        // Runs on the applet's shared executor, the same one that runs the set worker.
        appletContext.executor.execute(getThread);		
	}
	 
	 // Variables declaration - do not modify
	 private javax.swing.JCheckBox				Antenna1;
	 private javax.swing.JCheckBox				Antenna2;
	 private javax.swing.JCheckBox				Antenna3;
	 private javax.swing.JCheckBox				Antenna4;
	 private javax.swing.JCheckBox				Antenna5;
	 private javax.swing.JCheckBox				Antenna6;
	 private javax.swing.JCheckBox				Antenna7;
	 private javax.swing.JCheckBox				Antenna8;
	 private javax.swing.JComboBox				AntennaSelector;
	 private javax.swing.JButton				ApplySettings;
	 private javax.swing.JButton				GetConfig;
	 private javax.swing.JCheckBox				PersistChanges;
	 private javax.swing.JLabel					TxFrequencyLabel;
	 /**
	  * Holds hop table ids or MHz values depending on the regulatory hopping flag; its position is
	  * read back by Apply.
	  */
	 private javax.swing.JComboBox				TxFrequencyList;
	 private javax.swing.JLabel					TxPowerLabel;
	 private javax.swing.JLabel					AntennaSelectorLabel;
	 /**
	  * Entries are in dBm, one per power table entry, in table order.
	  */
	 private javax.swing.JComboBox				TxPowerList;
	 // End of variables declaration

}
