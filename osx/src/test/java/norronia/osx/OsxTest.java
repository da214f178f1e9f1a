/*
 * Exercises the macOS wrappers: Airport scanning and association, AirportMonitor events,
 * SystemProfiler, NetworkSetup and ConsoleScripter. The tools these wrappers run keep their state
 * as files in one directory. Each test resets that directory and then uses write and read to set
 * up inputs and check effects. The monitor test runs a background thread and polls the shared
 * event list, so that list must be synchronized.
 */
package norronia.osx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import norronia.osx.airport.Airport;
import norronia.osx.airport.AirportMonitor;
import norronia.osx.airport.AirportMonitorEventListener;
import norronia.osx.airport.WifiNetwork;
import norronia.osx.console.ConsoleScripter;
import norronia.osx.networking.NetworkSetup;
import norronia.osx.system_profiler.SystemProfiler;

/** Runs against the macOS tool stand-ins in stubs/macos, with their state in $MACOS_STUB_STATE. */
public class OsxTest {

    /**
     * If MACOS_STUB_STATE is unset, getenv gives null and new File(null) throws
     * NullPointerException, so every test fails at construction.
     */
    private final File state = new File(System.getenv("MACOS_STUB_STATE"));

    @Before
    public void freshState() throws Exception {
        // mkdirs runs first so that listFiles sees a directory. Then the files left by the
        // previous test are removed.
        state.mkdirs();
        for (File f : state.listFiles()) {
            f.delete();
        }
        // Each line is SSID|BSSID|RSSI|channel|security. For example, Hotel has RSSI -70 and
        // channel 1, as asserted below.
        write("wifi_networks", "Series7-1481|00:1f:3f:aa:bb:01|-55|6|WPA2(PSK/AES/AES)\n"
                + "Cafe Wifi|00:1f:3f:aa:bb:02|-80|11|NONE\nHotel|00:1f:3f:aa:bb:03|-70|1|WEP\n");
    }

    @Test
    public void airportScansAssociatesAndDisassociates() throws Exception {
        List<String> seen = new ArrayList<String>();
        for (WifiNetwork wifi : new Airport().scan()) {
            seen.add(wifi.SSID + "/" + wifi.BSSID + "/" + wifi.RSSI + "/" + wifi.Security);
        }
        // The expected order differs from the file's order, so scan sorts its results.
        assertEquals(List.of("Cafe Wifi/00:1f:3f:aa:bb:02/-80/NONE", "Hotel/00:1f:3f:aa:bb:03/-70/WEP",
                "Series7-1481/00:1f:3f:aa:bb:01/-55/WPA2(PSK/AES/AES)"), seen);

        // A filter maps a label to one or more SSIDs separated by ';'. Only matching networks are
        // returned, so Series7-1481 drops out and Surfpartner, set to None, matches nothing.
        write("filters.properties", "Sakersurfzon = Hotel\nSurfzon = Cafe Wifi ; Other\nSurfpartner = None\n");
        seen.clear();
        for (WifiNetwork wifi : new Airport(new File(state, "filters.properties").getPath()).scan()) {
            seen.add(wifi.toString());
        }
        // toString puts the label ahead of the SSID in brackets, and the label Sakersurfzon is
        // shown as Säkersurfzon.
        assertEquals(List.of("Telenor Surfzon (Cafe Wifi)", "Telenor S\u00e4kersurfzon (Hotel)"), seen);

        Airport airport = new Airport();
        // With no association, getCurrentInfo gives null rather than an empty network.
        assertNull(airport.getCurrentInfo());
        airport.associate("Hotel");
        WifiNetwork current = airport.getCurrentInfo();
        assertEquals("Hotel", current.SSID);
        assertEquals(-70, current.RSSI);
        // Channel is held as a String, unlike RSSI.
        assertEquals("1", current.Channel);
        airport.disassociate();
        assertNull(airport.getCurrentInfo());

        airport.associate("Hotel");
        // Turning the AirPort power off also drops the association, so getCurrentInfo is null
        // again.
        NetworkSetup.setAirportPower(false);
        assertFalse(NetworkSetup.isAirportPowerOn());
        assertNull(airport.getCurrentInfo());
    }

