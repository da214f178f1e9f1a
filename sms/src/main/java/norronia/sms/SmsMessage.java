package norronia.sms;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents a single SMS message. 
 * This class also performs all the message encoding and decoding 
 * to and from its PDU form. 
 *
 */
public class SmsMessage implements Comparable {
    private DataEncoding encoding = null;
    private String type = null;
    private String originator = null;
    private int memoryIndex = -1;
    private ArrayList<String> recipients = null;
    private String msgBody = null;

    private Calendar date = null;
    private boolean isUnread = false;
    private boolean isFlashSMS = false;
    private int validityPeriod = -1;

    private String concatRef = null;
    private int concatTotal = 0;
    private int concatIndex = 0;

    public boolean getIsFlashSMS() {
	return this.isFlashSMS;
    }

    public void setIsFlashSMS(boolean isFlash) {
	this.isFlashSMS = isFlash;
    }

    public int getConcatIndex() {
	return this.concatIndex;
    }

    public int getConcatTotal() {
	return this.concatTotal;
    }

    public String getConcatRef() {
	return this.concatRef;
    }
        
    public void setConcatIndex( int cIndex ) {
	this.concatIndex = cIndex;
    }

    public void setConcatTotal( int cTotal ) {
	this.concatTotal = cTotal;
    }

    public void setConcatRef( String cRef ) {
	this.concatRef = cRef;
    }

    /**
     * Sets the defaults both constructors share: empty body, 7-bit coding, current time, no memory
     * index and no validity period.
     */
    private void constructorInit() {
	this.recipients = new ArrayList<String>();
	this.msgBody = "";
	this.encoding = DataEncoding.ENC_7BIT;
	this.memoryIndex = -1;
	this.date = Calendar.getInstance();
	this.isUnread = false;
	this.isFlashSMS = false;
	this.validityPeriod = -1;
    }

    /**
     * Constructor.
     */
    public SmsMessage() {
	this.constructorInit();
    }

    /**
     * Constructor.
     * @param type The type of the message, for instance "+CMGL"
     * @param encoding The encoding of the message
     * @param originator The originator of the message (only for incoming messages)
     * @param memoryIndex The index in memory of the message
     * @param recipients An array of recipients (only for outgoing messages)
     * @param msgBody The (decoded) body of the message
     * @param date The date and time of the message
     * @param isUnread Is the message unread?
     * @param isFlashSMS Is the message a flash SMS (always popup and disappear)
     * @param validityPeriod The message validity period in hours
     */
    public SmsMessage(String type, DataEncoding encoding, String originator, int memoryIndex, ArrayList<String> recipients, String msgBody, Calendar date, boolean isUnread, boolean isFlashSMS, int validityPeriod) {
	// Runs the defaults first, then overwrites every field. Passing null for recipients makes
	// addRecipient throw later.
	this.constructorInit();
	this.type = type;
	this.encoding = encoding;
	this.originator = originator;
	this.memoryIndex = memoryIndex;
	this.recipients = recipients;
	this.msgBody = msgBody;
	this.date = date;
	this.isUnread = isUnread;
	this.isFlashSMS = isFlashSMS;
	this.validityPeriod = validityPeriod;
    }


