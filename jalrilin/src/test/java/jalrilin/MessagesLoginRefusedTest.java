/*
 * Starts the gateway with telnet password secret, so the program's login fails, then opens
 * Messages from the main window. The table must stay empty with a failure status, the main label
 * shows no count, and the gateway still holds its five messages. Once the password is admin, a
 * refresh lists four rows and clears the status.
 */
package jalrilin;

import static org.junit.Assert.assertEquals;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Series7Gateway;

/** A gateway that refuses the telnet login leaves the Messages list as it was, and says so until a login passes. */
public class MessagesLoginRefusedTest {

    private static Series7Gateway gateway;

    @BeforeClass
    public static void start() throws Exception {
        gateway = Gui.gateway("TelnetPassword", "secret", "SimInfo", "SIM inserted", "Link", "Connected");
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.stop();
    }

    @Test
    public void reportsARefusedLoginAndLogsInOnTheNextRefresh() throws Exception {
        JFrame frame = Gui.launch("UpdateURL", "http://127.0.0.1:1/update.xml", "APNConfigured", "True");
        Gui.click(Gui.find(frame, "jLabelMessages"));
        Messages messages = Gui.waitForWindow(Messages.class, 10);
        JButton refresh = Gui.find(messages, "jButtonRefresh");
        // The long wait covers the whole first pass, including the refused login, before anything
        // is checked.
        Gui.waitFor("the refresh", () -> refresh.isEnabled() && Gui.idle(messages), 40);
        JTable table = Gui.find(messages, "jTableMessages");
        assertEquals(0, table.getRowCount());
        assertEquals("Gateway request failed.", Gui.label(messages, "jLabelStatus"));
        assertEquals("Messages", Gui.label(frame, "jLabelMessages"));
        // The refused login must not have removed anything on the gateway, which still lists five
        // entries while a passing login later shows four rows.
        assertEquals(5, gateway.messageList().size());

        gateway.set("TelnetPassword", "admin");
        SwingUtilities.invokeAndWait(refresh::doClick);
        Gui.waitFor("the second refresh", () -> refresh.isEnabled() && Gui.idle(messages), 40);
        assertEquals(4, table.getRowCount());
        assertEquals("", Gui.label(messages, "jLabelStatus"));
    }
}
