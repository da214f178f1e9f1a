/*
 * Checks the program's update path against a local HTTP server that serves the updates folder.
 * start() builds two zip archives and four descriptors that differ only in version or archive,
 * then launches the program at version 1.0 on update.xml, so its start-up check offers 1.1. The
 * first test drives that window through download, unpacking and restart; the others open fresh
 * Updates windows on a separate settings file to reach the up-to-date, failed-download and
 * failed-install answers.
 */
package jalrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import norronia.propertymanager.PropertyManager;

import org.jdesktop.application.Application;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.UpdateServer;

/** The update check at start, the update itself, and its failures, against the update server stand-in. */
public class UpdatesTest {

    private static final File FOLDER = new File("updates");
    private static final File MACOS = new File(System.getenv("MACOS_STUB_STATE"));
    private static UpdateServer server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        FOLDER.mkdirs();
        MACOS.mkdirs();
        // Cleared so the path read at the end of the first test can only have been written during
        // this run.
        new File(MACOS, "opened").delete();
        // Downloaded and unpacked files land in the working folder, so those from an earlier run
        // are removed before the tests look for them.
        for (String name : new String[] {"JalriLin-1.1.pkg", "JalriLin-1.1.pkg.zip", "Broken-1.1.pkg.zip"}) {
            new File(name).delete();
        }
        zip("JalriLin-1.1.pkg.zip", "JalriLin-1.1.pkg");
        // The broken archive's only entry has a name that differs from its own, and broken.xml
        // points at it.
        zip("Broken-1.1.pkg.zip", "Other.pkg");
        server = new UpdateServer(FOLDER.getPath());
        // Port 0 lets the system pick a free port, read back to build url, which descriptor needs
        // before it is first called.
        server.start("127.0.0.1", 0);
        url = "http://127.0.0.1:" + server.getPort() + "/";
        descriptor("update.xml", "1.1", "JalriLin-1.1.pkg.zip");
        // Same version as the configured 1.0, so the check must answer up to date although the
        // archive exists.
        descriptor("same.xml", "1.0", "JalriLin-1.1.pkg.zip");
        // Names an archive that was never written, so its download fails.
        descriptor("missing.xml", "1.1", "Missing-1.1.pkg.zip");
        descriptor("broken.xml", "1.1", "Broken-1.1.pkg.zip");
        Gui.launch("UpdateURL", url + "update.xml", "Version", "1.0", "RegisterURL", "http://127.0.0.1:1/");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void offersDownloadsInstallsAndRestarts() throws Exception {
        Updates updates = Gui.waitForWindow(Updates.class, 20);
        Gui.waitFor("the offer", () -> "An update is available".equals(Gui.label(updates, "jLabelStatus")), 10);
        // The offer shows the password field, which is filled in the same event-thread task that
        // presses Update.
        assertTrue(((JPasswordField) Gui.find(updates, "jPasswordField")).isVisible());
        AbstractButton action = Gui.find(updates, "jButtonAction");
        assertEquals("Update", action.getText());

        SwingUtilities.invokeAndWait(() -> {
            ((JPasswordField) Gui.find(updates, "jPasswordField")).setText("secret");
            action.doClick();
        });
        Gui.waitFor("the update", () -> "Restart".equals(action.getText()), 30);
        assertEquals("Congratulations! Update complete.", Gui.label(updates, "jLabelStatus"));
        // The zip is saved under the last part of its URL and unpacked beside it into
        // JalriLin-1.1.pkg.
        assertTrue(new File("JalriLin-1.1.pkg.zip").exists());
        assertTrue(new File("JalriLin-1.1.pkg").exists());

        AtomicBoolean askedToQuit = new AtomicBoolean();
        // The listener refuses the exit, so pressing Restart records the request to quit without
        // ending the test's JVM.
        Application.getInstance().addExitListener(new Application.ExitListener() {
            public boolean canExit(EventObject event) {
                askedToQuit.set(true);
                return false;
            }

            public void willExit(EventObject event) {
            }
        });
        SwingUtilities.invokeAndWait(action::doClick);
        assertTrue(askedToQuit.get());
        // Restart must also open an application, whose path the opened file records.
        assertEquals("/Applications/AcmeDialler.app", Files.readString(new File(MACOS, "opened").toPath()).trim());
    }

    @Test
    public void saysUpToDateWhenTheVersionIsTheSameOrNoServerAnswers() throws Exception {
        assertEquals("Software is up to date", check(url + "same.xml"));
        // Nothing listens on port 1, and that must read as up to date rather than as an error.
        assertEquals("Software is up to date", check("http://127.0.0.1:1/update.xml"));
    }

    @Test
    public void reportsAFailedDownloadAndAFailedInstall() throws Exception {
        assertEquals("Downloading failed. Please try again later.", update(url + "missing.xml"));
        assertEquals("Update failed. Please try again later.", update(url + "broken.xml"));
    }

    /** A new Updates window's answer to the check at that descriptor. */
    private static String check(String descriptor) throws Exception {
        return updates(descriptor).getText();
    }

    /**
     * Waits for any status containing try again, which both failure messages share.
     */
    private static String update(String descriptor) throws Exception {
        JLabel status = updates(descriptor);
        Updates updates = (Updates) SwingUtilities.getWindowAncestor(status);
        AbstractButton action = Gui.find(updates, "jButtonAction");
        SwingUtilities.invokeAndWait(action::doClick);
        Gui.waitFor("the update to end", () -> status.getText().contains("try again"), 30);
        return status.getText();
    }

    private static JLabel updates(String descriptor) throws Exception {
        // A separate settings file, set to version 1.0 and the given descriptor, leaves the
        // running program's file as it is.
        PropertyManager properties = new PropertyManager("updates-test.properties", true);
        properties.setProperty("UpdateURL", descriptor);
        properties.setProperty("Version", "1.0");
        AtomicReference<Updates> updates = new AtomicReference<Updates>();
        // Built on the event thread and handed back through the AtomicReference, since the lambda
        // can't assign a local.
        SwingUtilities.invokeAndWait(() -> updates.set(new Updates(properties)));
        JLabel status = Gui.find(updates.get(), "jLabelStatus");
        // The window starts its check itself, and the status leaves its Checking text once there
        // is an answer.
        Gui.waitFor("the check", () -> !status.getText().startsWith("Checking"), 15);
        return status;
    }

    private static void descriptor(String name, String version, String archive) throws Exception {
        // The product name is the one the program's check looks for, and each archive URL is the
        // server's base address plus the file name.
        Files.writeString(new File(FOLDER, name).toPath(), "<SoftwareUpdate>\n<Product name=\"TBM_MBCM11\">"
                + "<Version>" + version + "</Version><URL>" + url + archive + "</URL></Product>\n</SoftwareUpdate>\n");
    }

    private static void zip(String name, String entry) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(FOLDER, name)))) {
            zip.putNextEntry(new ZipEntry(entry));
            // Each archive holds one entry with a few bytes of content.
            zip.write("package".getBytes());
        }
    }
}