    /**
     * Returns an incoming SMS message instantiated from the given PDU/hex string 
     * @param msgIndex The index of the message in memory
     * @param pdu The full PDU (in hex format) of the incomming SMS message
     * @return A new SMS message instance
     */
    public static SmsMessage createIncomingSmsFromPDU(int msgIndex, String pdu) {
	try {
	    String myMsgBody = "";
	    DataEncoding myDataEncoding = DataEncoding.ENC_7BIT;
	    String myConcatRef = null;
	    int myConcatTotal = 0;
	    int myConcatIndex = 0;
	    boolean userDataHeader = false;
	    boolean myFlashSMS = false;
	    int skipBytes = 0;
    
	    int i = 0, j = 0, k = 0;
	    String binary = "";
	    int index = 0;                                
	    String myOriginator = "";      
    
	    // SMSC info length
	    i = Integer.parseInt(pdu.substring(index, index + 2), 16);
			
	    // skip service center information
	    index += (i + 1) * 2;

	    // sms-deliver
	    int sms_deliver = Integer.parseInt(pdu.substring(index, index + 2), 16);
	    binary = Integer.toBinaryString(sms_deliver);
	    // The first octet is tested for the 0x40 bit, which marks a user data header.
	    // toBinaryString drops leading zeros, so a 7-digit string holds that bit first and an
	    // 8-digit string holds it second. Shorter strings mean the bit is clear.
	    if (binary.length() == 7) {
		if (binary.startsWith("1")) {
		    userDataHeader = true;
		}
	    } else if (binary.length() == 8) {
		if (binary.charAt(1) == '1') {
		    userDataHeader = true;
		}
	    }

	    index += 2;

	    // get the message originator address length
	    i = Integer.parseInt(pdu.substring(index, index + 2), 16);

	    // toa (type of address)
	    j = index + 4;
	    // from the 3rd octet, decode the senders number                                        
	    for (k = 0; k < i; k = k + 2) {
		myOriginator = myOriginator + pdu.charAt(j + k + 1) + pdu.charAt(j + k);
	    }
      
	    myOriginator = "+" + myOriginator;

	    // eliminate the last "F" (if needed)
	    if (myOriginator.charAt(myOriginator.length() - 1) == 'F') {
		myOriginator = myOriginator.substring(0, myOriginator.length() - 1);
	    }               


	    // Reads the type-of-address octet just before the digits. With bits 0x40 and 0x10 set and
	    // 0x20 clear, the address is treated as packed 7-bit text rather than digits, and it
	    // replaces the number decoded above.
	    int addr = Integer.parseInt(pdu.substring(j - 2, j), 16);
	    if ((addr & 0x40) != 0) {
		if ((addr & 0x20) == 0) {
		    switch (addr & 0x30) {
		    case 0x10:
			String tempString = pduToText(pdu.substring(j, j + k));
			byte[] bytes = new byte[tempString.length()];
			for (i = 0; i < tempString.length(); i++) {
			    bytes[i] = (byte) tempString.charAt(i);
			}
			myOriginator = GSMAlphabet.bytesToString(bytes);
			break;
		    default:
			break;
		    }
		}
	    }

	    // data coding scheme
	    int dataEncoding = 0;
	    // Skips the one octet after the address and reads the next one. The switch below uses that
	    // octet as the coding scheme.
	    index = j + k + 2;
	    
	    String tempString = "";
	    try {
		tempString = "" + pdu.charAt(index) + pdu.charAt(index + 1);
		dataEncoding = Integer.parseInt(tempString, 16);
	    } catch (Exception e) {
	    }
			
	    // Parses the same octet again, padded to 8 binary digits. Character 3 is bit 0x10 and
	    // characters 6 and 7 are the low two bits. For example, 0x10 ("00010000") counts as flash,
	    // which matches what getPDU writes for a flash 7-bit message.
	    int dataEncodingOctet = Integer.parseInt(pdu.substring(index, index + 2), 16);
	    String dataEncodingBits = Integer.toBinaryString(dataEncodingOctet);
	    while(dataEncodingBits.length() < 8) {
		dataEncodingBits = "0" + dataEncodingBits;
	    }

	    // message class 0 means flash SMS
	    if (dataEncodingBits.charAt(3) == '1' && dataEncodingBits.charAt(6) == '0' && dataEncodingBits.charAt(7) == '0') {
		myFlashSMS = true;
	    }
			
	    // date and time
	    index += 2;
	    // Each timestamp field is two swapped decimal digits, so "21" means 12. The year is
	    // assumed to fall in the 2000s.
	    int year = Integer.parseInt("" + pdu.charAt(index + 1) + pdu.charAt(index));
	    index += 2;
	    int month = Integer.parseInt("" + pdu.charAt(index + 1) + pdu.charAt(index));
	    index += 2;
	    int day = Integer.parseInt("" + pdu.charAt(index + 1) + pdu.charAt(index));
	    index += 2;
	    int hour = Integer.parseInt("" + pdu.charAt(index + 1) + pdu.charAt(index));
	    index += 2;
	    int min = Integer.parseInt("" + pdu.charAt(index + 1) + pdu.charAt(index));
	    index += 2;
	    int sec = Integer.parseInt("" + pdu.charAt(index + 1) + pdu.charAt(index));
	    // Moves past seconds and the following time zone octet. The later step by 2 then passes
	    // the user data length octet.
	    index += 4;

	    Calendar myCal = Calendar.getInstance();
	    myCal.set(Calendar.YEAR, year + 2000);
	    myCal.set(Calendar.MONTH, month - 1);
	    myCal.set(Calendar.DAY_OF_MONTH, day);
	    myCal.set(Calendar.HOUR_OF_DAY, hour);
	    myCal.set(Calendar.MINUTE, min);
	    myCal.set(Calendar.SECOND, sec);

	    index += 2;
			
	    switch (dataEncoding & 0x0C) {
	    case 0x08:              // 16 bit uncompressed (UCS-2), see 3.38
		// decode UCS2 message
		myDataEncoding = DataEncoding.ENC_UNICODE;
		myMsgBody = "";

		for (; index < pdu.length(); index += 4) {
		    i = Integer.parseInt("" + pdu.charAt(index) + pdu.charAt(index + 1), 16);
		    j = Integer.parseInt("" + pdu.charAt(index + 2) + pdu.charAt(index + 3), 16);
		    // Each character is two octets, high then low. For example, "00E9" gives 0xE9.
		    myMsgBody = myMsgBody + (char) (i * 256 + j);
		}

		break;
	    case 0x04:
		// 8 bit uncompressed (8 bit ASCII printable number), see 3.38
		myDataEncoding = DataEncoding.ENC_8BIT;
		myMsgBody = "";

		for (; index < pdu.length(); index += 2) {
		    char a = ' ', b = ' ';
		    try {
			a = pdu.charAt(index);
			b = pdu.charAt(index + 1);
		    } catch (Exception e) {
		    }
		    i = Integer.parseInt("" + a + b, 16);
		    myMsgBody = myMsgBody + (char) i;
		}
					
		break;
	    case 0x00:
		// 7bit
		myDataEncoding = DataEncoding.ENC_7BIT;

		if (userDataHeader) {
		    // The header length is given in octets and doubled to get hex characters. Within the
		    // header, characters 4-5 are the reference, 6-7 the part total, and the rest the part
		    // number. This layout holds only for the 8-bit reference element that getPDU writes.
		    int udhl = Integer.parseInt(pdu.substring(index, index + 2), 16) * 2;
		    index += 2;
		    String udh = pdu.substring(index, index + udhl);
		    index += udhl;

		    myConcatRef = udh.substring(4, 6);
		    myConcatTotal = Integer.parseInt(udh.substring(6, 8), 16);
		    myConcatIndex = Integer.parseInt(udh.substring(8), 16);
		}

		String tmp = pduToText(pdu.substring(index), userDataHeader);
		byte[] bytes = new byte[tmp.length()];
		for (i = 0; i < tmp.length(); i++) {
		    bytes[i] = (byte) tmp.charAt(i);
		}
		myMsgBody = GSMAlphabet.bytesToString(bytes);

		break;
	    // Any other coding scheme value leaves the body empty.
	    default:
		// 7bit
		myDataEncoding = DataEncoding.ENC_7BIT;
			    	
		break;
	    }

	    SmsMessage sms = new SmsMessage();
	    sms.setDate(myCal);
	    sms.setEncoding(myDataEncoding);
	    sms.setMemoryIndex(msgIndex);
	    sms.setMsgBody(myMsgBody);
	    sms.setOriginator(myOriginator);
	    sms.setConcatIndex(myConcatIndex);
	    sms.setConcatRef(myConcatRef);
	    sms.setConcatTotal(myConcatTotal);
	    sms.setIsFlashSMS(myFlashSMS);

	    return sms;
	} catch(Exception e) {
	    return null;
	}
    }

