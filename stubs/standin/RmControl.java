/*
 * The RM XML face of the reader stand-in (see ReaderStandIn): HTTP POST /control with an rm:command.
 * It keeps profiles as files in etc/profiles under the reader's root ("Current Config", the running
 * configuration, is there from the start and active), and runs the firmware update commands on
 * var/volatile/response.txt, recording installed partition versions in etc/partitions.properties.
 * Answers use the element names the applets read: g1:resultCode (0 success, 65535 error with
 * g3:customErrorCode), g3:ProfileName, g3:ProfileData, g3:value.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves rm:command XML over HTTP through one synchronized handler and keeps profiles and
 * installed partition versions as plain files under the reader's root. Importing or activating a
 * profile only stores the file or writes its name to etc/active-profile; no profile setting is
 * ever applied to the antennas' transmitters. The sessionID element is skipped, with no login
 * check of any kind.
 */
class RmControl {

    static final int PROFILE_EXISTS = 246;
    static final int NO_SUCH_PROFILE = 247;
    static final int PROFILE_ACTIVE = 248;
    static final int UPDATE_ERROR = 249;
    static final String CURRENT_CONFIG = "Current Config";

    private final ReaderStandIn reader;
    private final HttpServer server;
    private final Path profiles;
    private final Path activeProfile;
    private final Path installed;
    /** Partitions named by the last processResponseFile, with the versions to install. */
    private final Map<String, String> pending = new LinkedHashMap<String, String>();

    RmControl(ReaderStandIn reader) throws IOException {
        this.reader = reader;
        profiles = reader.root.resolve("etc/profiles");
        activeProfile = reader.root.resolve("etc/active-profile");
        installed = reader.root.resolve("etc/partitions.properties");
        Files.createDirectories(profiles);
        if (!Files.exists(profile(CURRENT_CONFIG))) {
            StringBuilder config = new StringBuilder("<ReaderConfig>\n");
            for (int antenna : reader.transmitters.keySet()) {
                int[] tx = reader.transmitter(antenna);
                config.append("  <Antenna id=\"" + antenna + "\" transmitPowerIndex=\"" + tx[0] + "\" hopTableID=\""
                        + tx[1] + "\" channelIndex=\"" + tx[2] + "\"/>\n");
            }
            Files.write(profile(CURRENT_CONFIG), config.append("</ReaderConfig>\n").toString().getBytes(StandardCharsets.UTF_8));
            Files.write(activeProfile, CURRENT_CONFIG.getBytes(StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(reader.setting("host"), reader.number("http-port")), 0);
        server.createContext("/control", this::handle);
        server.start();
    }

    void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "POST an rm:command";
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                answer = answer(in.readAllBytes());
            } catch (Exception e) {
                status = 400;
                answer = "Malformed rm:command: " + e.getMessage();
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setCoalescing(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element device = null;
        for (Node node = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement().getFirstChild();
                node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName(node).equals("readerDevice")) {
                device = (Element) node;
            }
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        String command = null;
        for (Node node = device.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && !localName(node).equals("sessionID")) {
                command = localName(node);
                for (Node value = node.getFirstChild(); value != null; value = value.getNextSibling()) {
                    if (value instanceof Element) {
                        values.put(localName(value), value.getTextContent());
                    }
                }
            }
        }
        String name = values.get("ProfileName");
        switch (command) {
        case "importProfileToReader":
            if (Files.exists(profile(name)) && !"true".equals(values.get("doForceOverwrite"))) {
                return error(command, PROFILE_EXISTS, "Profile " + name + " already exists");
            }
            Files.write(profile(name), values.get("ProfileData").getBytes(StandardCharsets.UTF_8));
            if ("true".equals(values.get("doSetActive"))) {
                Files.write(activeProfile, name.getBytes(StandardCharsets.UTF_8));
            }
            return result(command, "<g3:ProfileName>" + escape(name) + "</g3:ProfileName>");
        case "exportProfileFromReader": {
            if (!Files.exists(profile(name))) {
                return error(command, NO_SUCH_PROFILE, "No profile " + name);
            }
            String data = new String(Files.readAllBytes(profile(name)), StandardCharsets.UTF_8);
            // Escaped, so that the parsed text keeps the CDATA markers around the profile.
            return result(command, "<g3:ProfileName>" + escape(name) + "</g3:ProfileName><g3:ProfileData>"
                    + escape("<![CDATA[" + data + "]]>") + "</g3:ProfileData>");
        }
        case "setProfileActive":
            if (!Files.exists(profile(name))) {
                return error(command, NO_SUCH_PROFILE, "No profile " + name);
            }
            Files.write(activeProfile, name.getBytes(StandardCharsets.UTF_8));
            return result(command, "<g3:ProfileName>" + escape(name) + "</g3:ProfileName>");
        case "deleteProfile":
            if (!Files.exists(profile(name))) {
                return error(command, NO_SUCH_PROFILE, "No profile " + name);
            }
            if (name.equals(new String(Files.readAllBytes(activeProfile), StandardCharsets.UTF_8))) {
                return error(command, PROFILE_ACTIVE, name + " is the active profile");
            }
            Files.delete(profile(name));
            return result(command, "<g3:ProfileName>" + escape(name) + "</g3:ProfileName>");
        case "processResponseFile":
            return processResponseFile(command, "true".equals(values.get("updateAllPartitions")));
        case "startOSupdate":
            return startOSupdate(command);
        default:
            return error(command, UPDATE_ERROR, "Unknown command " + command);
        }
    }

    /** Each line of response.txt names a partition file and its version. */
    private String processResponseFile(String command, boolean all) throws IOException {
        Path responseFile = reader.root.resolve("var/volatile/response.txt");
        if (!Files.exists(responseFile)) {
            return error(command, UPDATE_ERROR, "response.txt not found");
        }
        Properties versions = installedVersions();
        pending.clear();
        StringBuilder list = new StringBuilder();
        List<String> lines = Files.readAllLines(responseFile, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] fields = line.split("\\s+");
            if (fields.length != 2) {
                pending.clear();
                return error(command, UPDATE_ERROR, "response.txt line " + (i + 1) + ": expected element not encountered");
            }
            if (all || !fields[1].equals(versions.getProperty(fields[0]))) {
                pending.put(fields[0], fields[1]);
                list.append("<g3:value>").append(escape(fields[0])).append("</g3:value>");
            }
        }
        return result(command, "<g3:partitionList>" + list + "</g3:partitionList>");
    }

