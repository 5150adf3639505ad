/*
 * Drives one LLRP reader connection and inventory session for callers in this package. Connect
 * builds the LLRPConnector once, connects, and sends a SET_READER_CONFIG asking the reader to hold
 * events and reports upon reconnect. StartInventory calls PrepareInventoryRequest, then adds,
 * enables and starts that ROSpec under the fixed ID ROSPEC_ID, while tag reports go to the
 * LLRPEndpoint given to the constructor. StopInventory deletes that ROSpec and disconnects, and
 * CleanUp removes every ROSpec and AccessSpec and turns autonomous mode off. The capability and
 * config queries keep their last result in package fields, and PrepareInventoryRequest reads
 * bIsFx7500 and isAutoModeEnabled, so those fields must be set before StartInventory.
 */
package com.motorola.rfid;

import java.util.List;

import org.llrp.ltk.generated.custom.messages.MOTO_PURGE_TAGS;
import org.llrp.ltk.generated.custom.parameters.MotoAutonomousState;
import org.llrp.ltk.generated.custom.parameters.MotoPersistenceSaveParams;
import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.GetReaderCapabilitiesRequestedData;
import org.llrp.ltk.generated.enumerations.GetReaderConfigRequestedData;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.ADD_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.DELETE_ACCESSSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_EVENTS_AND_REPORTS;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.GET_REPORT;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.AntennaConfiguration;
import org.llrp.ltk.generated.parameters.C1G2EPCMemorySelector;
import org.llrp.ltk.generated.parameters.C1G2InventoryCommand;
import org.llrp.ltk.generated.parameters.C1G2RFControl;
import org.llrp.ltk.generated.parameters.EventsAndReports;
import org.llrp.ltk.generated.parameters.GeneralDeviceCapabilities;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.RFTransmitter;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.RegulatoryCapabilities;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPConnector;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

public class LLRPClient {
	
	// These constants are declared package protected (default access)
	// so that they are visible to the other classes of this package.
	
	// ROSpec IDs range from 1 through 4294967295 
	static final int MAX_ROSPEC_ID = 0xFFFF;
	/**
	 * Evaluates to 65534; PrepareInventoryRequest, the ENABLE and START in StartInventory, and
	 * StopInventory's DELETE all use this one ID, so they always act on the same spec.
	 */
	static final int ROSPEC_ID	   = (MAX_ROSPEC_ID - 1);
	/**
	 * LLRP treats ROSpec ID 0 in DELETE_ROSPEC as every ROSpec, which CleanUp relies on.
	 */
	static final int ROSPEC_ID_ALL = 0;
	static final int ACCESS_SPEC_ID_ALL = 0;  // zero indicates all the access specs
	/**
	 * Mode index for C1G2RFControl in PrepareInventoryRequest when isAutoModeEnabled is false;
	 * AUTOMAC_PROFILE is used when it is true.
	 */
	static final int DEFAULT_PROFILE = 0;
	static final int AUTOMAC_PROFILE  = 23;

	private String llrpServerHost;
	private int llrpServerPort;
	/**
	 * Built on the first Connect and kept afterwards, so later Connect, Reconnect and Disconnect
	 * calls all work on the same connector.
	 */
	private LLRPConnector connection;
	/**
	 * Replaced on every PrepareInventoryRequest call; StartInventory sends whatever was built
	 * last.
	 */
	private ADD_ROSPEC addrospec;
	private LLRPEndpoint msgHandler;

	/**
	 * Cached results of the last query; each query sets its field to null before asking, so a
	 * failed query leaves null behind.
	 */
	GeneralDeviceCapabilities generalCaps;
	RegulatoryCapabilities regulatoryCaps;
	List<AntennaConfiguration> antennaConfigList; 