    /**
     * This is the old PDU decoder, now replaced by createIncomingSmsFromPDU().
     * @param pdu The full PDU (in hex format) of the incomming SMS message
     */
    @Deprecated
    public void populateIncommingPDUMessage(String pdu) {
	// Writes the parsed originator, date and body into this instance, and concatenation fields
	// when a header is present. Bad hex digits parse as 0, but too-short input still throws.
	String pduUserData = "";
	String myMsgBody = "";
	boolean userDataHeader = false;
	int skipBytes = 0;

	
	int i = 0, j = 0, k = 0;
	String binary = "";
	int index = 0;                                
	String originator = "";      
    
	// SMSC info length
	i = safeIntParse(pdu.substring(index, index + 2), 16);
			
	// skip service center information
	index += (i + 1) * 2;

	// sms-deliver
	int sms_deliver = safeIntParse(pdu.substring(index, index + 2), 16);
	binary = Integer.toBinaryString(sms_deliver);
	if (binary.length() == 7) {
	    if (binary.startsWith("1")) {
		userDataHeader = true;
	    }
	} else if (binary.length() == 8) {
	    if (binary.charAt(1) == '1') {
		userDataHeader = true;
	    }
	}

	index += 2;

	// get the message originator address length
	i = safeIntParse(pdu.substring(index, index + 2), 16);

	// toa (type of address)
	j = index + 4;
	// from the 3rd octet, decode the senders number                                        
	for (k = 0; k < i; k = k + 2) {
	    originator = originator + pdu.charAt(j + k + 1) + pdu.charAt(j + k);
	}
      
	originator = "+" + originator;

	// eliminate the last "F" (if needed)
	if (originator.charAt(originator.length() - 1) == 'F') {
	    originator = originator.substring(0, originator.length() - 1);
	}               


	int addr = safeIntParse(pdu.substring(j - 2, j), 16);
	if ((addr & 0x40) != 0) {
	    if ((addr & 0x20) == 0) {
		switch (addr & 0x30) {
		case 0x10:
		    String str1 = pduToText(pdu.substring(j, j + k));
		    byte[] bytes = new byte[str1.length()];
		    for (i = 0; i < str1.length(); i++) {
			bytes[i] = (byte) str1.charAt(i);
		    }
		    originator = GSMAlphabet.bytesToString(bytes);
		    break;
		default:
		    break;
		}
	    }
	}

	// data coding scheme
	int dataEncoding = 0;
	index = j + k + 2;
	
	String str1 = "";
	try {
	    str1 = "" + pdu.charAt(index) + pdu.charAt(index + 1);
	    dataEncoding = safeIntParse(str1, 16);
	} catch (Exception e) {
	}
			
	// date and time
	index += 2;
	int year = safeIntParse("" + pdu.charAt(index + 1) + pdu.charAt(index));
	index += 2;
	int month = safeIntParse("" + pdu.charAt(index + 1) + pdu.charAt(index));
	index += 2;
	int day = safeIntParse("" + pdu.charAt(index + 1) + pdu.charAt(index));
	index += 2;
	int hour = safeIntParse("" + pdu.charAt(index + 1) + pdu.charAt(index));
	index += 2;
	int min = safeIntParse("" + pdu.charAt(index + 1) + pdu.charAt(index));
	index += 2;
	int sec = safeIntParse("" + pdu.charAt(index + 1) + pdu.charAt(index));
	index += 4;

	Calendar cal = Calendar.getInstance();
	cal.set(Calendar.YEAR, year + 2000);
	cal.set(Calendar.MONTH, month - 1);
	cal.set(Calendar.DAY_OF_MONTH, day);
	cal.set(Calendar.HOUR_OF_DAY, hour);
	cal.set(Calendar.MINUTE, min);
	cal.set(Calendar.SECOND, sec);

	index += 2;
			
	switch (dataEncoding & 0x0C) {
	case 0x08:              // 16 bit uncompressed (UCS-2), see 3.38
	    // decode UCS2 message
	    setEncoding(DataEncoding.ENC_UNICODE);
	    pduUserData = pdu.substring(index);
	    str1 = "";

	    for (; index < pdu.length(); index += 4) {
		i = safeIntParse("" + pdu.charAt(index) + pdu.charAt(index + 1), 16);
		j = safeIntParse("" + pdu.charAt(index + 2) + pdu.charAt(index + 3), 16);
		str1 = str1 + (char) (i * 256 + j);
	    }

	    break;
	case 0x04:
	    // 8 bit uncompressed (8 bit ASCII printable number), see 3.38
	    setEncoding(DataEncoding.ENC_8BIT);
	    pduUserData = pdu.substring(index);
	    str1 = "";

	    for (; index < pdu.length(); index += 2) {
		char a = ' ', b = ' ';
		try {
		    a = pdu.charAt(index);
		    b = pdu.charAt(index + 1);
		} catch (Exception e) {
		}
		i = safeIntParse("" + a + b, 16);
		str1 = str1 + (char) i;
	    }
					
	    break;
	case 0x00:
	    // 7bit
	    setEncoding(DataEncoding.ENC_7BIT);

	    if (userDataHeader) {
		int udhl = safeIntParse(pdu.substring(index, index + 2), 16) * 2;
		index += 2;
		String udh = pdu.substring(index, index + udhl);
		index += udhl;

		concatRef = udh.substring(4, 6);
		concatTotal = safeIntParse(udh.substring(6, 8), 16);
		concatIndex = safeIntParse(udh.substring(8), 16);
	    }

	    String tmp = pduToText(pdu.substring(index), userDataHeader);
	    byte[] bytes = new byte[tmp.length()];
	    for (i = 0; i < tmp.length(); i++) {
		bytes[i] = (byte) tmp.charAt(i);
	    }
	    myMsgBody = GSMAlphabet.bytesToString(bytes);


	    str1 = myMsgBody;
			    	
	    break;
	default:
	    break;
	}

	this.originator = originator;
	this.date = cal;
	this.msgBody = str1;
    }


