/*
 * Drives a line-oriented text session over a plain TCP socket, for example to log in to a device
 * and run commands. The host comes from the "series7.host" system property, with a built-in
 * default, and the port is 23. connect() must succeed first, because writer and reader are null
 * until then. Commands are sent with a CRLF ending. Replies are gathered by polling the reader
 * until the text contains one of the expected markers or about five seconds have passed. login and
 * the other combined calls chain these two steps together.
 */
package norronia.telnetscripter;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class TelnetScripter {

    private String serverName;
    private int port = 23;
    private Socket socket;
    private OutputStreamWriter writer;
    private InputStreamReader reader;

    public TelnetScripter() {
        this.serverName = System.getProperty("series7.host", "10.0.0.138");
    }

    @Override
    protected void finalize() throws Exception {
        if (socket != null) {
            socket.close();
        }
        if (writer != null) {
            writer.close();
        }
        if (reader != null) {
            reader.close();
        }
    }

    public boolean isConnected() {
        if (this.socket != null) {
            // Socket.isConnected reports whether the socket was ever connected, so it stays true
            // after the socket is closed.
            return this.socket.isConnected();
        }
        return false;
    }

    public boolean connect() {
        try {
            socket = new Socket(serverName, port);
            // Both streams use the platform's default charset.
            reader = new InputStreamReader(socket.getInputStream());
            writer = new OutputStreamWriter(socket.getOutputStream());
            return true;
        } catch (Exception e) {
            // Any failure, such as an unknown host or a refused connection, is reported only as
            // false.
            return false;
        }
    }

    public void sendCommand(String command) {
        try {
            writer.write(command);
            // Each command ends with CRLF, so the caller passes only the bare command text.
            writer.write("\r\n");
            writer.flush();
        } catch (Exception e) {
        }
    }

    public String readIncoming(String[] waitFors) {
        String outString = "";
        try {
            // Ten polls, 500 ms apart, give a limit of about 5 seconds. Text is gathered across
            // polls, so a marker split between two reads is still found.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(500);
                char buffer[] = new char[10];
                // ready() lets the loop take only what has already arrived without blocking. The
                // next sleep then gives the peer time to send more.
                while (this.reader.ready()) {
                    int count = this.reader.read(buffer);
                    if (count > 0) {
                        outString += new String(buffer, 0, count);
                    }
                    buffer = new char[10];
                }
                for (String waitFor : waitFors) {
                    if (outString.contains(waitFor)) {
                        // Returns as soon as the text gathered so far contains any one of the
                        // markers.
                        return outString;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception the caller gets null rather than the text read so far.
            return null;
        }
        return outString;
    }

    public String readIncoming(String waitFor) {
        return readIncoming(new String[] {waitFor});
    }

    public String readIncoming() {
        // An empty marker list never matches, so this call always waits the full five seconds and
        // returns everything that arrived.
        return readIncoming(new String[]{});
    }

    public String sendAndWaitFor(String command, String waitFor) {
        sendCommand(command);
        return readIncoming(waitFor);
    }

    /**
     * The result is the text read. The command is sent only if the marker appeared within the
     * wait.
     */
    public String waitForThenSend(String command, String waitFor) {
        String in = "";
        in = readIncoming(waitFor);
        // readIncoming returns null on an exception, and then nothing is sent.
        if (in != null && in.contains(waitFor)) {
            sendCommand(command);
        }
        return in;
    }

    public void login(String user, String pass) {
        // The order matters: the password is sent only after the user name step, and only if the
        // "Password:" prompt appears.
        waitForThenSend(user, "Login:");
        waitForThenSend(pass, "Password:");
    }
}
