package norronia.sms;

/** Box names for the GSM memory. */
public enum Box {

   /**
    * Declaration order fixes ordinal() and values() order, so reordering changes both.
    */
   INBOX, OUTBOX, SENT;
}