    /**
     * Returns an outgoing SMS message instantiated from the given PDU/hex string 
     * @param msgIndex The index of the message in memory
     * @param pdu The full PDU (in hex format) of the outgoing SMS message
     * @return A new SMS message instance
     */
    public static SmsMessage createOutgoingSmsFromPDU(int msgIndex, String pdu) {
	try {
	    int index = 0;
	    int recipientMSISDNLength = 0;
	    String addressType = "";
	    String tmp = "";
	    String msisdn = "";
	    int dataEncoding = 0;
	    boolean userDataHeader = false;
	    String myMsgBody = "";

	    DataEncoding myDataEncoding = DataEncoding.ENC_7BIT;
	    String myConcatRef = null;
	    int myConcatTotal = 0;
	    int myConcatIndex = 0;
	    
	    int i = Integer.parseInt(pdu.substring(index, index + 2), 16);
	    index = (i + 1) * 2;
			
	    int sms_submit = Integer.parseInt(pdu.substring(index, index + 2), 16);
	    String binary = Integer.toBinaryString(sms_submit);
	    if (binary.length() == 7) {
		if (binary.startsWith("1")) {
		    userDataHeader = true;
		}
	    } else if (binary.length() == 8) {
		if (binary.charAt(1) == '1') {
		    userDataHeader = true;
		}
	    }

	    index += 2;
	    tmp = pdu.substring(index, index + 2);
			
	    index += 2;
	    i = Integer.parseInt(pdu.substring(index, index + 2), 16);
			
	    // The address length counts digits. It is rounded up to even to get the number of hex
	    // characters, so 11 digits read 12 characters.
	    if (i % 2 != 0) {
		i++;
	    }
	    recipientMSISDNLength = i;
			
	    index += 2;
	    tmp = pdu.substring(index, index + 2);
	    addressType = tmp;
			
	    index += 2;
	    tmp = pdu.substring(index, index + recipientMSISDNLength);
	    msisdn = fromBCDFormat(tmp);

	    index += recipientMSISDNLength;
			
	    // The octet after the address is skipped. The next octet is taken as the coding scheme,
	    // and the one after that is also skipped before the user data length is read.
	    tmp = pdu.substring(index, index + 2);
			
	    index += 2;
	    tmp = pdu.substring(index, index + 2);
			
	    dataEncoding = Integer.parseInt(tmp, 16);
			
	    index += 2;
	    tmp = pdu.substring(index, index + 2);
			
	    index += 2;
	    i = Integer.parseInt(pdu.substring(index, index + 2), 16);
	    index += 2;
			
	    switch (dataEncoding & 0x0C) {
	    case 0x08:            // 16bit
		myDataEncoding = DataEncoding.ENC_UNICODE;

		myMsgBody = "";

		for (; index < pdu.length(); index += 4) {
		    int a = Integer.parseInt("" + pdu.charAt(index) + pdu.charAt(index + 1), 16);
		    int b = Integer.parseInt("" + pdu.charAt(index + 2) + pdu.charAt(index + 3), 16);
		    myMsgBody = myMsgBody + (char) ((a * 256) + b);
		}

		break;
	    case 0x04:            // 8bit
		myDataEncoding = DataEncoding.ENC_8BIT;

		myMsgBody = "";

		for (; index < pdu.length(); index += 2) {
		    i = Integer.parseInt("" + pdu.charAt(index) + pdu.charAt(index + 1), 16);
		    myMsgBody = myMsgBody + (char) i;
		}

		break;
	    case 0x00:            // 7bit
		myDataEncoding = DataEncoding.ENC_7BIT;

		if (userDataHeader) {
		    int udhl = Integer.parseInt(pdu.substring(index, index + 2), 16) * 2;
		    index += 2;
		    String udh = pdu.substring(index, index + udhl);
		    index += udhl;

		    myConcatRef = udh.substring(4, 6);
		    myConcatTotal = Integer.parseInt(udh.substring(6, 8), 16);
		    myConcatIndex = Integer.parseInt(udh.substring(8), 16);
		}

		tmp = pduToText(pdu.substring(index), userDataHeader);
		byte[] bytes = new byte[tmp.length()];
		for (i = 0; i < tmp.length(); i++) {
		    bytes[i] = (byte) tmp.charAt(i);
		}
		myMsgBody = GSMAlphabet.bytesToString(bytes);

		break;
	    default:            // default comes with 7bit
		myDataEncoding = DataEncoding.ENC_7BIT;
				
		break;
	    }
			
	    SmsMessage sms = new SmsMessage();
	    sms.setEncoding(myDataEncoding); 
	    sms.setMemoryIndex(msgIndex);
	    sms.setMsgBody(myMsgBody);
	    sms.addRecipient(msisdn);
	    sms.setConcatIndex(myConcatIndex);
	    sms.setConcatRef(myConcatRef);
	    sms.setConcatTotal(myConcatTotal);

	    return sms;
	} catch(Exception e) {
	    return null;
	}
    }


