package com.motorola.rfid;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.AppletPage;
import standin.ReaderStandIn;

/** Starts the reader stand-in for each test and opens applets through the page stand-in. */
abstract class PageTest {

    @TempDir
    Path dir;
    Path root;
    ReaderStandIn reader;
    final List<AppletPage> pages = new ArrayList<AppletPage>();
    private final Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());

    @BeforeEach
    void startReader() throws Exception {
        root = dir.resolve("reader");
        reader = ReaderStandIn.start(readerSettings());
        // The applets check the reader's host key against the known_hosts file in user.home.
        System.setProperty("user.home", dir.toString());
        SshServer sftp = field(reader, "sftp");
        write(dir.resolve(".ssh/known_hosts"), "127.0.0.1 "
                + PublicKeyEntry.toString(sftp.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
    }

    String[] readerSettings() {
        return new String[] { "root=" + root, "user=admin", "password=secret" };
    }

    @AfterEach
    void stopAll() throws Exception {
        for (AppletPage page : pages) {
            SwingUtilities.invokeAndWait(page::close);
        }
        for (Window window : Window.getWindows()) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        if (reader != null) {
            reader.stop();
        }
    }

    AppletPage open(String applet, String... params) throws Exception {
        AppletPage page = new AppletPage("com.motorola.rfid." + applet, params);
        pages.add(page);
        page.open();
        return page;
    }

    static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes());
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    static void waitForLine(AppletPage page, String line) throws InterruptedException {
        waitFor(line + " in " + page.lines, () -> page.lines.contains(line));
    }

    /** Waits for a printed line that starts with start and holds part. */
    static void waitForLine(AppletPage page, String start, String part) throws InterruptedException {
        waitFor(start + "..." + part + " in " + page.lines, () -> {
            synchronized (page.lines) {
                return page.lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
            }
        });
    }

    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Component> T find(Container container, Class<T> type) {
        return find(container, type, c -> true);
    }

    static AbstractButton button(Container container, String text) {
        return find(container, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** A private field of an applet's page, such as one of its generated components. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The status label of an applet. */
    static String status(AppletPage page) {
        return PageTest.<javax.swing.JLabel>field(page.applet, "statusLabel").getText();
    }

    /** Presses a button of the applet the way a user does, without waiting for what it opens. */
    static void click(Container container, String text) {
        AbstractButton button = button(container, text);
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for a new modal dialog that holds a component of the type and acts on that component on
     * the event thread. A dialog blocks the thread that opened it, so tests answer it from here.
     */
    <T extends Component> void inDialog(Class<T> type, Consumer<T> action) throws InterruptedException {
        Object[] found = new Object[1];
        waitFor("a dialog with " + type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && !handled.contains(window)
                        && (found[0] = find(window, type)) != null) {
                    handled.add(window);
                    return true;
                }
            }
            return false;
        });
        SwingUtilities.invokeLater(() -> action.accept(type.cast(found[0])));
    }

    /** Answers a JOptionPane by its button. */
    void answer(String buttonText) throws InterruptedException {
        inDialog(javax.swing.JOptionPane.class, pane -> button(pane, buttonText).doClick());
    }

    /** Chooses a file in a file chooser dialog. */
    void choose(Path file) throws InterruptedException {
        inDialog(javax.swing.JFileChooser.class, chooser -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
    }
}
