/*
 * The LLRP face of the reader stand-in (see ReaderStandIn), on LTK's own LLRPAcceptor. It answers
 * capabilities, reader configuration, ROSpec and AccessSpec requests and the purge custom message
 * from the state it holds, and while a started ROSpec exists sends RO_ACCESS_REPORTs for the tags
 * in its field. The vendor extension is decoded with the numbers of the stub classes in
 * org.llrp.ltk.generated.custom.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoSession;
import org.llrp.ltk.generated.custom.messages.MOTO_PURGE_TAGS;
import org.llrp.ltk.generated.custom.parameters.MotoPersistenceSaveParams;
import org.llrp.ltk.generated.enumerations.*;
import org.llrp.ltk.generated.interfaces.AirProtocolInventoryCommandSettings;
import org.llrp.ltk.generated.interfaces.SpecParameter;
import org.llrp.ltk.generated.messages.*;
import org.llrp.ltk.generated.parameters.*;
import org.llrp.ltk.net.LLRPAcceptor;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.net.LLRPIoHandlerAdapterImpl;
import org.llrp.ltk.types.*;

class LlrpReader extends LLRPIoHandlerAdapterImpl implements LLRPEndpoint {

    private final ReaderStandIn reader;
    private final LLRPAcceptor acceptor;
    private final Map<Long, ROSpec> rospecs = new ConcurrentHashMap<Long, ROSpec>();
    private final Map<Long, ScheduledFuture<?>> running = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
    private final ScheduledExecutorService reports = Executors.newSingleThreadScheduledExecutor();
    /** Each tag's sightings since the last purge: { seen count, first seen in microseconds }. */
    private final Map<String, long[]> sightings = new ConcurrentHashMap<String, long[]>();

    /** The RF modes this reader offers: its default mode and its automatic mode. */
    static final int[] RF_MODES = { 0, 23 };

    /** RF mode index of the last ROSpec that set one, -1 while none did. */
    volatile int rfModeIndex = -1;

    LlrpReader(ReaderStandIn reader) throws LLRPConnectionAttemptFailedException {
        this.reader = reader;
        acceptor = new LLRPAcceptor(this, reader.number("llrp-port"), this);
        setConnection(acceptor);
        acceptor.bind();
    }

    void close() {
        reports.shutdownNow();
        acceptor.close();
    }

    /** LLRPConnector.connect waits for this event before it sends anything. */
    @Override
    public void sessionOpened(IoSession session) {
        ConnectionAttemptEvent attempt = new ConnectionAttemptEvent();
        attempt.setStatus(new ConnectionAttemptStatusType(ConnectionAttemptStatusType.Success));
        ReaderEventNotificationData data = new ReaderEventNotificationData();
        data.setTimestamp(utcTimestamp());
        data.setConnectionAttemptEvent(attempt);
        READER_EVENT_NOTIFICATION event = new READER_EVENT_NOTIFICATION();
        event.setReaderEventNotificationData(data);
        session.write(event);
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws IOException {
        LLRPMessage request = (LLRPMessage) message;
        LLRPMessage response = answer(session, request);
        if (response != null) {
            response.setMessageID(request.getMessageID());
            session.write(response);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        System.out.println("LLRP: " + cause);
    }

    public void messageReceived(LLRPMessage message) {
    }

    public void errorOccured(String message) {
        System.out.println("LLRP: " + message);
    }

    private LLRPMessage answer(IoSession session, LLRPMessage request) throws IOException {
        switch (request.getName()) {
        case "GET_READER_CAPABILITIES": {
            int requested = ((GET_READER_CAPABILITIES) request).getRequestedData().intValue();
            GET_READER_CAPABILITIES_RESPONSE response = new GET_READER_CAPABILITIES_RESPONSE();
            response.setLLRPStatus(status("M_Success", ""));
            // LLRP's value 0 asks for every capability set, but this stub only fills the general
            // device (1) and regulatory (3) sets. LLRP capabilities (2) and air protocol LLRP
            // capabilities (4) are never returned, not even for 0.
            if (requested == 0 || requested == 1) {
                response.setGeneralDeviceCapabilities(generalCapabilities());
            }
            if (requested == 0 || requested == 3) {
                response.setRegulatoryCapabilities(regulatoryCapabilities());
            }
            return response;
        }
        case "GET_READER_CONFIG": {
            GET_READER_CONFIG get = (GET_READER_CONFIG) request;
            int requested = get.getRequestedData().intValue();
            int antennaId = get.getAntennaID().toInteger();
            GET_READER_CONFIG_RESPONSE response = new GET_READER_CONFIG_RESPONSE();
            if (antennaId != 0 && !reader.transmitters.containsKey(antennaId)) {
                response.setLLRPStatus(status("M_FieldError", "Unknown antenna " + antennaId));
                return response;
            }
            response.setLLRPStatus(status("M_Success", ""));
            // Only antenna configuration is answered (3, or 0 for all), and each entry carries
            // just its RFTransmitter. The other parts of an LLRP reader config, such as
            // identification, antenna properties and report specs, are always left out.
            if (requested == 0 || requested == 3) {
                for (int antenna : antennas(antennaId)) {
                    int[] tx = reader.transmitter(antenna);
                    RFTransmitter transmitter = new RFTransmitter();
                    transmitter.setTransmitPower(new UnsignedShort(tx[0]));
                    transmitter.setHopTableID(new UnsignedShort(tx[1]));
                    transmitter.setChannelIndex(new UnsignedShort(tx[2]));
                    AntennaConfiguration config = new AntennaConfiguration();
                    config.setAntennaID(new UnsignedShort(antenna));
                    config.setRFTransmitter(transmitter);
                    response.addToAntennaConfigurationList(config);
                }
            }
            return response;
        }
        case "SET_READER_CONFIG":
            return setReaderConfig((SET_READER_CONFIG) request);
        case "ADD_ROSPEC": {
            ROSpec spec = ((ADD_ROSPEC) request).getROSpec();
            ADD_ROSPEC_RESPONSE response = new ADD_ROSPEC_RESPONSE();
            long id = spec.getROSpecID().toLong();
            if (id == 0 || rospecs.containsKey(id)) {
                response.setLLRPStatus(status("M_FieldError", "ROSpec ID " + id + " is not free"));
                return response;
            }
            for (C1G2RFControl control : rfControls(spec)) {
                int mode = control.getModeIndex().toInteger();
                if (java.util.Arrays.stream(RF_MODES).noneMatch(m -> m == mode)) {
                    response.setLLRPStatus(status("M_FieldError", "Unknown RF mode " + mode));
                    return response;
                }
                rfModeIndex = mode;
            }
            spec.setCurrentState(new ROSpecState("Disabled"));
            rospecs.put(id, spec);
            response.setLLRPStatus(status("M_Success", ""));
            return response;
        }
        case "ENABLE_ROSPEC": {
            ENABLE_ROSPEC_RESPONSE response = new ENABLE_ROSPEC_RESPONSE();
            // An ID of 0 finds no entry here, so the request fails. LLRP instead reads ROSpec ID 0
            // in ENABLE_ROSPEC as every ROSpec.
            ROSpec spec = rospecs.get(((ENABLE_ROSPEC) request).getROSpecID().toLong());
            if (spec == null) {
                response.setLLRPStatus(status("M_FieldError", "Unknown ROSpec"));
            } else {
                spec.setCurrentState(new ROSpecState("Inactive"));
                response.setLLRPStatus(status("M_Success", ""));
            }
            return response;
        }
        case "START_ROSPEC": {
            START_ROSPEC_RESPONSE response = new START_ROSPEC_RESPONSE();
            long id = ((START_ROSPEC) request).getROSpecID().toLong();
            ROSpec spec = rospecs.get(id);
            if (spec == null || spec.getCurrentState().intValue() == ROSpecState.Disabled) {
                response.setLLRPStatus(status("M_FieldError", "ROSpec " + id + " is not enabled"));
                return response;
            }
            spec.setCurrentState(new ROSpecState("Active"));
            // Reports go out every 200 ms from the moment of the start, one message per tag,
            // whatever ROReportTrigger and ROBoundarySpec the ROSpec holds. An LLRP reader groups
            // its reports and stops or times them according to those parameters.
            running.put(id, reports.scheduleAtFixedRate(() -> report(session, id, spec), 0, 200, TimeUnit.MILLISECONDS));
            response.setLLRPStatus(status("M_Success", ""));
            return response;
        }
        case "DELETE_ROSPEC": {
            DELETE_ROSPEC_RESPONSE response = new DELETE_ROSPEC_RESPONSE();
            long id = ((DELETE_ROSPEC) request).getROSpecID().toLong();
            if (id != 0 && !rospecs.containsKey(id)) {
                response.setLLRPStatus(status("M_FieldError", "Unknown ROSpec " + id));
                return response;
            }
            for (Long deleted : new ArrayList<Long>(rospecs.keySet())) {
                if (id == 0 || deleted == id) {
                    rospecs.remove(deleted);
                    ScheduledFuture<?> task = running.remove(deleted);
                    if (task != null) {
                        task.cancel(false);
                    }
                }
            }
            response.setLLRPStatus(status("M_Success", ""));
            return response;
        }
        case "DELETE_ACCESSSPEC": {
            // This reader holds no AccessSpecs, so only "all" (0) succeeds.
            DELETE_ACCESSSPEC_RESPONSE response = new DELETE_ACCESSSPEC_RESPONSE();
            long id = ((DELETE_ACCESSSPEC) request).getAccessSpecID().toLong();
            response.setLLRPStatus(id == 0 ? status("M_Success", "") : status("M_FieldError", "Unknown AccessSpec " + id));
            return response;
        }
        case "CUSTOM_MESSAGE": {
            CUSTOM_MESSAGE custom = (CUSTOM_MESSAGE) request;
            if (custom.getVendorIdentifier().toLong() == MOTO_PURGE_TAGS.VENDOR
                    && custom.getMessageSubtype().intValue() == MOTO_PURGE_TAGS.SUBTYPE) {
                sightings.clear();
                CUSTOM_MESSAGE response = new CUSTOM_MESSAGE();
                response.setVendorIdentifier(new UnsignedInteger(MOTO_PURGE_TAGS.VENDOR));
                response.setMessageSubtype(new UnsignedByte(MOTO_PURGE_TAGS.RESPONSE_SUBTYPE));
                BytesToEnd_HEX result = new BytesToEnd_HEX();
                result.add(new SignedByte(0));
                response.setData(result);
                return response;
            }
            return error("M_UnsupportedMessage", "Unknown custom message");
        }
        case "ENABLE_EVENTS_AND_REPORTS":
        case "GET_REPORT":
        case "KEEPALIVE_ACK":
            // No reports are held back, so there is nothing to release and no reply.
            return null;
        default:
            return error("M_UnsupportedMessage", request.getName() + " is not supported");
        }
    }

    /** Checks every antenna setting first, so that an error changes nothing. */
    private LLRPMessage setReaderConfig(SET_READER_CONFIG set) throws IOException {
        // Only each antenna's RFTransmitter and the save flag of MotoPersistenceSaveParams take
        // effect. ResetToFactoryDefault and the other LLRP configuration parameters in the message
        // are ignored, where an LLRP reader would act on them.
        SET_READER_CONFIG_RESPONSE response = new SET_READER_CONFIG_RESPONSE();
        Map<Integer, int[]> updates = new LinkedHashMap<Integer, int[]>();
        for (AntennaConfiguration config : set.getAntennaConfigurationList()) {
            int antennaId = config.getAntennaID().toInteger();
            RFTransmitter tx = config.getRFTransmitter();
            if (antennaId != 0 && !reader.transmitters.containsKey(antennaId)) {
                response.setLLRPStatus(status("M_FieldError", "Unknown antenna " + antennaId));
                return response;
            }
            if (tx == null) {
                continue;
            }
            int power = tx.getTransmitPower().toInteger();
            int hopTable = tx.getHopTableID().toInteger();
            int channel = tx.getChannelIndex().toInteger();
            String error = null;
            if (power < 1 || power > ReaderStandIn.POWER_LEVELS) {
                error = "Unknown transmit power index " + power;
            } else if (reader.hopping() && !reader.hopTables().contains(hopTable)) {
                error = "Unknown hop table " + hopTable;
            } else if (!reader.hopping() && (channel < 1 || channel > reader.list("frequencies").size())) {
                error = "Unknown channel index " + channel;
            }
            if (error != null) {
                response.setLLRPStatus(status("M_FieldError", error));
                return response;
            }
            for (int antenna : antennas(antennaId)) {
                updates.put(antenna, new int[] { power, hopTable, channel });
            }
        }
        boolean save = false;
        for (Custom custom : set.getCustomList()) {
            if (custom.getVendorIdentifier().toLong() == MotoPersistenceSaveParams.VENDOR
                    && custom.getParameterSubtype().toLong() == MotoPersistenceSaveParams.SUBTYPE) {
                save = (custom.getData().get(0).intValue() & MotoPersistenceSaveParams.SAVE_CONFIGURATION) != 0;
            }
        }
        reader.transmitters.putAll(updates);
        if (save) {
            reader.saveConfig();
        }
        response.setLLRPStatus(status("M_Success", ""));
        return response;
    }

    /** One RO_ACCESS_REPORT per tag on the ROSpec's antennas, with the fields it asks for. */
    private void report(IoSession session, long id, ROSpec spec) {
        if (!session.isConnected() || !rospecs.containsKey(id)) {
            ScheduledFuture<?> task = running.remove(id);
            if (task != null) {
                task.cancel(false);
            }
            return;
        }
        List<Integer> antennas = new ArrayList<Integer>();
        for (SpecParameter parameter : spec.getSpecParameterList()) {
            if (parameter instanceof AISpec) {
                UnsignedShortArray ids = ((AISpec) parameter).getAntennaIDs();
                for (int i = 0; i < ids.size(); i++) {
                    antennas.addAll(antennas(ids.get(i).toInteger()));
                }
            }
        }
        TagReportContentSelector selector = spec.getROReportSpec().getTagReportContentSelector();
        List<String> tags = reader.list("tags");
        for (int i = 0; i < tags.size(); i++) {
            // Each tag sits on one fixed antenna, chosen by its place in the tags list. With 4
            // antennas, the third tag (i = 2) is on antenna 3 and the fifth (i = 4) wraps round to
            // antenna 1.
            int antenna = i % reader.number("antennas") + 1;
            if (!antennas.contains(antenna)) {
                continue;
            }
            long now = System.currentTimeMillis() * 1000;
            long[] seen = sightings.merge(tags.get(i), new long[] { 1, now }, (old, one) -> new long[] { old[0] + 1, old[1] });
            int[] tx = reader.transmitter(antenna);
            TagReportData tag = new TagReportData();
            EPC_96 epc = new EPC_96();
            epc.setEPC(new Integer96_HEX(tags.get(i)));
            tag.setEPCParameter(epc);
            if (selector.getEnableROSpecID().toBoolean()) {
                ROSpecID rospecId = new ROSpecID();
                rospecId.setROSpecID(new UnsignedInteger(id));
                tag.setROSpecID(rospecId);
            }
            if (selector.getEnableAntennaID().toBoolean()) {
                AntennaID antennaId = new AntennaID();
                antennaId.setAntennaID(new UnsignedShort(antenna));
                tag.setAntennaID(antennaId);
            }
            if (selector.getEnablePeakRSSI().toBoolean()) {
                // Stronger transmit power, stronger reply; tags further down the list are further away.
                PeakRSSI rssi = new PeakRSSI();
                rssi.setPeakRSSI(new SignedByte(powerValue(tx[0]) / 100 - 80 - 3 * i));
                tag.setPeakRSSI(rssi);
            }
            if (selector.getEnableChannelIndex().toBoolean()) {
                ChannelIndex channel = new ChannelIndex();
                channel.setChannelIndex(new UnsignedShort(Math.max(tx[2], 1)));
                tag.setChannelIndex(channel);
            }
            if (selector.getEnableFirstSeenTimestamp().toBoolean()) {
                FirstSeenTimestampUTC first = new FirstSeenTimestampUTC();
                first.setMicroseconds(new UnsignedLong_DATETIME(seen[1]));
                tag.setFirstSeenTimestampUTC(first);
            }
            if (selector.getEnableLastSeenTimestamp().toBoolean()) {
                LastSeenTimestampUTC last = new LastSeenTimestampUTC();
                last.setMicroseconds(new UnsignedLong_DATETIME(now));
                tag.setLastSeenTimestampUTC(last);
            }
            if (selector.getEnableTagSeenCount().toBoolean()) {
                TagSeenCount count = new TagSeenCount();
                count.setTagCount(new UnsignedShort((int) Math.min(seen[0], 65535)));
                tag.setTagSeenCount(count);
            }
            RO_ACCESS_REPORT report = new RO_ACCESS_REPORT();
            report.addToTagReportDataList(tag);
            session.write(report);
        }
    }

    private List<C1G2RFControl> rfControls(ROSpec spec) {
        List<C1G2RFControl> controls = new ArrayList<C1G2RFControl>();
        for (SpecParameter parameter : spec.getSpecParameterList()) {
            if (!(parameter instanceof AISpec)) {
                continue;
            }
            for (InventoryParameterSpec inventory : ((AISpec) parameter).getInventoryParameterSpecList()) {
                for (AntennaConfiguration config : inventory.getAntennaConfigurationList()) {
                    for (AirProtocolInventoryCommandSettings command : config.getAirProtocolInventoryCommandSettingsList()) {
                        if (command instanceof C1G2InventoryCommand && ((C1G2InventoryCommand) command).getC1G2RFControl() != null) {
                            controls.add(((C1G2InventoryCommand) command).getC1G2RFControl());
                        }
                    }
                }
            }
        }
        return controls;
    }

    /** Antenna ID 0 stands for every antenna. */
    private List<Integer> antennas(int antennaId) {
        return antennaId == 0 ? new ArrayList<Integer>(reader.transmitters.keySet()) : Collections.singletonList(antennaId);
    }

    private static int powerValue(int index) {
        return 1000 + (index - 1) * 100;
    }

    private GeneralDeviceCapabilities generalCapabilities() {
        GeneralDeviceCapabilities caps = new GeneralDeviceCapabilities();
        caps.setMaxNumberOfAntennaSupported(new UnsignedShort(reader.number("antennas")));
        caps.setCanSetAntennaProperties(new Bit(1));
        caps.setHasUTCClockCapability(new Bit(1));
        caps.setDeviceManufacturerName(new UnsignedInteger(MOTO_PURGE_TAGS.VENDOR));
        caps.setModelName(new UnsignedInteger(Long.parseLong(reader.setting("model"))));
        caps.setReaderFirmwareVersion(new UTF8String_UTF_8("stand-in"));
        ReceiveSensitivityTableEntry sensitivity = new ReceiveSensitivityTableEntry();
        sensitivity.setIndex(new UnsignedShort(1));
        sensitivity.setReceiveSensitivityValue(new SignedShort(0));
        caps.addToReceiveSensitivityTableEntryList(sensitivity);
        for (int antenna : antennas(0)) {
            PerAntennaAirProtocol protocols = new PerAntennaAirProtocol();
            protocols.setAntennaID(new UnsignedShort(antenna));
            AirProtocolsArray gen2 = new AirProtocolsArray();
            gen2.add(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
            protocols.setProtocolID(gen2);
            caps.addToPerAntennaAirProtocolList(protocols);
        }
        GPIOCapabilities gpio = new GPIOCapabilities();
        gpio.setNumGPIs(new UnsignedShort(0));
        gpio.setNumGPOs(new UnsignedShort(0));
        caps.setGPIOCapabilities(gpio);
        return caps;
    }

    private RegulatoryCapabilities regulatoryCapabilities() {
        UHFBandCapabilities band = new UHFBandCapabilities();
        for (int index = 1; index <= ReaderStandIn.POWER_LEVELS; index++) {
            TransmitPowerLevelTableEntry entry = new TransmitPowerLevelTableEntry();
            entry.setIndex(new UnsignedShort(index));
            entry.setTransmitPowerValue(new SignedShort(powerValue(index)));
            band.addToTransmitPowerLevelTableEntryList(entry);
        }
        FrequencyInformation frequencies = new FrequencyInformation();
        frequencies.setHopping(new Bit(reader.hopping()));
        if (reader.hopping()) {
            for (int tableId : reader.hopTables()) {
                FrequencyHopTable table = new FrequencyHopTable();
                table.setHopTableID(new UnsignedByte(tableId));
                table.setFrequency(kiloHertz(reader.list("frequencies")));
                frequencies.addToFrequencyHopTableList(table);
            }
        } else {
            FixedFrequencyTable table = new FixedFrequencyTable();
            table.setFrequency(kiloHertz(reader.list("frequencies")));
            frequencies.setFixedFrequencyTable(table);
        }
        band.setFrequencyInformation(frequencies);
        C1G2UHFRFModeTable modes = new C1G2UHFRFModeTable();
        for (int modeId : RF_MODES) {
            C1G2UHFRFModeTableEntry mode = new C1G2UHFRFModeTableEntry();
            mode.setModeIdentifier(new UnsignedInteger(modeId));
            mode.setDRValue(new C1G2DRValue(0));
            mode.setEPCHAGTCConformance(new Bit(0));
            mode.setMValue(new C1G2MValue(0));
            mode.setForwardLinkModulation(new C1G2ForwardLinkModulation(0));
            mode.setSpectralMaskIndicator(new C1G2SpectralMaskIndicator(0));
            UnsignedInteger zero = new UnsignedInteger(0);
            mode.setBDRValue(zero);
            mode.setPIEValue(zero);
            mode.setMinTariValue(zero);
            mode.setMaxTariValue(zero);
            mode.setStepTariValue(zero);
            modes.addToC1G2UHFRFModeTableEntryList(mode);
        }
        band.addToAirProtocolUHFRFModeTableList(modes);
        RegulatoryCapabilities caps = new RegulatoryCapabilities();
        caps.setCountryCode(new UnsignedShort(0));
        caps.setCommunicationsStandard(new CommunicationsStandard(0));
        caps.setUHFBandCapabilities(band);
        return caps;
    }

    private static UnsignedIntegerArray kiloHertz(List<String> frequencies) {
        UnsignedInteger[] values = new UnsignedInteger[frequencies.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new UnsignedInteger(Long.parseLong(frequencies.get(i)));
        }
        return new UnsignedIntegerArray(values);
    }

    private static UTCTimestamp utcTimestamp() {
        UTCTimestamp timestamp = new UTCTimestamp();
        timestamp.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
        return timestamp;
    }

    private static LLRPStatus status(String code, String description) {
        LLRPStatus status = new LLRPStatus();
        status.setStatusCode(new StatusCode(code));
        status.setErrorDescription(new UTF8String_UTF_8(description));
        return status;
    }

    private static ERROR_MESSAGE error(String code, String description) {
        ERROR_MESSAGE error = new ERROR_MESSAGE();
        error.setLLRPStatus(status(code, description));
        return error;
    }
}