	/**
	 * Read only inside PrepareInventoryRequest, and only when bIsFx7500 is true.
	 */
	boolean isAutoModeEnabled;
	/**
	 * Connect sets a success text first and overwrites it on failure; getLastErrorInfo returns it.
	 */
	String errorInfo;
	/**
	 * Set true only after Connect's config transaction finishes without an exception; Disconnect
	 * clears it, and Connect's reconnect branch sets it to the reconnect result.
	 */
	boolean bConnected;
	/**
	 * No method in this class assigns it; it is package-visible and decides whether
	 * PrepareInventoryRequest adds a per-antenna RF control.
	 */
	boolean bIsFx7500 = false;

	LLRPClient(LLRPEndpoint messageHandler, String Host, int Port) {
		llrpServerHost = new String(Host);
		llrpServerPort = Port;
		msgHandler = messageHandler;
		errorInfo = null;
	}

	/**
	 * Returns false on any connection or transaction exception, with errorInfo describing it; a
	 * connection that already succeeded is only reconnected.
	 */
	public boolean Connect() {
		errorInfo = "Connection successful.";
		// An already connected client reuses the connector and skips the initial
		// SET_READER_CONFIG.
		if (bConnected) {
			bConnected = connection.reconnect();
			return bConnected;
		}

		if (connection == null) {
			connection = new LLRPConnector(msgHandler, llrpServerHost,
					llrpServerPort);
		}

		try {
			// Waits at most 5000 ms for the connection.
			connection.connect(5000);

			SET_READER_CONFIG setreaderconfig = new SET_READER_CONFIG();
			setreaderconfig.setResetToFactoryDefault(new Bit(false));
			EventsAndReports pEventsAndReports = new EventsAndReports();
			pEventsAndReports.setHoldEventsAndReportsUponReconnect (new Bit(1));
			setreaderconfig.setEventsAndReports (pEventsAndReports);

			// The response status is not inspected; only an exception or timeout within 10000 ms
			// makes Connect fail.
			connection.transact (setreaderconfig, 10000);
		} catch (LLRPConnectionAttemptFailedException e) {
			// Matching ignores case, so "another_connection_attempted" also becomes "Another
			// Connection Attempted"; any other message is stored unchanged.
			String errorCode = e.getMessage();
			if(errorCode.equalsIgnoreCase("Failed_A_Reader_Initiated_Connection_Already_Exists")){
				errorInfo = "Reader Initiated Connection Already Exists.";
			}
			else if (errorCode.equalsIgnoreCase("Failed_A_Client_Initiated_Connection_Already_Exists")){
				errorInfo = "Client Initiated Connection Already Exists.";
			}
			else if (errorCode.equalsIgnoreCase("Failed_Reason_Other_Than_A_Connection_Already_Exists")) {
				errorInfo = "Region not Set.";
			}
			else if (errorCode.equalsIgnoreCase("Another_Connection_Attempted")) {
				errorInfo = "Another Connection Attempted";
			}
			else {
				errorInfo = errorCode;
			}
			// Closes the connector before returning; bConnected was already false on this path and
			// stays false.
			connection.disconnect();
			return false;

		} catch (Exception e) {
			errorInfo = e.getMessage();
			connection.disconnect();
			return false;
		}
		bConnected = true;
		return true;
	}
	
	String getLastErrorInfo() {
		return errorInfo;
	}

	boolean isConnected() {
		return bConnected;
	}