    /**
     * This is the old PDU decoder, now replaced by createOutgoingSmsFromPDU().
     * @param pdu The full PDU (in hex format) of the outgoing SMS message
     */
    @Deprecated
    public void populateOutgoingPDUMessage(String pdu) {
	// Adds the decoded recipient to the existing list and replaces the body. Bad hex digits parse
	// as 0.
	int index = 0;
	int recipientMSISDNLength = 0;
	String addressType = "";
	String tmp = "";
	String msisdn = "";
	int dataEncoding = 0;
	String myMsgBody = "";
	boolean userDataHeader = false;

	int i = safeIntParse(pdu.substring(index, index + 2), 16);
	index = (i + 1) * 2;
			
	int sms_submit = safeIntParse(pdu.substring(index, index + 2), 16);
	String binary = Integer.toBinaryString(sms_submit);
	if (binary.length() == 7) {
	    if (binary.startsWith("1")) {
		userDataHeader = true;
	    }
	} else if (binary.length() == 8) {
	    if (binary.charAt(1) == '1') {
		userDataHeader = true;
	    }
	}


	index += 2;
	tmp = pdu.substring(index, index + 2);
			
	index += 2;
	i = safeIntParse(pdu.substring(index, index + 2), 16);
			
	if (i % 2 != 0) {
	    i++;
	}
	recipientMSISDNLength = i;
			
	index += 2;
	tmp = pdu.substring(index, index + 2);
	addressType = tmp;
			
	index += 2;
	tmp = pdu.substring(index, index + recipientMSISDNLength);
	msisdn = fromBCDFormat(tmp);
			
	index += recipientMSISDNLength;
			
	tmp = pdu.substring(index, index + 2);
			
	index += 2;
	tmp = pdu.substring(index, index + 2);
			
	dataEncoding = safeIntParse(tmp, 16);
			
	index += 2;
	tmp = pdu.substring(index, index + 2);
			
	index += 2;
	i = safeIntParse(pdu.substring(index, index + 2), 16);
	index += 2;
			
	switch (dataEncoding & 0x0C) {
	case 0x08:            // 16bit
	    setEncoding(DataEncoding.ENC_UNICODE);
			            				
	    myMsgBody = "";

	    for (; index < pdu.length(); index += 4) {
		int a = safeIntParse("" + pdu.charAt(index) + pdu.charAt(index + 1), 16);
		int b = safeIntParse("" + pdu.charAt(index + 2) + pdu.charAt(index + 3), 16);
		myMsgBody = myMsgBody + (char) ((a * 256) + b);
	    }

	    break;
	case 0x04:            // 8bit
	    setEncoding(DataEncoding.ENC_8BIT);

	    myMsgBody = "";

	    for (; index < pdu.length(); index += 2) {
		i = safeIntParse("" + pdu.charAt(index) + pdu.charAt(index + 1), 16);
		myMsgBody = myMsgBody + (char) i;
	    }

	    break;
	case 0x00:            // 7bit
	    setEncoding(DataEncoding.ENC_7BIT);
			            				
	    if (userDataHeader) {
		int udhl = safeIntParse(pdu.substring(index, index + 2), 16) * 2;
		index += 2;
		String udh = pdu.substring(index, index + udhl);
		index += udhl;

		concatRef = udh.substring(4, 6);
		concatTotal = safeIntParse(udh.substring(6, 8), 16);
		concatIndex = safeIntParse(udh.substring(8), 16);
	    }

	    tmp = pduToText(pdu.substring(index), userDataHeader);
	    byte[] bytes = new byte[tmp.length()];
	    for (i = 0; i < tmp.length(); i++) {
		bytes[i] = (byte) tmp.charAt(i);
	    }
	    myMsgBody = GSMAlphabet.bytesToString(bytes);

	    break;
	default:
	    break;
	}
			
	addRecipient(msisdn);
	setMsgBody(myMsgBody);
    }

    private static String pduToText(String pdu) {
	return pduToText(pdu, false);
    }

    /**
     * Unpacks GSM 7-bit text. Each octet's bits go into the BitSet least significant bit first,
     * and the bits are then regrouped seven at a time. Every char of the result holds one septet
     * value from 0 to 127, not a decoded character.
     */
    private static String pduToText(String pdu, boolean skipOneBit) {
	byte[] oldBytes = new byte[pdu.length() / 2];
	int i, j;
	for (i=0; i<pdu.length() / 2; i++) {
	    // Builds each octet from its two hex digits. The byte cast wraps values above 127, but the
	    // bit tests below only look at the low 8 bits.
	    oldBytes[i] = (byte) (Integer.parseInt(pdu.substring(i*2, i*2+1), 16) * 16);
	    oldBytes[i] += (byte) Integer.parseInt(pdu.substring(i*2 + 1, i*2 + 2), 16);
	}

	BitSet bitSet = new BitSet((pdu.length() / 2) * 8);
	int value = 0;

	for (i=0; i<pdu.length() / 2; i++) {
	    for (j=0; j<8; j++) {
		value = i*8 + j;
		if ((oldBytes[i] & (1 << j)) != 0) {
		    bitSet.set(value);
		}
	    }
	}
	// After the loops, value is the index of the last bit, so the increment turns it into the
	// total bit count. For example, 7 octets give 56 bits and 8 septets.
	value++;

	// Drops the single fill bit that follows a 6-octet header, so the first septet of the text
	// lines up. BitSet.length() ends at the highest set bit, so trailing zero bits are dropped
	// too.
	if (skipOneBit) {
	    bitSet = bitSet.get(1, bitSet.length());
	}

	int newBytesLength = value / 7;
	// Empty input still allocates one septet. That septet is zero, so the check below returns an
	// empty string.
	if (newBytesLength == 0) {
	    newBytesLength++;
	}
	byte[] newBytes = new byte[newBytesLength];
	for (i=0; i<newBytes.length; i++) {
	    for (j=0; j<7; j++) {
                if ((value + 1) > i*7 + j && bitSet.get(i*7 + j)) {
                    newBytes[i] |= (byte) (1 << j);
                }
	    }
	}

	String text = "";
	// When the packed bits leave a final septet of zero, for example 7 characters packed into 7
	// octets, that septet is padding and is left out of the text.
	if (newBytes[newBytesLength - 1] == 0) {
	    text = new String(newBytes, 0, newBytesLength - 1);
	} else {
	    text = new String(newBytes);
	}
	return text;
    }
    
    public String getPDU() {
	return getPDU(null, 0, 0);
    }