    /**
     * No firmware is written and nothing restarts here. The stub only checks that an osupdate file
     * and every pending partition file exist, then records the pending versions as installed.
     */
    private String startOSupdate(String command) throws IOException {
        Path volatileDir = reader.root.resolve("var/volatile");
        if (pending.isEmpty()) {
            return error(command, UPDATE_ERROR, "No partition to update");
        }
        if (!Files.exists(volatileDir.resolve("osupdate.elf")) && !Files.exists(volatileDir.resolve("osupdate"))) {
            return error(command, UPDATE_ERROR, "osupdate not found");
        }
        for (String partition : pending.keySet()) {
            if (!Files.exists(volatileDir.resolve(partition))) {
                return error(command, UPDATE_ERROR, partition + " not found");
            }
        }
        Properties versions = installedVersions();
        versions.putAll(pending);
        try (Writer out = Files.newBufferedWriter(installed)) {
            versions.store(out, "Installed partition versions");
        }
        pending.clear();
        return result(command, "<g3:status>Update started</g3:status>");
    }

    private Properties installedVersions() throws IOException {
        Properties versions = new Properties();
        if (Files.exists(installed)) {
            try (Reader in = Files.newBufferedReader(installed)) {
                versions.load(in);
            }
        }
        return versions;
    }

    private Path profile(String name) {
        return profiles.resolve(name.replaceAll("[/\\\\]", "_") + ".xml");
    }

    private static String localName(Node node) {
        return node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String result(String command, String body) {
        return response(0, "<g3:" + command + ">" + body + "</g3:" + command + ">");
    }

    private static String error(String command, int code, String description) {
        return response(65535, "<g3:" + command + "><g3:customErrorCode>" + code + "</g3:customErrorCode><g3:customErrorDescription>"
                + escape(description) + "</g3:customErrorDescription></g3:" + command + ">");
    }

    private static String response(int resultCode, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<g1:response xmlns:g1=\"urn:epcglobal:rm:xsd:1\" "
                + "xmlns:g3=\"urn:motorfid:rm:xsd:1\"><g1:resultCode>" + resultCode + "</g1:resultCode><g3:readerDevice>"
                + body + "</g3:readerDevice></g1:response>\n";
    }
}
