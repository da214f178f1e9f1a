/*
 * Drives one running JalriLin through a gateway session in which each test starts from the state
 * the one before it left, which is why the tests run in name order from a_ to g_. The session goes
 * from a PIN-locked SIM through status polling, Wi-Fi bars, licence registration, an incorrect SIM
 * and PUK unlock to a stopped gateway. start() empties and refills the folder named by
 * MACOS_STUB_STATE, starts the gateway and licence servers, then launches the program pointed at
 * them. Tests change gateway keys or those files and poll the window until the program's next poll
 * shows the change, checking the gateway's recorded request list.
 */
package jalrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.LicenceServer;
import stubs.Series7Gateway;

/**
 * JalriLin against the gateway stand-in, from a PIN-locked SIM on: PIN, status, APN set-up, Wi-Fi,
 * licence registration, incorrect SIM, PUK, and the gateway gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayTest {

    /**
     * Folder whose files the tests write to set the program's Wi-Fi scan list, joined network and
     * Wi-Fi power.
     */
    private static final File MACOS = new File(System.getenv("MACOS_STUB_STATE"));
    private static Series7Gateway gateway;
    private static LicenceServer licence;
    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        // mkdirs comes first so listFiles has a folder to list, and emptying it keeps files from
        // an earlier run out of this one.
        MACOS.mkdirs();
        for (File f : MACOS.listFiles()) {
            f.delete();
        }
        // Joined to the gateway's network at -60, which c_wifiIndicator expects to show as five
        // bars.
        wifi("Series7-1481", -60);
        // The status page's body comes after its head, and the SIM takes the second profile's APN.
        gateway = Gui.gateway("StatusDelay", "300", "AcceptedAPN", "telstra.datapack");
        licence = new LicenceServer();
        // Port 0 lets the system pick a free port, read back with getPort to build the register
        // address.
        licence.start("127.0.0.1", 0);
        // Nothing is expected on port 1, so the update check gets no answer; UpdatesTest shows
        // that this address reads as up to date.
        frame = Gui.launch("RegisterURL", "http://127.0.0.1:" + licence.getPort() + "/register.php",
                "UpdateURL", "http://127.0.0.1:1/update.xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.stop();
        licence.stop();
    }

    @Test
    public void a_pinEntry() throws Exception {
        // The first PIN window must refuse a three-character PIN and one containing a letter,
        // showing jLabelError each time; jButton1 then closes it without a /3GPinOff.3g request,
        // and the program opens a new PinFrame.
        PinFrame pin = Gui.waitForWindow(PinFrame.class, 20);
        assertTrue(((AbstractButton) Gui.find(pin, "jRadioButtonYes")).isSelected());
        JLabel error = Gui.find(pin, "jLabelError");
        for (String bad : new String[] {"123", "12a4"}) {
            enter(pin, "jPasswordFieldPin1", bad);
            press(pin, "jButtonOK");
            assertTrue(error.isVisible());
        }
        press(pin, "jButton1");
        assertFalse(pin.isShowing());
        assertFalse(gateway.requests.contains("/3GPinOff.3g"));

        PinFrame again = Gui.waitForWindow(PinFrame.class, 20);
        assertNotSame(pin, again);
        // A correct PIN with these two choices must leave the gateway with the SIM inserted,
        // RememberPIN at 0 and PINCheck off.
        enter(again, "jPasswordFieldPin1", "1234");
        press(again, "jRadioButtonNo");
        press(again, "jRadioButtonDisablePinYes");
        press(again, "jButtonOK");
        Gui.waitFor("the PIN window to close", () -> !again.isShowing(), 10);
        assertEquals("SIM inserted", gateway.get("SimInfo"));
        assertEquals("0", gateway.get("RememberPIN"));
        assertEquals("off", gateway.get("PINCheck"));
    }

    @Test
    public void b_statusAndApnSetUp() throws Exception {
        // Once the link shows Connected, APN set-up must have written both profiles' APNs,
        // selected profile 2 and saved APNConfigured=True, with no APNConfig window left open.
        Gui.waitFor("Connected", () -> "Connected".equals(Gui.label(frame, "jLabelConnectionStatus")), 30);
        assertEquals("telstra.pcpack", gateway.get("APN1"));
        assertEquals("telstra.datapack", gateway.get("APN2"));
        assertEquals("", gateway.get("APN3"));
        assertEquals("2", gateway.get("Profile"));
        assertEquals("True", Gui.settings().getProperty("APNConfigured"));
        assertNull(Gui.showing(APNConfig.class));
        assertEquals("SIM inserted", Gui.label(frame, "jLabelSIM"));
        assertEquals("Telstra Mobile", Gui.label(frame, "jLabelNetwork"));
        assertEquals("120.16.44.7", Gui.label(frame, "jLabelIP"));
        assertEquals("WPA2-PSK", Gui.label(frame, "jLabelWifiSecurity"));
        assertEquals("Mobile.signalIcons4.png", Gui.icon(frame, "jLabelMobileBars"));
        assertEquals("GatewayEnabled.png", Gui.icon(frame, "jLabelGateway"));
        assertEquals("GatewayEnabled.png", Gui.icon(frame, "jLabelGateway2"));
        assertEquals("EarthConnected.png", Gui.icon(frame, "jLabelEarth"));

        // Dropping the link and the signal must change the status text, the mobile bars and the
        // earth icon on a later poll; signal strength 2 gives the signalIcons2 image.
        gateway.set("Link", "Disconnected");
        gateway.set("SignalStrength", "2");
        Gui.waitFor("Not Connected", () -> "Not Connected".equals(Gui.label(frame, "jLabelConnectionStatus")), 15);
        assertEquals("Mobile.signalIcons2.png", Gui.icon(frame, "jLabelMobileBars"));
        assertEquals("EarthDisconnected.png", Gui.icon(frame, "jLabelEarth"));
        // Waits for one more poll after the disconnect and checks only its requests: a lost link
        // must not restart APN set-up, either as a window or as a /ThriGcfg.cgi request.
        int before = gateway.requests.size();
        Gui.waitFor("another poll", () -> gateway.requests.size() > before, 15);
        assertNull(Gui.showing(APNConfig.class));
        assertFalse(gateway.requests.subList(before, gateway.requests.size()).contains("/ThriGcfg.cgi"));
    }

    @Test
    public void c_wifiIndicator() throws Exception {
        JLabel bars = Gui.find(frame, "jLabelWifiBars");
        JLabel cable = Gui.find(frame, "jLabelCable");
        // While the gateway's network is joined, signal -60 shows five bars, -75 three and -101
        // none.
        waitForBars("Wifi.signalIcons5.png");
        assertFalse(cable.isVisible());
        wifi("Series7-1481", -75);
        waitForBars("Wifi.signalIcons3.png");
        wifi("Series7-1481", -101);
        waitForBars("Wifi.signalIcons0.png");

        // Joining another network, or writing Off to airport_power, swaps the bars for the cable
        // icon; rejoining at -60 brings the bars back.
        wifi("Other", -50);
        Gui.waitFor("the cable", () -> cable.isVisible() && !bars.isVisible(), 15);
        wifi("Series7-1481", -60);
        Gui.waitFor("the bars", bars::isVisible, 15);
        Files.writeString(new File(MACOS, "airport_power").toPath(), "Off");
        Gui.waitFor("the cable", () -> cable.isVisible() && !bars.isVisible(), 15);
    }

    @Test
    public void d_licenceRegistrationIsRefused() throws Exception {
        // The first register request's form must carry these user, mac and product values, and no
        // LicenseKey or Expiry may appear in the settings afterwards.
        Gui.waitFor("a register request", () -> !licence.requests.isEmpty(), 15);
        Map<String, String> form = licence.requests.get(0);
        assertEquals("352099001761481", form.get("user"));
        assertEquals("00:25:4b:9c:12:7e", form.get("mac"));
        assertEquals("TBM_MBSIK11", form.get("product"));
        Properties settings = Gui.settings();
        assertNull(settings.getProperty("LicenseKey"));
        assertNull(settings.getProperty("Expiry"));
    }

    @Test
    public void e_incorrectSimWarnsOnce() throws Exception {
        gateway.set("SimInfo", "Incorrect SIM");
        Gui.waitFor("the warning", () -> warning() != null, 15);
        JDialog dialog = warning();
        int before = gateway.requests.size();
        // The poll thread shows the warning and then waits on it; a dispose before that wait is lost, so it repeats.
        Gui.waitFor("two more polls", () -> {
            // A dispose is posted again on every check, so one that is lost before the poll thread
            // waits is retried every 100 ms until two more gateway requests show that polling went
            // on.
            SwingUtilities.invokeLater(dialog::dispose);
            return gateway.requests.size() > before + 1;
        }, 20);
        // After those polls no Incorrect SIM dialog may be showing, so the unchanged SIM state did
        // not raise the warning a second time.
        assertNull(warning());
    }

    @Test
    public void f_pukEntry() throws Exception {
        gateway.set("SimInfo", "PUK LOCK");
        PukFrame puk = Gui.waitForWindow(PukFrame.class, 15);
        // Mismatched PINs, then a two-digit PIN, must each be refused in the window with its own
        // message and no /3GPUK.3g request.
        enter(puk, "jPasswordFieldPUK", "12345678");
        enter(puk, "jPasswordFieldPin1", "1111");
        enter(puk, "jPasswordFieldPin2", "2222");
        press(puk, "jButtonOK");
        assertEquals("PIN codes do not match.", Gui.label(puk, "jLabelError"));
        enter(puk, "jPasswordFieldPin1", "11");
        enter(puk, "jPasswordFieldPin2", "11");
        press(puk, "jButtonOK");
        assertEquals("Enter 4 digit PIN code.", Gui.label(puk, "jLabelError"));
        assertFalse(gateway.requests.contains("/3GPUK.3g"));

        enter(puk, "jPasswordFieldPin1", "1111");
        enter(puk, "jPasswordFieldPin2", "1111");
        // With the gateway stopped, OK must fail with the unreachable message and leave the window
        // open; after a restart the same press succeeds.
        gateway.stop();
        press(puk, "jButtonOK");
        Gui.waitFor("the failure", () -> "Gateway not reachable.".equals(Gui.label(puk, "jLabelError")), 10);
        assertTrue(puk.isShowing());
        gateway.start();
        press(puk, "jButtonOK");
        Gui.waitFor("the PUK window to close", () -> !puk.isShowing(), 10);
        // The PUK request must leave the SIM inserted with the new PIN 1111.
        assertEquals("SIM inserted", gateway.get("SimInfo"));
        assertEquals("1111", gateway.get("PIN"));
    }

    @Test
    public void g_gatewayGoneShowsDisconnected() throws Exception {
        // Waits until the main window shows the SIM unlocked by f_pukEntry before stopping the
        // gateway, this time for good.
        Gui.waitFor("SIM inserted", () -> "SIM inserted".equals(Gui.label(frame, "jLabelSIM")), 15);
        gateway.stop();
        // An empty network label marks the disconnected state, in which the SIM and IP labels also
        // clear, the icons show their disabled or zero forms and the Wi-Fi bars are hidden.
        Gui.waitFor("the disconnected state", () -> "".equals(Gui.label(frame, "jLabelNetwork")), 20);
        assertEquals("Not Connected", Gui.label(frame, "jLabelConnectionStatus"));
        assertEquals("", Gui.label(frame, "jLabelSIM"));
        assertEquals("", Gui.label(frame, "jLabelIP"));
        assertEquals("GatewayDisabled.png", Gui.icon(frame, "jLabelGateway"));
        assertEquals("EarthDisconnected.png", Gui.icon(frame, "jLabelEarth"));
        assertEquals("Mobile.signalIcons0.png", Gui.icon(frame, "jLabelMobileBars"));
        assertFalse(((JLabel) Gui.find(frame, "jLabelWifiBars")).isVisible());
    }

    /**
     * Rewrites the scan list with two networks, the gateway's at the given signal and Other at
     * -50, then names the joined one; the gateway's WPA2(PSK/AES/AES) entry is what the main
     * window shows as WPA2-PSK.
     */
    private static void wifi(String current, int rssi) throws Exception {
        Files.writeString(new File(MACOS, "wifi_networks").toPath(),
                "Series7-1481|00:1f:3f:aa:bb:01|" + rssi + "|6|WPA2(PSK/AES/AES)\nOther|00:1f:3f:aa:bb:02|-50|1|NONE\n");
        Files.writeString(new File(MACOS, "wifi_current").toPath(), current);
    }

    /**
     * The bars must be visible as well as showing the icon, since the cable cases hide them.
     */
    private void waitForBars(String icon) throws InterruptedException {
        Gui.waitFor(icon, () -> ((JLabel) Gui.find(frame, "jLabelWifiBars")).isVisible()
                && icon.equals(Gui.icon(frame, "jLabelWifiBars")), 15);
    }

    /**
     * Matches by title among showing windows only, so a disposed warning no longer counts.
     */
    private static JDialog warning() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Incorrect SIM".equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Run on the event thread and waited for, so the field holds the text before the next press.
     */
    private static void enter(Window w, String field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((JPasswordField) Gui.find(w, field)).setText(text));
    }

    /**
     * doClick runs the button's listeners before returning, so invokeAndWait returns only after
     * the click has been handled.
     */
    private static void press(Window w, String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) Gui.find(w, button)).doClick());
    }
}