    /**
     * Returns the PDU of this message in ASCII hex format. 
     */
    public String getPDU(String refHex, int pduCount, int pduIndex) {
	String pdu = "";
		
	// SMSC info length 00
	pdu = pdu + "00";
		
	// sms-submit 11, or 51 if concatenated (UDH)
	if (refHex == null) {
	    pdu = pdu + "11";
	} else {
	    pdu = pdu + "51";
	}
		
	// message reference 00
	pdu = pdu + "00";
	
	
	String recipient = "";
	String recipientLength = "";
	String recipientCoded = "";
	if (getRecipients().size() > 0) {
	    recipient = getRecipients().get(0);
	}

	// A leading '+' selects type 91 (international). Otherwise type 81 is used. The length octet
	// counts digits, not BCD octets. With no recipients an empty address of length 00 is written.
	if (recipient.length() > 0 && recipient.charAt(0) == '+') {
	    // international number
	    recipientCoded = toBCDFormat(recipient.substring(1));
	    recipientLength = Integer.toHexString(recipient.length() - 1);
	    recipientCoded = "91" + recipientCoded;
	} else {
	    // national number
	    recipientCoded = toBCDFormat(recipient);
	    recipientLength = Integer.toHexString(recipient.length());
	    recipientCoded = "81" + recipientCoded;
	}
		
	// recipient's MSISDN length
	if (recipientLength.length() != 2) {
	    recipientLength = "0" + recipientLength;
	}
		
	pdu = pdu + recipientLength + recipientCoded;
		
	// pid
	pdu = pdu + "00";
		
	// data coding scheme
	switch (getEncoding()) {
	case ENC_7BIT:
	    // The flash variants add 0x10 to the coding scheme, which marks message class 0.
	    if (isFlashSMS) {
		pdu = pdu + "10";
	    } else {
		pdu = pdu + "00";
	    }
	    break;
	case ENC_8BIT:
	    if (isFlashSMS) {
		pdu = pdu + "14";
	    } else {
		pdu = pdu + "04";
	    }
	    break;
	case ENC_UNICODE:
	    if (isFlashSMS) {
		pdu = pdu + "18";
	    } else {
		pdu = pdu + "08";
	    }
	    break;
	default:
	    pdu = pdu + "00"; 
	    break;
	}

	// validity period
	pdu = pdu + getValidityPeriodBits();
		
	// message encoding style
	String encodedDataLength = "";
	String encodedMsgBody = "";
	if (refHex == null) {
	    encodedMsgBody = encodeText(msgBody);
	    int dataLength = getDataLength(msgBody, encodedMsgBody);
	    encodedDataLength = Integer.toHexString(dataLength);
	    if (encodedDataLength.length() != 2) {
		encodedDataLength = "0" + encodedDataLength;
	    }
	} else {
	    String pduCountHex = Integer.toHexString(pduCount);
	    if (pduCountHex.length() != 2) {
		pduCountHex = "0" + pduCountHex;
	    }
	    String pduIndexHex = Integer.toHexString(pduIndex);
	    if (pduIndexHex.length() != 2) {
		pduIndexHex = "0" + pduIndexHex;
	    }
	    // Concatenation header: length 05, element 00 (8-bit reference), element length 03, then
	    // reference, total parts and this part's number, one octet each.
	    String userDataHeader = "050003" + refHex + pduCountHex + pduIndexHex;

	    // For part N of a split message this slice covers body characters 153*(N-1) up to 153*N,
	    // so part 2 of a 200-character body takes characters 153 to 199. The last part takes
	    // whatever remains, and pduIndex must start at 1 or start goes negative.
	    int end = 153 * pduIndex;
	    int start = end - 153;
	    String subMsgBody = "";
	    if (end >= msgBody.length()) {
		subMsgBody = msgBody.substring(start);
	    } else {
		subMsgBody = msgBody.substring(start, end);
	    }
	    
	    // Seven placeholder characters are packed ahead of the slice so that the real text starts
	    // on the correct septet boundary. Seven septets are 49 bits. The first 48 bits (12 hex
	    // digits) are replaced by the 6-octet header, and the leftover bit acts as the fill bit.
	    // Changing the count of placeholders or the substring offset shifts every character that
	    // follows.
	    encodedMsgBody = encodeText("\r\r\r\r\r\r\r" + subMsgBody);
	    encodedMsgBody = userDataHeader + encodedMsgBody.substring(12);
	    // In 7-bit coding the user data length is counted in septets, so the 6-octet header plus
	    // its fill bit counts as 7. A 153-character slice therefore gives 160, which is written as
	    // "a0".
	    int dataLength = subMsgBody.length() + 7;
	    encodedDataLength = Integer.toHexString(dataLength);
	    
	}
		
	if (encodedDataLength.length() != 2) {
	    encodedDataLength = "0" + encodedDataLength;
	}
		
	pdu = pdu + encodedDataLength + encodedMsgBody;
		
	return pdu.toUpperCase();
    }


    public ArrayList<String> getPDUs() {
	ArrayList<String> pdus = new ArrayList<String>();
	if (msgBody.length() <= 160) {
	    pdus.add(getPDU());
	} else {
	    int length = msgBody.length();
	    int pduCount = 0;
	    // Counts the parts needed at 153 characters each. A 200-character body gives 2 parts and a
	    // 307-character body gives 3. Bodies of 160 characters or fewer take the single-PDU path
	    // above.
	    while (length > 0) {
		pduCount++;
		length -= 153;
	    }
    

	    // One random reference octet is shared by every part so the receiver can match them. Two
	    // split messages can draw the same value.
	    int ref = new Random().nextInt(256);
	    String refHex = Integer.toHexString(ref);
	    if (refHex.length() != 2) {
		refHex = "0" + refHex;
	    }
	    
	    for (int i=1; i<=pduCount; i++) {
		pdus.add(getPDU(refHex, pduCount, i));
	    }
	}
	return pdus;
    }
    

    /**
     * In 7-bit coding the length is the character count in septets. The other codings count
     * octets, which is half the hex length.
     */
    private int getDataLength(String text, String encodedText) {
	int length = 0;
	switch (getEncoding()) {
	case ENC_7BIT:
	    length = text.length();
	    break;
	case ENC_8BIT:
	    length = encodedText.length() / 2;
	    break;
	case ENC_UNICODE:
	    length = encodedText.length() / 2;
	    break;
	default:
	    break;
	}
	return length;
    }

