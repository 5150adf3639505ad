/*
 * Stand-in for the fixed RFID reader that the applets talk to: a plain device on this machine with
 * three faces, LLRP (LlrpReader), the RM XML /control endpoint over HTTP (RmControl) and SFTP
 * (Apache MINA SSHD) over a root folder that holds var/volatile, var/volatile/log and
 * var/volatile/tmp. Settings are name=value arguments; every one has a plain default:
 *   root=reader-root host=127.0.0.1 llrp-port=5084 http-port=80 sftp-port=22
 *   user=admin password=change model=75004 antennas=4 hopping=false
 *   frequencies=865700,866300,866900,867500 (fixed table, kHz) hop-tables=1,2 (hop table IDs)
 *   tags=EPC,EPC,... (hex EPCs of the tags in its field)
 * Run: java -cp ... standin.ReaderStandIn root=/tmp/reader
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class ReaderStandIn {

    private static final String[] DEFAULTS = {
        "root", "reader-root", "host", "127.0.0.1", "llrp-port", "5084", "http-port", "80",
        "sftp-port", "22", "user", "admin", "password", "change", "model", "75004",
        "antennas", "4", "hopping", "false", "frequencies", "865700,866300,866900,867500",
        "hop-tables", "1,2",
        "tags", "300833B2DDD9014000000001,300833B2DDD9014000000002,300833B2DDD9014000000003" };

    /** Transmit power table: index i (from 1) is 10.0 dBm + (i - 1) * 1.0 dBm, in hundredths. */
    static final int POWER_LEVELS = 21;

    final Map<String, String> settings = new LinkedHashMap<String, String>();
    final Path root;
    /** Each antenna's RF transmitter: { power index, hop table ID, channel index }. */
    final Map<Integer, int[]> transmitters = Collections.synchronizedMap(new TreeMap<Integer, int[]>());

    private LlrpReader llrp;
    private RmControl rm;
    private SshServer sftp;

    public static void main(String[] args) throws Exception {
        ReaderStandIn reader = start(args);
        System.out.println("Reader stand-in on " + reader.setting("host") + ": LLRP " + reader.setting("llrp-port")
                + ", HTTP " + reader.setting("http-port") + ", SFTP " + reader.setting("sftp-port")
                + ", root " + reader.root.toAbsolutePath());
    }

    public static ReaderStandIn start(String... args) throws Exception {
        // LTK logs every message as schema-checked XML below WARN.
        org.apache.log4j.LogManager.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
        ReaderStandIn reader = new ReaderStandIn(args);
        reader.llrp = new LlrpReader(reader);
        reader.rm = new RmControl(reader);
        reader.sftp = SshServer.setUpDefaultServer();
        reader.sftp.setHost(reader.setting("host"));
        reader.sftp.setPort(reader.number("sftp-port"));
        reader.sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(reader.root.resolve("etc/ssh_host_key")));
        reader.sftp.setPasswordAuthenticator((user, password, session) ->
                reader.setting("user").equals(user) && reader.setting("password").equals(password));
        reader.sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        reader.sftp.setFileSystemFactory(new VirtualFileSystemFactory(reader.root.toAbsolutePath()));
        reader.sftp.start();
        return reader;
    }

    private ReaderStandIn(String[] args) throws IOException {
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            settings.put(DEFAULTS[i], DEFAULTS[i + 1]);
        }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0 || !settings.containsKey(arg.substring(0, eq))) {
                throw new IllegalArgumentException("Unknown setting " + arg);
            }
            settings.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        root = Paths.get(setting("root"));
        for (String dir : new String[] { "var/volatile/log", "var/volatile/tmp", "etc" }) {
            Files.createDirectories(root.resolve(dir));
        }
        for (int antenna = 1; antenna <= number("antennas"); antenna++) {
            transmitters.put(antenna, new int[] { POWER_LEVELS, hopping() ? hopTables().get(0) : 0, hopping() ? 0 : 1 });
        }
        loadConfig();
    }

    public void stop() {
        llrp.close();
        rm.close();
        try {
            sftp.stop(true);
        } catch (IOException e) {
            System.out.println("SFTP stop failed: " + e);
        }
    }

    public String setting(String name) {
        return settings.get(name);
    }

    int number(String name) {
        return Integer.parseInt(setting(name));
    }

    boolean hopping() {
        return Boolean.parseBoolean(setting("hopping"));
    }

    List<String> list(String name) {
        return setting(name).isEmpty() ? Collections.<String>emptyList() : Arrays.asList(setting(name).split(","));
    }

    List<Integer> hopTables() {
        return list("hop-tables").stream().map(Integer::valueOf).collect(java.util.stream.Collectors.toList());
    }

    /** The RF transmitter that the reader holds for an antenna: power index, hop table, channel. */
    public int[] transmitter(int antenna) {
        return transmitters.get(antenna).clone();
    }

    private Path configFile() {
        return root.resolve("etc/antenna-config.properties");
    }

    /** Writes the antennas' transmitter settings so that the next start loads them. */
    void saveConfig() throws IOException {
        Properties config = new Properties();
        synchronized (transmitters) {
            for (Map.Entry<Integer, int[]> antenna : transmitters.entrySet()) {
                int[] tx = antenna.getValue();
                config.setProperty("antenna." + antenna.getKey(), tx[0] + "," + tx[1] + "," + tx[2]);
            }
        }
        try (Writer out = Files.newBufferedWriter(configFile())) {
            config.store(out, "Saved antenna configuration");
        }
    }

    private void loadConfig() throws IOException {
        if (!Files.exists(configFile())) {
            return;
        }
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(configFile())) {
            config.load(in);
        }
        for (String key : config.stringPropertyNames()) {
            int antenna = Integer.parseInt(key.substring("antenna.".length()));
            if (transmitters.containsKey(antenna)) {
                transmitters.put(antenna, Arrays.stream(config.getProperty(key).split(",")).mapToInt(Integer::parseInt).toArray());
            }
        }
    }
}
