/*
 * Launches the program once, with no gateway, a register address on port 1 and an empty UpdateURL,
 * and checks the main window's start size and menus, the settings the program writes back, the
 * details toggle and the About box. All three tests share that one window and the settings file.
 */
package jalrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, connection details and the About box, with no gateway to be reached. */
public class JalriLinAppTest {

    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        frame = Gui.launch("RegisterURL", "http://127.0.0.1:1/register.php", "UpdateURL", "");
    }

    @Test
    public void startsAtItsNormalSizeAndWritesTheDefaultSettings() throws Exception {
        assertEquals(330, frame.getWidth());
        assertEquals(205, frame.getHeight());
        assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
        assertEquals("Help", frame.getJMenuBar().getMenu(1).getText());
        Properties settings = Gui.settings();
        // The given RegisterURL is kept, while the empty UpdateURL comes back as the default
        // address and the message interval defaults to 300000.
        assertEquals("http://127.0.0.1:1/register.php", settings.getProperty("RegisterURL"));
        assertEquals("http://updates.example/update/update.eu2", settings.getProperty("UpdateURL"));
        assertEquals("300000", settings.getProperty("Messages.UpdateInterval"));
    }

    @Test
    public void showsAndHidesTheConnectionDetails() throws Exception {
        JLabel showHide = Gui.find(frame, "jLabelShowHide");
        // Each click switches the frame between 205 and 490 pixels high and changes the label's
        // text; the second click restores the start height for the other tests.
        Gui.click(showHide);
        assertEquals(490, frame.getHeight());
        assertEquals("Hide Connection Details", showHide.getText());
        Gui.click(showHide);
        assertEquals(205, frame.getHeight());
        assertTrue(showHide.getText().startsWith("Show"));
    }

    @Test
    public void helpAboutOpensAndClosesTheAboutBox() throws Exception {
        JMenuItem about = Gui.find(frame.getJMenuBar().getMenu(1), "aboutMenuItem");
        // Clicked with invokeLater because the About box is modal, so invokeAndWait would not
        // return until the box closed.
        Gui.later(about::doClick);
        JalriLinAboutBox box = Gui.waitForWindow(JalriLinAboutBox.class, 10);
        assertSame(frame, box.getOwner());
        assertEquals("About: JalriLin 1.0", box.getTitle());
        assertEquals("JalriLin", Gui.label(box, "appTitleLabel"));
        assertEquals("Version: 1.0", Gui.label(box, "versionLabel"));
        assertEquals("Vendor: Norronia", Gui.label(box, "vendorLabel"));
        assertNotNull(Gui.label(box, "appDescLabel"));
        JButton close = Gui.find(box, "closeButton");
        Gui.later(close::doClick);
        Gui.waitFor("the About box to close", () -> !box.isShowing(), 10);
        assertFalse(box.isShowing());
    }
}