    private String encodeText(String text) {
	String encodedText = "";
	switch (getEncoding()) {
	case ENC_7BIT:
	    encodedText = GSMAlphabet.textToPDU(text);
	    break;
	case ENC_8BIT:
	    for (int i=0; i<text.length(); i++) {
		char c = text.charAt(i);
		// Each char becomes at least two hex digits. A char above 0xFF would yield more than two.
		encodedText += ((Integer.toHexString(c).length() < 2) ? "0" + Integer.toHexString(c) : Integer.toHexString(c));
	    }
	    break;
	case ENC_UNICODE:
	    for (int i=0; i<text.length(); i++) {
		char c = text.charAt(i);
		// Splits a char into two octets. For example, 0x20AC gives "20" and "ac", and 0xE9 gives
		// "00" and "e9".
		int high = c/256;
		int low = c%256;
		
		encodedText += ((Integer.toHexString(high).length() < 2) ? "0" + Integer.toHexString(high) : Integer.toHexString(high));
		encodedText += ((Integer.toHexString(low).length() < 2) ? "0" + Integer.toHexString(low) : Integer.toHexString(low));
	    }
	    break;
	default:
	    break;
	}
	return encodedText;
    }

    
    /**
     * Converts an msisdn in the swapped-digit hex format of the octets string
     * back to the user-friendly number.
     *
     * @param   s    msisdn in hex format
     * @return  msisdn in "user-friendly" format
     * @see toBCDFormat
     */
    private static String fromBCDFormat(String s) {
	String msisdn = "";
	int i = 0;

	// swap bytes in pairs
	for (i = 0; i < s.length(); i = i + 2) {
	    msisdn = msisdn + s.charAt(i + 1);
	    msisdn = msisdn + s.charAt(i);
	}

	if (msisdn.length() > 0) {
	    // eliminate the last "F" (if needed)
	    if (msisdn.charAt(msisdn.length() - 1) == 'F') {
		msisdn = msisdn.substring(0, msisdn.length() - 1);
	    }
	}

	return msisdn;
    }

    /**
     * Converts an user-friendly msisdn number to the
     * hexformat of the octets string (digits swapped in pairs, padded with "F").
     *
     * @param   s    msisdn in "user-friendly" format
     * @return  msisdn converted to hex format
     * @see fromBCDFormat
     */
    private String toBCDFormat(String s) {
	// An odd digit count is padded with F before the swap. For example, "12345" becomes "12345F"
	// and is encoded as "2143F5".
	if (s.length() % 2 != 0) {
	    s = s + "F";
	}
		
	String bcd = "";
	for (int i = 0; i < s.length(); i = i + 2) {
	    bcd = bcd + s.charAt(i + 1) + s.charAt(i);
	}
		
	return bcd;
    }

    /**
     * Converts the number of hours for the message validity period to the byte code. 
     * @return The message validity period as a hex string of two digits
     */
    private String getValidityPeriodBits() {
	String bits;
	// -1, the default set in constructorInit, means no explicit period, and the maximum FF is
	// sent.
	if (validityPeriod == -1) {
	    bits = "FF";
	} else {
	    int value;

	    // Maps hours to the relative validity-period octet. Examples: 6 h gives 6*12-1 = 71
	    // ("47"); 18 h gives 6*2+143 = 155 ("9b"); 48 h gives 2+166 = 168 ("a8"); 1000 h gives
	    // 5+192 = 197 ("c5"). Values are truncated down within each band.
	    if (validityPeriod <= 12) {
		value = validityPeriod * 12 - 1;
	    } else if (validityPeriod <= 24) {
		value = (validityPeriod - 12) * 2 + 143;
	    } else if (validityPeriod <= 720) {
		value = validityPeriod / 24 + 166;
	    } else {
		value = (validityPeriod / 168) + 192;
	    }

	    bits = Integer.toHexString(value);
	    if (bits.length() != 2) {
		bits = "0" + bits;
	    }
	    // A value above 255, such as 20000 h giving 119+192 = 311 ("137"), does not fit in one
	    // octet and is replaced by the maximum, FF.
	    if (bits.length() > 2) {
		bits = "FF";
	    }
	}

	return bits;
    }
    

    /**
     * Is this message still unread by the user?
     *
     * @return True if the user has not yet read this message
     */
    public boolean getUnread() {
	return this.isUnread;
    }


    /**
     * Mark this message as unread (or not) by the user.
     *
     * @param  isUnread  True if the user has not yet read this message
     */
    public void setUnread(boolean isUnread) {
	this.isUnread = isUnread;
    }

    public Calendar getDate() {
	return date;
    }

    /**
     * The date of this message (when it was sent or received).
     * @param date The date
     */
    public void setDate(Calendar date) {
	this.date = date;
    }

    public DataEncoding getEncoding() {
	return encoding;
    }

    /**
     * @param encoding
     * @see DataEncoding
     */
    public void setEncoding(DataEncoding encoding) {
	this.encoding = encoding;
    }

    public int getMemoryIndex() {
	return memoryIndex;
    }

    /**
     * The index of this message in the SIM card storage
     * @param memoryIndex
     */
    public void setMemoryIndex(int memoryIndex) {
	this.memoryIndex = memoryIndex;
    }

    public String getMsgBody() {
	return msgBody;
    }

    /**
     * @param msgBody
     */
    public void setMsgBody(String msgBody) {
	this.msgBody = msgBody;
    }

    public String getOriginator() {
	return originator;
    }

    /**
     * @param originator The phone number of the sender of this SMS
     */
    public void setOriginator(String originator) {
	this.originator = originator;
    }

    public ArrayList<String> getRecipients() {
	return recipients;
    }
    
    /**
     * @param recipients
     */
    public void setRecipients(ArrayList<String> recipients) {
	this.recipients = recipients;
    }
    
    /**
     * add a additional recipient to the SMS
     * @param recipient
     */
    public void addRecipient(String recipient) {
	// Throws if recipients was set to null through the constructor or setRecipients.
	this.recipients.add(recipient);
    }

    public String getType() {
	return type;
    }

    public void setType(String type) {
	this.type = type;
    }

