/*
 * Runs one gateway job per pass on its own thread. The job reuses or opens a logged-in
 * Series7Telnet session, then either reloads all incoming SMS or deletes chosen ones, depending on
 * the public action and ids fields. Progress is reported as ActionEvent command strings to
 * registered listeners. Results are read back afterwards through getMessages and
 * getNewMessageCount.
 */
package jalrilin;

import norronia.series7.Series7Telnet;
import norronia.sms.SmsMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UpdateSmsThread extends Thread
{
    private Series7Telnet series7;
    private EventListenerList listenerList;
    private boolean isRunning;
    private ArrayList<SmsMessage> messages;
    /**
     * "update" reloads messages and "delete" removes the rows listed in ids. Any other value still
     * connects but does nothing.
     */
    public String action = "update";
    /**
     * Positions in the current messages list, used only by delete.
     */
    public int[] ids;

    private static Logger logger = Logger.getLogger(UpdateSmsThread.class);

    /** The status fired when a pass ends without connecting, logging in or finishing its job. */
    public static final String FAILED = "Gateway request failed.";

    // # of new messages found on update
    private int newMessages = 0;

    public UpdateSmsThread()
    {
        // A relative file name, so it resolves against the process working directory.
        PropertyConfigurator.configure("log.properties");

        ids = new int[0];

        isRunning = false;

        messages = new ArrayList<SmsMessage>();

        listenerList = new EventListenerList();
    }

    public void addActionListener(ActionListener actionListener)
    {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener)
    {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * The listener list stores class/listener pairs, and walking back in steps of two notifies the
     * newest listener first. Listeners run on the calling thread, which during run() is this
     * thread rather than the event thread.
     */
    public void fireActionEvent(String status)
    {
        Object[] list = listenerList.getListenerList();

        ActionEvent evt = new ActionEvent(this, 0, status);

        for(int i = list.length - 2; i >= 0; i-=2)
        {
            if (list[i] == ActionListener.class)
            {
                ActionListener listener = (ActionListener)list[i + 1];

                listener.actionPerformed(evt);
            }
        }
    }

    /**
     * Returns the field itself, not a copy; update() later assigns a new list, so earlier
     * references keep the old one.
     */
    public ArrayList<SmsMessage> getMessages()
    {
        return this.messages;
    }

    public int getNewMessageCount()
    {
        return this.newMessages;
    }

    // If series 7 object isn't already connected, attempt to connect and log in
    private boolean reconnectIfNeeded()
    {
        // Created once and kept, so later passes reuse the session.
        if (series7 == null)
        {
            series7 = new Series7Telnet();
        }
        
        if (!series7.isConnected())
        {
            // Login is attempted only after a fresh connect; a failed connect or login returns
            // false.
            if (series7.connect())
            {
                if (series7.login())
                {
                    return true;
                }
                // A refused login leaves the socket connected, so the session is dropped and the
                // next pass connects and logs in afresh.
                series7 = null;
            }
        }
        else // already connected just return true
        {
            return true;
        }
        
        return false;
    }

    public void run()
    {
        // Fired before the guard, so a pass rejected as already running still reports
        // "Updating...".
        fireActionEvent("Updating...");

        if(isRunning)
        {
            logger.trace("Thread already running.");

            return;
        }

        isRunning = true;

        fireActionEvent("Connecting to Gateway...");

        // The flag is cleared and the pass's result fired however it ends, even when the job
        // throws, so later passes still run.
        String status = FAILED;
        try
        {
            if (reconnectIfNeeded())
            {
                if(action.equals("update"))
                {
                    update();
                }
                else if(action.equals("delete"))
                {
                    delete();
                }
                status = "Success";
            }
        }
        finally
        {
            isRunning = false;

            fireActionEvent(status);
        }
    }

    private void update()
    {
        logger.trace("updating sms");

        fireActionEvent("Retrieving read messages...");

        // Replaces the list with the read messages; unread ones are appended after them, so they
        // occupy the last rows.
        messages = series7.getIncomingReadSms();

        fireActionEvent("Retrieving new messages...");

        ArrayList<SmsMessage> temp = series7.getIncomingUnreadSms();

        // Counts only the unread messages fetched in this pass.
        newMessages = temp.size();

        // Add unread to list of read messages
        messages.addAll(temp);
    }

    private void delete()
    {
        if(ids.length == 0)
            return;

        // Messages are collected by position before any removal, because removing by index would
        // shift later positions. For example, with ids {0, 2}, removing row 0 first would move the
        // old row 2 to position 1.
        ArrayList<SmsMessage> delMessages = new ArrayList<SmsMessage>();

        for(int id : ids)
        {
            delMessages.add(messages.get(id));
        }

        for(SmsMessage delMessage : delMessages)
        {
            messages.remove(delMessage);

            // Each message is removed from the local list first and then deleted on the device by
            // its memory index.
            series7.sierraDeleteSMS(delMessage.getMemoryIndex());
        }
    }
}
