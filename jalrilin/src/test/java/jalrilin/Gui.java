/*
 * Test helpers that start the program in the test's own JVM and reach into its Swing windows.
 * launch replaces the settings file in the working folder, calls the program's main, and polls for
 * the main frame, found as the showing frame that contains jLabelShowHide. Later lookups walk
 * component trees by component name, and waitFor is the 100 ms polling loop behind launch and
 * waitForWindow, failing the test on time-out. Settings reads, icon names and the Messages worker
 * check give the tests the state they assert on.
 */
package jalrilin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import stubs.Series7Gateway;

import static org.junit.Assert.fail;

/** Starts JalriLin as its main method does and finds its windows and named components. */
final class Gui {

    /**
     * A relative path, so the file lives in the working folder, where launch writes it and
     * settings reads it.
     */
    static final File SETTINGS = new File("com.telstra.netcomm.TBMCM.properties");

    private Gui() {
    }

    /** Writes the given settings (key, value, ...) as the settings file, then starts the program. */
    static JFrame launch(String... settings) throws Exception {
        // Deleted even when no settings are given, so the program never starts from a file an
        // earlier test left behind.
        SETTINGS.delete();
        if (settings.length > 0) {
            Properties p = new Properties();
            // Arguments are read in pairs, key then value; an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            for (int i = 0; i < settings.length; i += 2) {
                p.setProperty(settings[i], settings[i + 1]);
            }
            try (FileOutputStream out = new FileOutputStream(SETTINGS)) {
                p.store(out, null);
            }
        }
        JalriLinApp.main(new String[0]);
        waitFor("the main window", () -> mainFrame() != null, 20);
        return mainFrame();
    }

    private static JFrame mainFrame() {
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            if (f.isShowing() && find(f, "jLabelShowHide") != null) {
                return (JFrame) f;
            }
        }
        return null;
    }

    /** Starts the gateway stand-in on the sample state, changed by the given key, value, ... */
    static Series7Gateway gateway(String... state) throws Exception {
        // Each call loads the sample state afresh, and the pairs override its keys before the
        // server starts, so its first request already sees them.
        Series7Gateway gateway = new Series7Gateway("../../stubs/gateway-state.txt");
        for (int i = 0; i < state.length; i += 2) {
            gateway.set(state[i], state[i + 1]);
        }
        gateway.start();
        return gateway;
    }

    static Properties settings() throws Exception {
        Properties p = new Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(SETTINGS)) {
            p.load(in);
        }
        return p;
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 1000L keeps the product a long, so 20 gives an end 20000 ms ahead; the
        // condition is tested before the clock, so one that already holds never sleeps.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** The first showing window of that type, or null. */
    static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    static <T extends Window> T waitForWindow(Class<T> type, int seconds) throws InterruptedException {
        // showing is called again after the wait, so a window that closed in between makes this
        // return null.
        waitFor(type.getSimpleName(), () -> showing(type) != null, seconds);
        return showing(type);
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, String name) {
        // A JMenu keeps its items in a popup rather than as children, so getMenuComponents is what
        // reaches items such as aboutMenuItem.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        // Depth-first: a child is checked before its descendants, and the first match in component
        // order is returned.
        for (Component c : children) {
            if (name.equals(c.getName())) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String label(Container root, String name) {
        // Throws NullPointerException when no component has the name and ClassCastException when
        // it is not a JLabel.
        return ((JLabel) find(root, name)).getText();
    }

    /** The file name of the icon a label shows, from its description. */
    static String icon(Container root, String name) {
        // Keeps the text after the last slash, so a description ending in /EarthConnected.png
        // gives EarthConnected.png; one with no slash comes back whole, since lastIndexOf returns
        // -1.
        String url = ((ImageIcon) ((JLabel) find(root, name)).getIcon()).getDescription();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** True once the Messages window's worker has ended its pass, so a new request is not dropped. */
    static boolean idle(Messages messages) {
        try {
            // Reads the private field t of Messages by reflection; a null field, meaning no worker
            // was started, also counts as idle.
            java.lang.reflect.Field t = Messages.class.getDeclaredField("t");
            t.setAccessible(true);
            Thread worker = (Thread) t.get(messages);
            return worker == null || !worker.isAlive();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of reading as busy or idle.
            throw new AssertionError(e);
        }
    }

    static void click(Component c) throws Exception {
        // A single MOUSE_CLICKED at (5, 5) is dispatched straight to the component on the event
        // thread, reaching its mouse listeners with no press or release before it.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
                new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
    }

    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }
}
