/*
 * Opens a small window whose background worker sets up a device's connection profiles over HTTP
 * and stops at the first one the device reports as connected. The device host comes from the
 * "series7.host" system property, with a built-in default. For profiles 1 to 3 in turn, the worker
 * writes the matching entry of apns into the profile, requests a connection with it and reads a
 * status page. It stops at the first status that reports a connected link and sets the status
 * label. Whether it succeeds, exhausts the profiles or hits an exception, done() disposes the
 * window.
 */
package jalrilin;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;

public class APNConfig extends javax.swing.JFrame {

    static Logger logger = Logger.getLogger(JalriLinView.class);
    /**
     * Read once, when the class loads. It is used both for the credentials scope and for every
     * request URL, so the two always name the same host.
     */
    private static final String host = System.getProperty("series7.host", "10.0.0.138");
    /**
     * Entry i-1 is written into profile i, so the array's order sets which value each profile gets
     * and the order in which they are tried.
     */
    private static String[] apns = new String[]{"telstra.pcpack", "telstra.datapack", "telstra.internet"};

    /** Creates new form APNConfig */
    public APNConfig() {
        initComponents();

        // The worker is started after initComponents, so jLabelStatus exists by the time the
        // worker can write to it.
        new APNSwingWorker().execute();
    }

    private class APNSwingWorker extends SwingWorker<Object, Object> {

        public APNSwingWorker() {
        }

        public Object doInBackground() {
            try {
                HttpParams params = new BasicHttpParams();
                DefaultHttpClient client = new DefaultHttpClient(params);
                // The credentials apply only to requests for this host on port 80, which is the
                // default port of the plain http URLs built below.
                client.getCredentialsProvider().setCredentials(new AuthScope(host, 80),new UsernamePasswordCredentials("admin", "admin"));
                client.setRedirectHandler(new DefaultRedirectHandler());

                // The loop runs 1 to 3 while the array is indexed from 0, so profile 1 gets
                // apns[0] and profile 3 gets apns[2].
                for (int i = 1; i <= 3; i++) {
                    HttpGet httpGet = new HttpGet(String.format("http://" + host + "/ThriGcfg.cgi?THRI_PROF=%d&THRI_AUTHMETHOD=0&THRI_APN=%s&THRI_USERNAME=&THRI_PWD=&THRI_BAND=0&THRI_IPCOMP=0&THRI_DCOMP=0", i, apns[i - 1]));
                    // Only the request's side effect on the device matters. Consuming the body
                    // releases the connection so the client can send the next request.
                    EntityUtils.consume(client.execute(httpGet).getEntity());

                    // Connect
                    httpGet = new HttpGet(String.format("http://" + host + "/3GConnected.3g?THRI_PROF=%d&THRI_PCODE=", i));
                    EntityUtils.consume(client.execute(httpGet).getEntity());
                    
                    // Check if connected
                    httpGet = new HttpGet("http://" + host + "/3G_XML.cgi");
                    HttpResponse httpResponse = client.execute(httpGet);
                    HttpEntity entity = httpResponse.getEntity();

                    // The body must be read in full before it is consumed, because consuming it
                    // discards whatever has not yet been read.
                    String respString = readStringFromStream(entity.getContent());
                    // Each response is consumed so that the client's one connection is free for
                    // the next request.
                    EntityUtils.consume(entity);
                    // A plain substring test on the returned XML. Any response without exactly
                    // this element, including an empty body, counts as not connected.
                    if (respString.contains("<Link>Connected</Link>")) {
                        //Connected, no need to try further profiles
                        jLabelStatus.setText("Connected.");
                        // Returning early skips the remaining profiles; done() still runs after
                        // this.
                        return null;
                    } else {
                        //Not connected, try the next profile
                        logger.trace("Failed to connect 3G");
                    }
                }

            } catch (Exception e) {
                //Do nothing
            }
            // Reached when all three profiles fail or any request throws. The status label then
            // keeps its initial text until the window closes.
            return null;
        }

        protected void done() {
            // SwingWorker calls done() on the event dispatch thread after doInBackground returns,
            // whatever the outcome, so the window always closes itself when the worker finishes.
            close();
        }
    }

    /**
     * Reads to the end of the stream, so a body that arrives in several pieces is read whole.
     * Returns what was read so far if an IOException occurs.
     */
    private String readStringFromStream(InputStream inStream) {
        // Pieces are appended in arrival order; a 45-byte body, for example, arrives as reads of
        // 20, 20 and 5 bytes.
        String outputString = "";
        try {
            byte[] buffer = new byte[20];
            int count;
            while ((count = inStream.read(buffer)) != -1) {
                // Each piece is decoded on its own with the platform's default charset.
                outputString += new String(buffer, 0, count);
            }


        } catch (IOException e) {
        }
        return outputString;
    }

    private void close() {
        dispose();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jLabel1 = new javax.swing.JLabel();
        jLabelStatus = new javax.swing.JLabel();

        // Closing the window releases it rather than exiting the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Title and label texts come from the resource bundle that the application framework keeps
        // for this class.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(jalrilin.JalriLinApp.class).getContext().getResourceMap(APNConfig.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabelStatus.setText(resourceMap.getString("jLabelStatus.text")); // NOI18N
        jLabelStatus.setName("jLabelStatus"); // NOI18N

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel1))
                    .add(layout.createSequentialGroup()
                        .add(44, 44, 44)
                        .add(jLabelStatus)))
                .addContainerGap(61, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .add(18, 18, 18)
                .add(jLabelStatus)
                .addContainerGap(42, Short.MAX_VALUE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new APNConfig().setVisible(true);
            }
        });
    }
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabelStatus;
    // End of variables declaration//GEN-END:variables
}
