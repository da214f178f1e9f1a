package norronia.sms;

/**
 * The GSM 03.38 default alphabet and its extension table, used by SmsMessage to turn 7-bit septet
 * values into text and text into packed 7-bit user data.
 */
public class GSMAlphabet {

    private static final char ESCAPE = 0x1B;

    /** Default alphabet, indexed by septet value; the escape at 0x1B opens the extension table. */
    private static final String DEFAULT_TABLE =
	"@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
	+ "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u001B\u00C6\u00E6\u00DF\u00C9"
	+ " !\"#\u00A4%&'()*+,-./0123456789:;<=>?"
	+ "\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
	+ "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";

    /** Extension table: the septet that follows the escape, and the character it stands for. */
    private static final String EXTENSION_CODES = "\n\u0014\u0028\u0029\u002F\u003C\u003D\u003E\u0040\u0065";
    private static final String EXTENSION_CHARS = "\f^{}\\[~]|\u20AC";

    /**
     * Turns septet values (one per byte) into text. An escape followed by a septet that the
     * extension table lacks reads as that septet's default character.
     */
    public static String bytesToString(byte[] septets) {
	StringBuilder sb = new StringBuilder(septets.length);
	for (int i = 0; i < septets.length; i++) {
	    int c = septets[i] & 0x7F;
	    if (c == ESCAPE && i + 1 < septets.length) {
		int next = septets[++i] & 0x7F;
		int x = EXTENSION_CODES.indexOf((char) next);
		sb.append(x >= 0 ? EXTENSION_CHARS.charAt(x) : DEFAULT_TABLE.charAt(next));
	    } else {
		sb.append(DEFAULT_TABLE.charAt(c));
	    }
	}
	return sb.toString();
    }

    /**
     * Turns text into GSM septets and packs them 7-bit, least significant bit first, as hex. A
     * character that neither table holds is sent as '?'.
     */
    public static String textToPDU(String text) {
	StringBuilder septets = new StringBuilder(text.length());
	for (char c : text.toCharArray()) {
	    int x = EXTENSION_CHARS.indexOf(c);
	    if (x >= 0) {
		septets.append(ESCAPE).append(EXTENSION_CODES.charAt(x));
	    } else {
		int d = (c == ESCAPE) ? -1 : DEFAULT_TABLE.indexOf(c);
		septets.append((char) (d >= 0 ? d : '?'));
	    }
	}

	StringBuilder hex = new StringBuilder();
	int bits = 0, bitCount = 0;
	for (int i = 0; i < septets.length(); i++) {
	    bits |= septets.charAt(i) << bitCount;
	    bitCount += 7;
	    while (bitCount >= 8) {
		hex.append(String.format("%02X", bits & 0xFF));
		bits >>= 8;
		bitCount -= 8;
	    }
	}
	if (bitCount > 0) {
	    hex.append(String.format("%02X", bits & 0xFF));
	}
	return hex.toString();
    }
}