	public boolean Disconnect() {
		// The flag is cleared before disconnect, so it reads disconnected even if disconnect
		// throws.
		bConnected = false;
		try {
			connection.disconnect();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public boolean Reconnect() {
		// Unlike Connect, this leaves bConnected unchanged whatever the result.
		return connection.reconnect();
	}
	
	/**
	 * Opens its own session through Connect and always disconnects on success, so a connection the
	 * caller already had open is left closed afterwards. It returns true only if the general
	 * capabilities query works and the model name equals one of the three values below.
	 */
	public boolean isReaderModelFx7500() {
		boolean retVal = false;
	
		boolean bRet = Connect();
		if (bRet) {
			UnsignedInteger fx7500TwoPortReader = new UnsignedInteger(75002);
			UnsignedInteger fx7500FourPortReader = new UnsignedInteger(75004);
			UnsignedInteger fx7500EightPortReader = new UnsignedInteger(75008);
			GeneralDeviceCapabilities localGeneralCaps = getGeneralDeviceCapabilities();
			if (null != localGeneralCaps) {
				if (localGeneralCaps.getModelName().equals(fx7500TwoPortReader) ||
					localGeneralCaps.getModelName().equals(fx7500FourPortReader) ||
					localGeneralCaps.getModelName().equals(fx7500EightPortReader)) {
					retVal = true;
				}
			}
			Disconnect();
		} else {
			System.out.println("isReaderModelFx7500 : LLRP Connect failed");
		}
		
		System.out.println("isReaderModelFx7500 Returns : "+ retVal);
		return retVal;
	}

	/**
	 * Returns false and disconnects when ADD_ROSPEC reports any status other than M_Success or any
	 * step throws; after a successful add, the responses to the later steps are not checked.
	 */
	public boolean StartInventory() {

		this.PrepareInventoryRequest();

		try {
			LLRPMessage response = connection.transact(addrospec, 10000);

			StatusCode status = ((ADD_ROSPEC_RESPONSE) response).getLLRPStatus()
					.getStatusCode();
			if (status.equals(new StatusCode("M_Success"))) {

				// issue an ENABLE RO spec
				ENABLE_ROSPEC enable = new ENABLE_ROSPEC();
				// The ROSpec is added in the Disabled state, so it must be enabled before
				// START_ROSPEC can run it.
				enable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
				connection.transact(enable, 10000);

				// Enable hold on reports
				ENABLE_EVENTS_AND_REPORTS enableHoldonReports = new ENABLE_EVENTS_AND_REPORTS();
				// send does not wait for a reply, unlike transact.
				connection.send(enableHoldonReports);

				// send a GET_REPORT command now (we may get some early tag
				// reports)
				GET_REPORT getReport = new GET_REPORT();
				connection.send(getReport);

				// Clear the tags held on the reader before starting
				MOTO_PURGE_TAGS purgeTags = new MOTO_PURGE_TAGS();
                purgeTags.setPurgeTagEventStateOnly(new Bit(0));     // Purge all the tags
                connection.transact(purgeTags,10000);
				
				// start the ROSPEC
				START_ROSPEC start = new START_ROSPEC();
				start.setROSpecID(new UnsignedInteger(ROSPEC_ID));
				// With a Null start trigger the ROSpec never starts on its own; this START_ROSPEC
				// is what begins the inventory.
				connection.transact(start, 10000);

				return true;
			}				
			else {
				this.Disconnect();
				return false;
			}
		} catch (Exception e) {
			this.Disconnect();
			return false;
		}
	}

	/**
	 * Deletes ROSpecs, then AccessSpecs, then turns autonomous mode off, leaving the connection
	 * open on success; any exception disconnects and returns false, and response statuses are not
	 * checked.
	 */
	public boolean CleanUp() {
		try {

			DELETE_ROSPEC delRoSpecs = new DELETE_ROSPEC();
			delRoSpecs.setROSpecID(new UnsignedInteger(ROSPEC_ID_ALL));
			connection.transact(delRoSpecs, 10000);

			DELETE_ACCESSSPEC delAccessSpecs = new DELETE_ACCESSSPEC();
			delAccessSpecs.setAccessSpecID(new UnsignedInteger(ACCESS_SPEC_ID_ALL));
			connection.transact(delAccessSpecs, 10000);

			SET_READER_CONFIG stopAutomode = new SET_READER_CONFIG();
			MotoAutonomousState setAutoState = new MotoAutonomousState();
			// Bit 0 sets autonomous mode off in the custom parameter added to the config.
			setAutoState.setAutonomousModeState(new Bit(0));
			stopAutomode.setResetToFactoryDefault(new Bit(0));
			stopAutomode.addToCustomList(setAutoState);
			connection.transact(stopAutomode, 10000);
			return true;
		} catch (Exception e) {
			this.Disconnect();
			return false;
		}
	}

	/**
	 * Builds the ADD_ROSPEC into addrospec without sending it; StartInventory calls it before each
	 * add.
	 */
	public void PrepareInventoryRequest() {
		// set up RO boundary spec with Null start and stop triggers
		// parameters for RO boundary spec
		ROBoundarySpec triggers;

		// parameters for RO Spec start trigger.. specify how to start the
		// inventory
		ROSpecStartTrigger starttrigger;

		// parameters for RO stop trigger.. specify how to stop inventory
		ROSpecStopTrigger stoptrigger;

		triggers = new ROBoundarySpec();
		starttrigger = new ROSpecStartTrigger();
		stoptrigger = new ROSpecStopTrigger();

		starttrigger.setROSpecStartTriggerType(new ROSpecStartTriggerType(
				"Null"));
		stoptrigger.setROSpecStopTriggerType(new ROSpecStopTriggerType("Null"));

		// Under a Null stop type the ROSpec runs until it is stopped or deleted, so the duration
		// has no effect and is set to 0.
		stoptrigger.setDurationTriggerValue(new UnsignedInteger(0));

		triggers.setROSpecStartTrigger(starttrigger);
		triggers.setROSpecStopTrigger(stoptrigger);

		// now create the AI Spec...
		AISpec AntennaInventory = new AISpec();
		AISpecStopTrigger InventoryStopTrigger = new AISpecStopTrigger();
		// A Null AISpec stop trigger keeps the antenna inventory running for as long as the ROSpec
		// is active.
		InventoryStopTrigger.setAISpecStopTriggerType(new AISpecStopTriggerType("Null"));
		InventoryStopTrigger.setDurationTrigger(new UnsignedInteger(0));
		AntennaInventory.setAISpecStopTrigger(InventoryStopTrigger);

		// define the antennas for the spec
		short[] data = { 0 }; // antenna ID 0 selects all antennas
		UnsignedShortArray antennaIDs = new UnsignedShortArray(data);
		AntennaInventory.setAntennaIDs(antennaIDs);

		// set up Parameter spec(s).. this is used to specify the air protocol
		// transmit &receive
		InventoryParameterSpec IPspec = new InventoryParameterSpec();
		IPspec.setInventoryParameterSpecID(new UnsignedShort(1));
		IPspec.setProtocolID(new AirProtocols("EPCGlobalClass1Gen2"));

		// Only when bIsFx7500 is true is an RF control added, under an AntennaConfiguration with
		// antenna ID 0; otherwise the spec has no antenna configuration.
		if(true == bIsFx7500)
		{
			C1G2RFControl rfControl = new C1G2RFControl();
			if(isAutoModeEnabled)
				rfControl.setModeIndex(new UnsignedShort(AUTOMAC_PROFILE)); // Automac mode.		
			else
				rfControl.setModeIndex(new UnsignedShort(DEFAULT_PROFILE)); // Default mode.
			rfControl.setTari(new UnsignedShort(0));

			System.out.println(" rfControl : "+rfControl.toString());

			C1G2InventoryCommand inventoryCommand = new C1G2InventoryCommand();
			inventoryCommand.setC1G2RFControl(rfControl);
			inventoryCommand.setTagInventoryStateAware(new Bit(0)); 
			
			AntennaConfiguration antennaConfig = new AntennaConfiguration();
			antennaConfig.setAntennaID(new UnsignedShort(0));
			antennaConfig.addToAirProtocolInventoryCommandSettingsList(inventoryCommand);
			
			IPspec.addToAntennaConfigurationList(antennaConfig);
		}
		
		// add it to AISpec
		AntennaInventory.addToInventoryParameterSpecList(IPspec);

		ROReportSpec report = new ROReportSpec();

		report.setROReportTrigger(new ROReportTriggerType(
				"Upon_N_Tags_Or_End_Of_AISpec"));
		// With N = 1 and an AISpec that never ends, reports are driven by the tag count rather
		// than by the end of the AISpec.
		report.setN(new UnsignedShort(1)); // report after each tag read.. n = 1
		// setup report content
		Bit DisableFlag = new Bit(0);
		Bit EnableFlag = new Bit(1);
		// Keeps antenna ID, first and last seen timestamps, peak RSSI and tag seen count in each
		// TagReportData and leaves out CRC, PC bits and spec IDs; these are the fields
		// LLRPMessageHandler queues.
		TagReportContentSelector contentSelector = new TagReportContentSelector();
		C1G2EPCMemorySelector c1g2Selector = new C1G2EPCMemorySelector();
		c1g2Selector.setEnableCRC(DisableFlag);
		c1g2Selector.setEnablePCBits(DisableFlag);
		contentSelector.addToAirProtocolEPCMemorySelectorList(c1g2Selector);
		contentSelector.setEnableAccessSpecID(DisableFlag);
		contentSelector.setEnableROSpecID(DisableFlag);
		contentSelector.setEnableAntennaID(EnableFlag);
		contentSelector.setEnableChannelIndex(DisableFlag);
		contentSelector.setEnableFirstSeenTimestamp(EnableFlag);
		contentSelector.setEnableInventoryParameterSpecID(DisableFlag);
		contentSelector.setEnableLastSeenTimestamp(EnableFlag);
		contentSelector.setEnableSpecIndex(DisableFlag);
		contentSelector.setEnablePeakRSSI(EnableFlag);
		contentSelector.setEnableTagSeenCount(EnableFlag); 
		
		report.setTagReportContentSelector(contentSelector);
		
		ROSpec rospec = new ROSpec();
		rospec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
		rospec.setPriority(new UnsignedByte(0));
		// Starting as Disabled is why StartInventory sends ENABLE_ROSPEC before START_ROSPEC.
		rospec.setCurrentState(new ROSpecState("Disabled"));
		rospec.setROBoundarySpec(triggers);
		rospec.addToSpecParameterList(AntennaInventory);
		rospec.setROReportSpec(report);

		addrospec = new ADD_ROSPEC();
		addrospec.setROSpec(rospec);
	}

	/**
	 * Deletes only ROSPEC_ID and disconnects on both paths; it returns false only when the delete
	 * throws.
	 */
	public boolean StopInventory() {
		try {
			DELETE_ROSPEC del = new DELETE_ROSPEC();
			del.setROSpecID(new UnsignedInteger(ROSPEC_ID));

			connection.transact(del, 10000);
		} catch (Exception e) {
			this.Disconnect();
			return false;
		}

		this.Disconnect();
		return true;
	}

	/**
	 * Any exception, including a response of another type failing the cast, yields null.
	 */
	public GeneralDeviceCapabilities getGeneralDeviceCapabilities() {
		try {
			generalCaps = null;
			GET_READER_CAPABILITIES capabilitiesReq = new GET_READER_CAPABILITIES();
			// Asks only for General Device Capabilities. The cached field is nulled first, so it
			// stays null on failure.
			capabilitiesReq
					.setRequestedData(new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.General_Device_Capabilities));
			LLRPMessage response = connection.transact(capabilitiesReq, 10000);

			generalCaps =  ((GET_READER_CAPABILITIES_RESPONSE)response)
					.getGeneralDeviceCapabilities();
		} catch (Exception e) {
			return null;
		}
		return generalCaps;
	}

	public RegulatoryCapabilities getRegulatoryCapabilities() {
		try {
			// Cleared first, as in getGeneralDeviceCapabilities, so it stays null when the query
			// fails.
			regulatoryCaps = null;
			GET_READER_CAPABILITIES capabilitiesReq = new GET_READER_CAPABILITIES();
			// Asks only for Regulatory Capabilities.
			capabilitiesReq
					.setRequestedData(new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.Regulatory_Capabilities));
			LLRPMessage response = connection.transact(capabilitiesReq, 10000);

			regulatoryCaps =  ((GET_READER_CAPABILITIES_RESPONSE)response)
					.getRegulatoryCapabilities();
		} catch (Exception e) {
			return null;
		}
		return regulatoryCaps;
	}

