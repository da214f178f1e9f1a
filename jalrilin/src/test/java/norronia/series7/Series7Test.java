/*
 * Tests the Series 7 support in two ways. The first test parses a status XML document into
 * Series7Data sections and checks how the values are read. The second test drives a Series7Telnet
 * session against a Series7Gateway. That session reads each SMS folder, deletes one message and
 * brings the data link down and up. The test shares the gateway's key/value state through set and
 * get to prepare and check each step. The gateway must be started before the session connects, and
 * it is stopped in the finally block.
 */
package norronia.series7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import norronia.sms.SmsMessage;

import org.junit.Test;

import stubs.Series7Gateway;

public class Series7Test {

    @Test
    public void parsesTheStatusXml() throws Exception {
        String xml = "<Series7><Device><SoftwareVersion> 7.2 </SoftwareVersion><Bootloader/></Device>"
                + "<ThreeG><Network>Telstra</Network><Link>Connected</Link><SignalStrength>3</SignalStrength>"
                + "<SimInfo>SIM inserted</SimInfo><IMEI>352099001761481</IMEI></ThreeG>"
                + "<LAN><LANIP>192.168.1.1</LANIP></LAN><Wifi><SSID>S7</SSID><Authentication>WPA2-PSK</Authentication></Wifi></Series7>";
        Series7Data data = new Series7Data(new ByteArrayInputStream(xml.getBytes()));
        // The element text is " 7.2 " with spaces, so the parser trims values.
        assertEquals("7.2", data.Device.softwareVersion);
        // An empty element such as <Bootloader/> reads as an empty string, not null.
        assertEquals("", data.Device.bootloader);
        assertEquals(3, data.ThreeG.signalStrength);
        assertEquals("Connected", data.ThreeG.link);
        assertEquals("352099001761481", data.ThreeG.imei);
        assertEquals("192.168.1.1", data.Lan.lanIP);
        assertEquals("WPA2-PSK", data.Wifi.authentication);

        // An empty SignalStrength cannot be read as a number. The assertions expect that to leave
        // ThreeG null, and Wifi, which comes later in the document, null as well.
        Series7Data broken = new Series7Data(new ByteArrayInputStream(
                "<Series7><Device/><ThreeG><SignalStrength/></ThreeG><LAN/><Wifi/></Series7>".getBytes()));
        assertNull(broken.ThreeG);
        assertNull(broken.Wifi);
    }

    @Test
    public void readsAndDeletesMessagesAndDrivesTheLink() throws Exception {
        Series7Gateway gateway = new Series7Gateway("../../stubs/gateway-state.txt");
        // The SIM and APN values are set before start, so the gateway serves them from its first
        // answer.
        gateway.set("SimInfo", "SIM inserted");
        gateway.set("APN2", "telstra.internet");
        gateway.start();
        try {
            Series7Telnet telnet = new Series7Telnet();
            assertTrue(telnet.connect());
            assertTrue(telnet.login());
            assertEquals(List.of(), bodies(telnet.getOutgoingUnsentSms()));
            assertEquals(List.of("See you at 6"), bodies(telnet.getOutgoingSentSms()));
            assertEquals(List.of("Your data pack is now active.", "Hi there"), bodies(telnet.getIncomingReadSms()));
            ArrayList<SmsMessage> unread = telnet.getIncomingUnreadSms();
            // These bodies hold å and €, which checks that the GSM default and extension tables
            // are applied when messages are read from the gateway.
            assertEquals(List.of("Hej d\u00e5! \u20ac5 kvar", "Welcome! Reply HELP for help."), bodies(unread));
            assertTrue(unread.get(0).getUnread());
            assertEquals("Telstra", unread.get(1).getOriginator());

            // After memory index 2 is deleted, "Hi there" is missing from getAllSms below.
            telnet.sierraDeleteSMS(2);
            ArrayList<SmsMessage> all = telnet.getAllSms();
            assertEquals(List.of("Your data pack is now active.", "Hej d\u00e5! \u20ac5 kvar",
                    "Welcome! Reply HELP for help.", "See you at 6"), bodies(all));
            // An incoming originator keeps its leading '+', while the outgoing recipient below
            // comes back without it.
            assertEquals("+31641600986", all.get(1).getOriginator());
            assertEquals("31641600986", all.get(3).getRecipients().get(0));

            telnet.setAPN();
            // The gateway changes Link on its own after the command, so each check waits half a
            // second first.
            Thread.sleep(500);
            assertEquals("Disconnected", gateway.get("Link"));
            telnet.sierraDisconnect();
            // The gateway's Profile is set before sierraConnect, and the next check expects the
            // link to reach Connected.
            gateway.set("Profile", "2");
            telnet.sierraConnect();
            Thread.sleep(500);
            assertEquals("Connected", gateway.get("Link"));
            telnet.sierraDisconnect();
            Thread.sleep(500);
            assertEquals("Disconnected", gateway.get("Link"));

            // Once a password is set, a new session still connects but login fails, because the
            // session never supplies a password.
            gateway.set("TelnetPassword", "secret");
            Series7Telnet refused = new Series7Telnet();
            assertTrue(refused.connect());
            assertFalse(refused.login());
        } finally {
            gateway.stop();
        }
    }

    /**
     * Maps messages to their bodies in list order, so a whole folder can be compared with one
     * List.of.
     */
    private static List<String> bodies(List<SmsMessage> messages) {
        List<String> list = new ArrayList<String>();
        for (SmsMessage sms : messages) {
            list.add(sms.getMsgBody());
        }
        return list;
    }
}
