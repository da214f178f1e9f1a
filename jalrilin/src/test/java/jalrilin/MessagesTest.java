/*
 * Opens the Messages window against a gateway with a SIM inserted and the link up and walks one
 * sequence through the unread count, the four listed rows, the viewer for a selected row, a
 * refresh and a two-row delete. Unread rows come as bold html, and after the refresh none is
 * unread, so the main label drops to plain Messages and row 2 loses its markup.
 */
package jalrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Series7Gateway;

/** The Messages window over the gateway stand-in's telnet side and its sample messages. */
public class MessagesTest {

    private static Series7Gateway gateway;
    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        gateway = Gui.gateway("SimInfo", "SIM inserted", "Link", "Connected");
        frame = Gui.launch("UpdateURL", "http://127.0.0.1:1/update.xml", "APNConfigured", "True");
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.stop();
    }

    @Test
    public void listsShowsRefreshesAndDeletesMessages() throws Exception {
        Gui.waitFor("the unread count", () -> "Messages (2)".equals(Gui.label(frame, "jLabelMessages")), 40);
        Gui.click(Gui.find(frame, "jLabelMessages"));
        Messages messages = Gui.waitForWindow(Messages.class, 10);
        JTable table = Gui.find(messages, "jTableMessages");
        assertEquals(4, table.getRowCount());
        assertEquals("Your data pack is now active.", table.getValueAt(0, 0));
        assertEquals("Hi there", table.getValueAt(1, 0));
        assertEquals("<html><b>Hej d\u00e5! \u20ac5 kvar</b></html>", table.getValueAt(2, 0));
        assertEquals("<html><b>Welcome! Reply HELP for help.</b></html>", table.getValueAt(3, 0));

        // Selecting the last row fills the editor with its sender and text; changeSelection with
        // toggle set then clears that selection, leaving -1.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(3, 3));
        String html = ((JEditorPane) Gui.find(messages, "jEditorPane")).getText();
        assertTrue(html, html.contains("Telstra") && html.contains("Welcome! Reply HELP for help."));
        SwingUtilities.invokeAndWait(() -> table.changeSelection(3, 0, true, false));
        assertEquals(-1, table.getSelectedRow());

        JButton refresh = Gui.find(messages, "jButtonRefresh");
        // The refresh is pressed only once the first pass's worker has ended, and the wait after
        // it needs the button enabled, the count gone and the worker ended again.
        Gui.waitFor("the first pass", () -> Gui.idle(messages), 10);
        SwingUtilities.invokeAndWait(refresh::doClick);
        Gui.waitFor("the refresh", () -> refresh.isEnabled() && "Messages".equals(Gui.label(frame, "jLabelMessages"))
                && Gui.idle(messages), 40);
        assertEquals("Hej d\u00e5! \u20ac5 kvar", table.getValueAt(2, 0));

        JButton delete = Gui.find(messages, "jButtonDelete");
        SwingUtilities.invokeAndWait(() -> {
            // Deleting the two top rows leaves the former third row at index 0, and the gateway
            // keeps three of its five entries once its own delete has run.
            table.setRowSelectionInterval(0, 1);
            delete.doClick();
        });
        Gui.waitFor("the delete", () -> delete.isEnabled() && table.getRowCount() == 2, 40);
        // Deletes are sent without waiting for the gateway's answer.
        Gui.waitFor("the gateway's delete", () -> gateway.messageList().size() == 3, 10);
        assertEquals(List.of("3,1", "4,1", "5,3"), gateway.messageList());
        assertEquals("Hej d\u00e5! \u20ac5 kvar", table.getValueAt(0, 0));
    }
}
