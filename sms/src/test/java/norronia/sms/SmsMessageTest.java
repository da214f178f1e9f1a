/*
 * Checks SmsMessage in both directions. The tests build incoming PDUs by hand from a fixed head, a
 * coding byte, a timestamp and user data, and decode them. They also encode outgoing messages to
 * PDUs and decode them again. Long messages are split into concatenated parts and rejoined with
 * concatMessages. GSMAlphabet packs the 7-bit text used throughout, and the last test covers the
 * HTML and date summary views.
 */
package norronia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;

public class SmsMessageTest {

    // SMSC 00, SMS-DELIVER from +31641600986, PID 00, then DCS, timestamp 2012-01-11 15:16:08
    private static final String FROM = "00040B911346610089F600";
    /**
     * Semi-octets are swapped in pairs: 21 10 11 15 16 18 00 reads as 12 01 11 15 16 08, with 00
     * as the zone.
     */
    private static final String STAMP = "21101151618000";

    @Test
    public void decodesIncomingPdus() {
        // The pieces are: head, DCS 00 (7-bit), timestamp, then UDL 05. For 7-bit text the UDL
        // counts septets, here the five letters of Hello.
        SmsMessage sms = SmsMessage.createIncomingSmsFromPDU(3, FROM + "00" + STAMP + "05" + GSMAlphabet.textToPDU("Hello"));
        assertEquals("Hello", sms.getMsgBody());
        assertEquals("+31641600986", sms.getOriginator());
        assertEquals(3, sms.getMemoryIndex());
        assertEquals(DataEncoding.ENC_7BIT, sms.getEncoding());
        assertFalse(sms.getIsFlashSMS());
        Calendar date = sms.getDate();
        assertEquals(2012, date.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, date.get(Calendar.MONTH));
        assertEquals(11, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(15, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(16, date.get(Calendar.MINUTE));

        // DCS 08 is UCS2, so UDL 0A counts ten bytes, that is five two-byte characters.
        assertEquals("Test!", SmsMessage.createIncomingSmsFromPDU(1, FROM + "08" + STAMP + "0A00540065007300740021").getMsgBody());
        // DCS 04 is 8-bit data, where the UDL counts bytes, here five.
        SmsMessage eightBit = SmsMessage.createIncomingSmsFromPDU(1, FROM + "04" + STAMP + "054142434445");
        assertEquals("ABCDE", eightBit.getMsgBody());
        assertEquals(DataEncoding.ENC_8BIT, eightBit.getEncoding());

        // DCS 10 sets the message-class bits with class 0, which is what marks a flash SMS.
        assertTrue(SmsMessage.createIncomingSmsFromPDU(1, FROM + "10" + STAMP + "02" + GSMAlphabet.textToPDU("Hi")).getIsFlashSMS());

        // alphanumeric sender "Telstra": type D0, 13 semi-octets
        String alpha = "00040DD0" + GSMAlphabet.textToPDU("Telstra") + "0000" + STAMP + "02" + GSMAlphabet.textToPDU("Hi");
        // Seven characters at 7 bits each make 49 bits. textToPDU rounds that up to 7 bytes, and
        // the length field counts the 13 semi-octets that carry those bits. The "0000" that
        // follows is the PID and DCS.
        assertEquals("Telstra", SmsMessage.createIncomingSmsFromPDU(1, alpha).getOriginator());
    }

    @Test
    public void decodesOnePartOfAConcatenatedMessage() {
        SmsMessage long1 = new SmsMessage();
        long1.addRecipient("+31641600986");
        // 200 characters make two parts. Each part carries 153 septets, because the 6-byte header
        // plus one fill bit uses 7 of the 160.
        long1.setMsgBody(repeat("abcdefghij", 20));
        String part2 = long1.getPDUs().get(1);
        // the outgoing part's UDL, header and text, behind an SMS-DELIVER head with the UDH bit set
        String userData = part2.substring(part2.length() - 2 * (6 + (47 * 7 + 1 + 7) / 8) - 2);
        SmsMessage sms = SmsMessage.createIncomingSmsFromPDU(1, "00440B911346610089F60000" + STAMP + userData);
        assertEquals(2, sms.getConcatTotal());
        assertEquals(2, sms.getConcatIndex());
        // In userData, after the UDL (2 digits), header length 05, IEI 00 and IE length 03, the
        // reference is at hex digits 8 to 10.
        assertEquals(userData.substring(8, 10), sms.getConcatRef());
        assertEquals(repeat("abcdefghij", 20).substring(153), sms.getMsgBody());
    }

    @Test
    public void decodesOutgoingPdusInEachCoding() {
        // é is in the GSM default table, so every coding, 7-bit included, must give the body back
        // unchanged.
        for (DataEncoding encoding : DataEncoding.values()) {
            SmsMessage sms = new SmsMessage();
            sms.addRecipient("+31641600986");
            sms.setEncoding(encoding);
            sms.setMsgBody("Caf\u00e9 at 8?");
            SmsMessage back = SmsMessage.createOutgoingSmsFromPDU(5, sms.getPDU());
            assertEquals(encoding.toString(), "Caf\u00e9 at 8?", back.getMsgBody());
            assertEquals(encoding, back.getEncoding());
            // The decoded recipient has lost the '+' that was added.
            assertEquals("31641600986", back.getRecipients().get(0));
        }
    }

    @Test
    public void buildsPdus() {
        SmsMessage sms = new SmsMessage();
        sms.addRecipient("+31641600986");
        sms.setMsgBody("Hello");
        // The PDU reads: 00 SMSC, 11 SMS-SUBMIT with relative validity, 00 reference, 0B 11
        // digits, 91 international, the swapped number with F padding, PID 00, DCS 00, validity
        // FF, UDL 05, then Hello packed.
        assertEquals("0011000B911346610089F60000FF05C8329BFD06", sms.getPDU());

        SmsMessage flash = new SmsMessage(null, DataEncoding.ENC_7BIT, null, -1, sms.getRecipients(), "Hello", null, false, true, 48);
        // Compared with the plain PDU, the flash flag turns DCS into 10, and the final argument 48
        // turns the validity octet from FF into A8.
        assertEquals("0011000B911346610089F60010A805C8329BFD06", flash.getPDU());

        String body = repeat("The quick brown fox jumps over the lazy dog. ", 5).substring(0, 200);
        sms.setMsgBody(body);
        ArrayList<String> pdus = sms.getPDUs();
        assertEquals(2, pdus.size());
        ArrayList<SmsMessage> parts = new ArrayList<SmsMessage>();
        for (String pdu : pdus) {
            // The first octet is 51 rather than 11 because the header-present bit 0x40 is set.
            assertTrue(pdu.startsWith("0051"));
            SmsMessage part = SmsMessage.createOutgoingSmsFromPDU(1, pdu);
            part.setDate(null);
            // Parts are inserted in reverse and their dates cleared, so concatMessages must order
            // them by concat index, not by list position or time.
            parts.add(0, part);
        }
        // Part 1's UDL is A0: 153 text septets plus 7 for the header make 160. It is followed by
        // the header 05 00 03, the reference, total 02 and index 01.
        assertTrue(pdus.get(0).contains("A0050003" + parts.get(1).getConcatRef() + "0201"));
        ArrayList<SmsMessage> joined = SmsMessage.concatMessages(parts);
        assertEquals(1, joined.size());
        assertEquals(body, joined.get(0).getMsgBody());

        // two messages whose parts came in turn, each part with its own time
        String other = repeat("Pack your bags, we leave at dawn. ", 6).substring(0, 190);
        ArrayList<SmsMessage> both = new ArrayList<SmsMessage>();
        for (int i = 0; i < 4; i++) {
            // Even i takes a part of body and odd i a part of other, with i/2 choosing part 1 or
            // 2. The parts therefore arrive interleaved, and the forced references 0A and 0B must
            // keep the two messages apart despite their differing times.
            sms.setMsgBody(i % 2 == 0 ? body : other);
            SmsMessage part = SmsMessage.createOutgoingSmsFromPDU(1, sms.getPDUs().get(i / 2));
            part.setConcatRef(i % 2 == 0 ? "0A" : "0B");
            Calendar date = Calendar.getInstance();
            date.set(2012, Calendar.JANUARY, 11, 15, 16 + i);
            part.setDate(date);
            both.add(part);
        }
        joined = SmsMessage.concatMessages(both);
        assertEquals(2, joined.size());
        assertEquals(body, joined.get(0).getMsgBody());
        assertEquals(other, joined.get(1).getMsgBody());
    }

    @Test
    public void gsmAlphabetCarriesExtensionAndNationalCharacters() {
        String text = "\u20ac[]{}\\^~| \u00e9\u00f1\u00c4\u00df";
        String pdu = GSMAlphabet.textToPDU(text);
        // The nine extension characters take two septets each (18). With the space and four
        // national letters that makes 23 septets, or 161 bits, which packs into 21 bytes.
        assertEquals(21, pdu.length() / 2); // 23 septets
        byte[] septets = {0x1B, 0x65, 0x1B, 0x3C, 0x05, 0x7D, 0x5B, 0x1E};
        // Each escape pair, 1B 65 and 1B 3C, gives one character (€ and [), and the next four
        // septets give one each.
        assertEquals("\u20ac[\u00e9\u00f1\u00c4\u00df", GSMAlphabet.bytesToString(septets));

        SmsMessage sms = new SmsMessage();
        sms.addRecipient("123");
        sms.setMsgBody(text);
        assertEquals(text, SmsMessage.createOutgoingSmsFromPDU(1, sms.getPDU()).getMsgBody());
    }

    @Test
    public void showsAMessageAsHtmlAndADateSummary() {
        // DCS 04 carries the raw bytes "<b> &", which toHTML must escape.
        SmsMessage in = SmsMessage.createIncomingSmsFromPDU(1, FROM + "04" + STAMP + "053C623E2026");
        String html = in.toHTML();
        assertTrue(html, html.contains("<strong>From:</strong> +31641600986"));
        // The HTML date uses day/month/two-digit year.
        assertTrue(html, html.contains("<strong>Date:</strong> 11/01/12"));
        assertTrue(html, html.contains("<p>&lt;b&gt; &amp;</p>"));

        SmsMessage out = new SmsMessage();
        out.addRecipient("+123");
        out.addRecipient("+456");
        out.setMsgBody("x");
        // Several recipients are joined with ", ".
        assertTrue(out.toHTML().contains("<strong>To:</strong> +123, +456<br>"));

        Calendar date = Calendar.getInstance();
        // A clone is passed so that changing date below cannot alter the message's date, however
        // setDate stores it.
        out.setDate((Calendar) date.clone());
        assertEquals("Today", out.getDateSummary());
        date.set(2012, Calendar.JANUARY, 11);
        out.setDate(date);
        assertEquals("11/01/12", out.getDateSummary());
        Calendar now = Calendar.getInstance();
        // On the 1st of the month, yesterday falls in the previous month, so this check only runs
        // from the 2nd on.
        if (now.get(Calendar.DAY_OF_MONTH) > 1) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            out.setDate(yesterday);
            assertEquals("Yesterday", out.getDateSummary());
        }
        Calendar sameWeek = Calendar.getInstance();
        sameWeek.set(Calendar.DAY_OF_WEEK, sameWeek.getFirstDayOfWeek());
        // The difference is at least 2 only when the week's first day is in this month and is
        // neither today nor yesterday, so "This Week" is not shadowed by the two earlier answers.
        if (now.get(Calendar.DAY_OF_MONTH) - sameWeek.get(Calendar.DAY_OF_MONTH) >= 2) {
            out.setDate(sameWeek);
            assertEquals("This Week", out.getDateSummary());
        }
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
