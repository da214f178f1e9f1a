package jalrilin;

import static org.junit.Assert.assertEquals;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Series7Gateway;

/** A gateway that refuses the telnet login leaves the Messages list as it was. */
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
    public void keepsTheListWhenTheLoginIsRefused() throws Exception {
        JFrame frame = Gui.launch("UpdateURL", "http://127.0.0.1:1/update.xml", "APNConfigured", "True");
        Gui.click(Gui.find(frame, "jLabelMessages"));
        Messages messages = Gui.waitForWindow(Messages.class, 10);
        JButton refresh = Gui.find(messages, "jButtonRefresh");
        Gui.waitFor("the refresh", refresh::isEnabled, 40);
        assertEquals(0, ((JTable) Gui.find(messages, "jTableMessages")).getRowCount());
        assertEquals("Messages", Gui.label(frame, "jLabelMessages"));
        assertEquals(5, gateway.messageList().size());
    }
}
