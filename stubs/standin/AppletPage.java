/*
 * Stand-in for the reader web page that hosts an applet in a browser with a Java plug-in. It plays
 * the page only: it creates the applet, hands it its <param>s, shows it in a window, calls init()
 * and start() (stop() and destroy() when the window closes), and is the page's JavaScript window
 * (JSObject.getWindow returns it). The page functions the applets call and the status line are
 * printed, one line each; lines typed on standard input, "method arg ...", are the page's calls
 * into the applet's public methods.
 * Run: java --limit-modules java.se,... -cp ... standin.AppletPage com.motorola.rfid.ProfileApplet IPAddress=127.0.0.1 ...
 * Beside the applet's own parameters: width and height (the applet tag's size), and the page's
 * values isFullSupport (cookie, "true" when not given), username and password (sessionStorage; as
 * in a browser, JSON.parse of one that the page does not hold fails with a JSException).
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AppletPage extends JSObject implements AppletStub, AppletContext {

    private static final Pattern MESSAGE = Pattern.compile("(showError|showSuccess)\\('(.*)'\\)", Pattern.DOTALL);

    public final Applet applet;
    private final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final JFrame frame;
    /** Every line the page printed, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        String[] params = new String[args.length - 1];
        System.arraycopy(args, 1, params, 0, params.length);
        AppletPage page = new AppletPage(args[0], params);
        page.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                page.close();
                System.exit(0);
            }
        });
        page.open();
        page.readCommands(System.in);
    }

    public AppletPage(String appletClass, String... nameValues) throws Exception {
        for (String nameValue : nameValues) {
            int eq = nameValue.indexOf('=');
            params.put(nameValue.substring(0, eq), nameValue.substring(eq + 1));
        }
        applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new JFrame(appletClass.substring(appletClass.lastIndexOf('.') + 1));
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.add(applet);
        if (params.containsKey("width") && params.containsKey("height")) {
            applet.setPreferredSize(new java.awt.Dimension(Integer.parseInt(params.get("width")), Integer.parseInt(params.get("height"))));
        }
    }

    /** What the browser does when the page loads: init() and start(), then the applet shows. */
    public void open() throws Exception {
        applet.init();
        applet.start();
        SwingUtilities.invokeAndWait(() -> {
            frame.pack();
            frame.setVisible(true);
        });
    }

    /** What the browser does when the page goes away. */
    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /** Each line, "method arg ...", calls that public method of the applet. */
    public void readCommands(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                print(command(line.trim()));
            }
        }
    }

    /**
     * Calls a public method of the applet on the event dispatch thread. The words after the name
     * are its arguments, converted to the parameter types. Of several methods with the name, the one
     * with as many parameters as words is taken; else the last parameter takes the rest of the line.
     */
    public String command(String line) throws Exception {
        String name = line.split(" ", 2)[0];
        String rest = line.substring(name.length()).trim();
        int count = rest.isEmpty() ? 0 : rest.split(" ").length;
        Method[] methods = applet.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(m -> m.getParameterCount() != count));
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            String[] words = rest.isEmpty() ? new String[0] : rest.split(" ", types.length);
            if (!method.getName().equals(name) || words.length != types.length) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = convert(words[i], types[i]);
            }
            Object[] result = new Object[1];
            Exception[] failure = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = method.invoke(applet, args);
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            if (failure[0] != null) {
                return name + " failed: " + failure[0];
            }
            return method.getReturnType() == void.class ? name + " done" : name + " returned " + result[0];
        }
        return "No public method " + name + " with " + count + " arguments";
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(word);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(word);
        }
        return word;
    }

    // The page's JavaScript window

    @Override
    public Object call(String methodName, Object... args) {
        StringBuilder line = new StringBuilder(methodName).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        print(line.append(')').toString());
        return null;
    }

    @Override
    public Object eval(String script) {
        String s = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
        Matcher message = MESSAGE.matcher(s);
        if (s.equals("YAHOO.util.Cookie.get('isFullSupport')")) {
            return params.getOrDefault("isFullSupport", "true");
        } else if (s.equals("JSON.parse(sessionStorage.username)") && params.containsKey("username")) {
            return params.get("username");
        } else if (s.equals("JSON.parse(sessionStorage.password)") && params.containsKey("password")) {
            return params.get("password");
        } else if (message.matches()) {
            print(message.group(1) + "(" + unescape(message.group(2)) + ")");
            return null;
        } else if (s.equals("onNewSettingsSubmit()")) {
            print("onNewSettingsSubmit: " + callback("copyFullSysLogFile"));
            return null;
        } else if (s.equals("generateCustomerSupportDataFile()")) {
            print("generateCustomerSupportDataFile: " + callback("copyCustomerSupportDataFile"));
            return null;
        }
        throw new JSException("Script failed: " + script);
    }

    private Object callback(String method) {
        try {
            return applet.getClass().getMethod(method).invoke(applet);
        } catch (Exception e) {
            throw new JSException(method + " failed: " + e);
        }
    }

    /** Undoes the escaping of a single-quoted JavaScript string. */
    private static String unescape(String literal) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\' && i + 1 < literal.length()) {
                c = literal.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    // AppletStub

    public boolean isActive() {
        return frame.isVisible();
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return Paths.get("").toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public void showStatus(String status) {
        print("status: " + status);
    }

    public void showDocument(URL url) {
        print("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