    /**
     * Compares this SmsMessage with another one <code>SmsMessage</code> based 
     * on their <code>date</code> field. 
     * If the date is the same, compares their Concatenation Reference and index fields.
     * 
     * @throws ClassCastException if you pass in a object which is not a <code>SmsMessage</code>
     */
    public int compareTo(Object o) throws ClassCastException {
	// Order is by date, then by concatenation reference, then by part number. Reference and part
	// number are compared only when both messages have a reference. concatMessages depends on this
	// order to place the parts of one message next to each other.
	if (!(o instanceof SmsMessage)) {
	    throw new ClassCastException("You are trying to compare apples with oranges...");
	}
	
	SmsMessage anotherSmsMessage = (SmsMessage) o;
	int compare = 0;
	if (date != null) {
	    // If this date is set but the other message's date is null, Calendar.compareTo throws.
	    compare = date.compareTo(anotherSmsMessage.date);
	}
	if (compare == 0 && this.getConcatRef() != null && anotherSmsMessage.getConcatRef() != null) {
	    compare = this.getConcatRef().compareTo(anotherSmsMessage.getConcatRef());
	    if (compare == 0) {
		compare = this.getConcatIndex() - anotherSmsMessage.getConcatIndex();
	    }
	}
	return compare;
    }

    /**
     * Returns a descriptive String of this object.
     * @return A string to be used for debugging
     */
    @Override
    public String toString() {
	ToStringBuilder ts = new ToStringBuilder(this);
	ts.append("date", date);
	ts.append("type", type);
	ts.append("encoding", encoding);
	ts.append("originator", originator);
	ts.append("memoryIndex", memoryIndex);
	ts.append("recipients", recipients);
	ts.append("msgBody", msgBody);
	ts.append("unread", getUnread());

	return ts.toString();
    }

    @Deprecated
    public String toHTML() {
	StringBuilder sb = new StringBuilder(120);
	sb.append("<html><font size=\"3\" face=\"Lucida Grande\">");
	if (originator != null) {
	    sb.append("<strong>From:</strong> "); 
	    sb.append(StringEscapeUtils.escapeHtml(originator));
	    sb.append("<br>");
	    sb.append("<strong>Date:</strong> "); 
	    sb.append(String.format("%1$td/%1$tm/%1$ty", date));
	    sb.append("<br>"); 
	    sb.append("<strong>Time:</strong> "); 
	    sb.append(String.format("%tr", date));
	    sb.append("<br>"); 
	} else {
	    sb.append("<strong>To:</strong> "); 
	    int size = recipients.size();
	    for (int i=0; i<size; i++) {
		sb.append(StringEscapeUtils.escapeHtml(recipients.get(i)));
		if (i < size - 1) {
		    sb.append(", "); 
		}
	    }
	    sb.append("<br>");
	}
	sb.append("<strong>Message:</strong><br>");
	sb.append("<p>");
	sb.append(StringEscapeUtils.escapeHtml(msgBody));
	sb.append("</p>");
	sb.append("</font></html>");
	return sb.toString();
    }

    @Deprecated
    public String getDateSummary() {
	Calendar today = Calendar.getInstance();
	// Labels look only at the same year and month. Week labels compare WEEK_OF_YEAR numbers, and
	// everything else falls back to a day/month/year string.
	int smsYear = date.get(Calendar.YEAR);
	int smsMonth = date.get(Calendar.MONTH);
	int smsDay = date.get(Calendar.DAY_OF_MONTH);
	if (smsYear == today.get(Calendar.YEAR) && smsMonth == today.get(Calendar.MONTH)) {
	    int todayDay = today.get(Calendar.DAY_OF_MONTH);
	    if (smsDay == todayDay) {
		return "Today";
	    } else if (smsDay == todayDay - 1) {
		return "Yesterday";
	    } else {
		int smsWeek = date.get(Calendar.WEEK_OF_YEAR);
		int todayWeek = today.get(Calendar.WEEK_OF_YEAR);
		if (smsWeek == todayWeek) {
		    return "This Week";
		} else if (smsWeek == todayWeek - 1) {
		    return "Last Week";
		} else if (smsWeek == todayWeek - 2) {
		    return "Two Weeks Ago";
		}
	    }
	}
	return String.format("%1$td/%1$tm/%1$ty", date);
    }

    /**
     * Returns 0 for any text that does not parse, so the deprecated decoders treat bad digits as
     * zero instead of failing.
     */
    private int safeIntParse(String intString) {
	try {
	    return Integer.parseInt(intString);
	} catch (NumberFormatException e) {
	    return 0;
	}
    }

    private int safeIntParse(String intString, int radix) {
	try {
	    int i = Integer.parseInt(intString, radix);
	    return i;
	} catch (NumberFormatException e) {
	    return 0;
	}
    }

    public static ArrayList<SmsMessage> concatMessages(ArrayList<SmsMessage> list) {
	// Sorts the given list in place. After sorting, the first part seen for each reference is
	// taken, and its body becomes the bodies of the parts with that reference, in part-number
	// order. Any later entry with an already used reference is dropped. The first part's
	// SmsMessage is changed and returned, and missing parts are simply skipped.
	Collections.sort(list);
	ArrayList<SmsMessage> newList =  new ArrayList<SmsMessage>();

	ArrayList<String> usedReferences = new ArrayList<String>();
	
	for (int i=0; i<list.size(); i++) {
	    SmsMessage sms = list.get(i);
	    if (sms.getConcatRef() == null) {
		newList.add(sms);
		continue;
	    } else {
		String ref = sms.getConcatRef();
		if (usedReferences.contains(ref)) {
		} else {
		    usedReferences.add(sms.getConcatRef());
		    String newBody = "";

		    // Parts of other messages can lie between these when their dates differ
		    for (int j=1; j<=sms.getConcatTotal(); j++) {
			for (SmsMessage part : list) {
			    if (ref.equals(part.getConcatRef()) && part.getConcatIndex() == j) {
				newBody += part.getMsgBody();
				break;
			    }
			}
		    }

		    sms.setMsgBody(newBody);
		    newList.add(sms);
		}
	    }
	}

	return newList;
    }
    
}
