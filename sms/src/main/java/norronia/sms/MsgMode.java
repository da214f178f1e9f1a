package norronia.sms;

/**
 * Chooses whether messages travel as PDU bytes or as ASCII text.
 */
public enum MsgMode {

   /** PDU mode uses 0-255 byte for msg. encoding. */
   PDU,
   /** Text mode uses ASCII string for command, status and msg. encoding. */
   TEXT
}
