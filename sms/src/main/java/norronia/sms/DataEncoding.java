package norronia.sms;

/**
 * How message content is packed: 7-bit letters, raw bytes, or Unicode.
 */
public enum DataEncoding {

   /** Every alphabetic letter takes 7 bits, so the 8-th bit is not necessary. */
   ENC_7BIT,
   /** Binary data in the SMS.
    *  <li> Each unit is 8 bits, so instead of 160 characters 140 bytes may be transferred.</li> */
   ENC_8BIT,
   ENC_UNICODE
}