	public List<AntennaConfiguration> getAntennaConfig(UnsignedShort antennaId) {
		try {
			antennaConfigList = null; 
			GET_READER_CONFIG getConfigs = new GET_READER_CONFIG();
			// Returns antenna configurations. An antennaId of 0 requests all antennas.
			getConfigs.setRequestedData(new GetReaderConfigRequestedData(GetReaderConfigRequestedData.AntennaConfiguration)); 
			getConfigs.setAntennaID(antennaId);  
			getConfigs.setGPIPortNum(new UnsignedShort(0)); 
			getConfigs.setGPOPortNum(new UnsignedShort(0)); 

			LLRPMessage response = connection.transact(getConfigs, 10000);

			// Returns null on any exception; an antennaId of 0 returns one entry per antenna.
			antennaConfigList = ((GET_READER_CONFIG_RESPONSE)response)
					.getAntennaConfigurationList();
			
		} catch (Exception e) {
			return null;
		}
		return antennaConfigList;
	}

	/**
	 * Applies one RFTransmitter setting to every listed antenna and returns true only when the
	 * reader answers M_Success. For antennaIds [1, 2] it sends two AntennaConfiguration entries
	 * that share the same TxSettings. An empty list sends only the save parameters, and a null
	 * Integer argument throws while unboxing, which yields false.
	 */
	public boolean setRFTransmitterSettings(Integer txPower, Integer txHopId,
			Integer txFrequencyIndex, boolean bCommit,
			List<Integer> antennaIds) {
		boolean bRet = false;

		try {
			// Clears the cached general capabilities; getGeneralDeviceCapabilities fills them
			// again.
			generalCaps = null;

			RFTransmitter TxSettings = new RFTransmitter();
			TxSettings.setChannelIndex(new UnsignedShort(txFrequencyIndex)); 
			TxSettings.setHopTableID(new UnsignedShort(txHopId));
			TxSettings.setTransmitPower(new UnsignedShort(txPower));

			MotoPersistenceSaveParams saveSettings = new MotoPersistenceSaveParams();
			// bCommit decides whether the reader saves the configuration; tag data and tag event
			// data are never saved.
			saveSettings.setSaveConfiguration(new Bit(bCommit));
			saveSettings.setSaveTagData (new Bit(false));
			saveSettings.setSaveTagEventData (new Bit(false));
			SET_READER_CONFIG setConfig = new SET_READER_CONFIG();
			setConfig.setResetToFactoryDefault(new Bit(false));
			
			for (int i = 0; i < antennaIds.size(); i++) {
				AntennaConfiguration antennaConfig = new AntennaConfiguration();
				antennaConfig.setRFTransmitter(TxSettings);
				antennaConfig.setAntennaID(new UnsignedShort(antennaIds.get(i)));
				setConfig.addToAntennaConfigurationList(antennaConfig);
			}

			setConfig.addToCustomList(saveSettings);

			LLRPMessage response = connection.transact(setConfig, 10000);
			StatusCode status = ((SET_READER_CONFIG_RESPONSE) response)
					.getLLRPStatus().getStatusCode();
			if (status.equals(new StatusCode("M_Success"))) {
				bRet = true;
			}
		} catch (Exception e) {
			return false;
		}
		return bRet;
	}
}
