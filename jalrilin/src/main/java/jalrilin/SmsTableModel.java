/*
 * Presents a list of SmsMessage objects as a two-column Swing table of message body and date
 * summary. Unread messages are returned as bold HTML strings, with their content HTML-escaped so
 * it renders literally. The list is held by reference and can be swapped through UpdateSmsList.
 */
package jalrilin;

import norronia.sms.SmsMessage;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class SmsTableModel extends AbstractTableModel
{
    private ArrayList<SmsMessage> messages;

    /**
     * Only replaces the reference; no table event is fired from here.
     */
    public void UpdateSmsList(ArrayList<SmsMessage> list)
    {
        messages = list;
    }

    public SmsTableModel(ArrayList<SmsMessage> messages)
    {
        this.messages = messages;
    }

    public Object getValueAt(int row, int col)
    {
        // Out-of-range rows return null instead of throwing.
        if(row > messages.size() - 1)
        {
            return null;
        }

        // Column 2 also falls through to the final else and returns null.
        if(col > 2)
        {
            return null;
        }

        SmsMessage sms = messages.get(row);

        if(col == 0)
        {
            if(sms.getUnread())
            {
                return boldText(sms.getMsgBody());
            }
            else
            {
                return sms.getMsgBody();
            }
        }
        else if(col == 1)
        {
            if(sms.getUnread())
            {
                return boldText(sms.getDateSummary());
            }
            else
            {
                return sms.getDateSummary();
            }
        }
        else
        {
            return null;
        }
    }

    public int getColumnCount()
    {
        return 2;
    }

    public int getRowCount()
    {
        return messages.size();
    }

    /**
     * Unlike getValueAt, this has no bounds check, so an invalid row makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public SmsMessage getRowObject(int row)
    {
        return messages.get(row);
    }

    @Override
    public String getColumnName(int col)
    {
        if(col == 0)
        {
            return "Message Summary";
        }
        else if(col == 1)
        {
            return "Date";
        }
        else
        {
            return null;
        }
    }

    /**
     * Swing renders label text that begins with "<html>" as HTML, which is how unread rows appear
     * in bold.
     */
    private String boldText(String s)
    {
        return "<html><b>" + escapeHtml(s) + "</b></html>";
    }

    /**
     * Replaces the five HTML-significant characters with entities; for example, "a<b & c" becomes
     * "a&lt;b &amp; c". A null input returns null, which boldText's concatenation then turns into
     * the text "null".
     */
    private String escapeHtml(String s)
    {
        if(s == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(s.length());

        for(char c : s.toCharArray())
        {
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }
}