    @Test
    public void airportMonitorReportsSsidAndSignalChanges() throws Exception {
        // The listener runs on the monitor's thread while the test reads the list, hence the
        // synchronized list.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        AirportMonitor monitor = new AirportMonitor(100);
        monitor.addActionListener(new AirportMonitorEventListener() {
            public void SignalChanged(int strength) {
                events.add("signal " + strength);
            }

            public void SSIDChanged(String ssid) {
                events.add("ssid " + ssid);
            }
        });
        // As a daemon, the monitor thread, which is never stopped, cannot keep the test JVM alive.
        monitor.setDaemon(true);
        new Airport().associate("Series7-1481");
        monitor.start();
        // The worked levels come from the stored RSSI: -55 is reported as signal 5 and -75 as
        // signal 3, and disassociation gives signal 0.
        waitFor(events, "signal 5");
        write("wifi_networks", "Series7-1481|00:1f:3f:aa:bb:01|-75|6|WPA2(PSK/AES/AES)\n");
        waitFor(events, "signal 3");
        new Airport().disassociate();
        waitFor(events, "signal 0");
        // The SSID event comes before the signal event, the first time and on disassociation (ssid
        // null). An unchanged value raises no event.
        assertEquals(List.of("ssid Series7-1481", "signal 5", "signal 3", "ssid null", "signal 0"), events);
    }

    @Test
    public void systemProfilerReadsModelVersionAndMac() throws Exception {
        write("model", "MacBook Air");
        SystemProfiler profiler = new SystemProfiler();
        assertEquals("MacBook Air", profiler.getHardwareModelName());
        // getOSVersion gives two parts: the system name with its major version, then the rest of
        // the version and its build.
        assertArrayEquals(new String[] {"Mac OS X 10.6", "8 (10K549)"}, profiler.getOSVersion());
        assertEquals("00:25:4b:9c:12:7e", profiler.getEthernetMac());
    }

    @Test
    public void networkSetupChangesAndReadsSettings() throws Exception {
        assertFalse(NetworkSetup.IsNetworkServiceAvaliable("USB Gateway"));
        NetworkSetup.CreateNetworkService("USB Gateway", "Ethernet");
        assertTrue(NetworkSetup.IsNetworkServiceAvaliable("USB Gateway"));
        // A newly created service has no IP, so getNetworkIP gives null.
        assertNull(NetworkSetup.getNetworkIP("USB Gateway"));
        NetworkSetup.setNetworkIP("USB Gateway", "192.168.1.20");
        assertEquals("192.168.1.20", NetworkSetup.getNetworkIP("USB Gateway"));
        NetworkSetup.setDNS("USB Gateway", "192.168.1.1", "192.168.1.2");
        // The DNS servers are stored space-separated in a file named dns.<service>.
        assertEquals("192.168.1.1 192.168.1.2", read("dns.USB Gateway"));
        NetworkSetup.setAirportNetwork("Cafe Wifi");
        assertEquals("Cafe Wifi", new Airport().getCurrentInfo().SSID);
        // Joining a network with setAirportNetwork also leaves the AirPort power on.
        assertTrue(NetworkSetup.isAirportPowerOn());

        NetworkSetup.DisableNetworkService("AirPort");
        // A disabled service is marked in the services file by a '*' before its name.
        assertTrue(read("services").contains("*AirPort"));
        NetworkSetup.EnableNetworkService("AirPort");
        assertFalse(read("services").contains("*AirPort"));
        assertEquals("en0", NetworkSetup.GetEthernetDeviceName("Ethernet"));
    }

    @Test
    public void consoleScripterRunsCommandsWithAndWithoutSudo() throws Exception {
        File pkg = new File(state, "Update.pkg");
        write("Update.pkg", "package");
        ConsoleScripter installer = new ConsoleScripter("installer");
        assertTrue(installer.sudoFireAndWaitReturn("-pkg " + pkg + " -target /", "secret").contains("The install was successful."));
        // A package that does not exist gives an empty string, not an exception.
        assertEquals("", installer.sudoFireAndWaitReturn("-pkg " + pkg + ".missing -target /", "secret"));
        // fireAndWaitReturn returns the raw output, trailing newline included.
        assertEquals("Series7-1481\n", new ConsoleScripter("echo").fireAndWaitReturn("Series7-1481"));
        new ConsoleScripter("open").fireAndForget("/Applications/AcmeDialler.app");
        assertEquals("/Applications/AcmeDialler.app", read("opened"));
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(state, name).toPath(), text);
    }

    /**
     * The text is trimmed, so a tool's trailing newline does not affect comparisons.
     */
    private String read(String name) throws Exception {
        return Files.readString(new File(state, name).toPath()).trim();
    }

    /**
     * Polls every 100 ms for up to 100 tries, about ten seconds, and returns without failing. The
     * following assertion reports any event that is still missing.
     */
    private static void waitFor(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(100);
        }
    }
}
