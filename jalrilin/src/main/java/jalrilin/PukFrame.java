/*
 * Collects a PUK code and a new PIN typed twice, and submits them in one HTTP GET to a gateway at
 * series7.host. The OK handler checks, in order, that the two PIN entries match, that the PIN is
 * four characters, and that it is numeric. It shows a specific message in the error label for the
 * first check that fails. On success it disables OK and starts a PUKSwingWorker, which sends the
 * request off the event thread and closes the frame in done(), or, where the request failed, says
 * so and enables OK again. Cancel disposes the frame directly.
 */
package jalrilin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingworker.SwingWorker;

public class PukFrame extends JFrame
{
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    /**
     * The OK handler, or a failed request, replaces its text before each showing, so the resource
     * text is only the initial value.
     */
    private JLabel jLabelError;
    private JPasswordField jPasswordFieldPUK;
    private JPasswordField jPasswordFieldPin1;
    private JPasswordField jPasswordFieldPin2;
    private static final String host = System.getProperty("series7.host", "10.0.0.138");

    /**
     * initComponents must run first, because the error label is created there and starts visible.
     */
    public PukFrame()
    {
        initComponents();

        jLabelError.setVisible(false);
    }


    /**
     * Carries the PUK and the new PIN, as captured on the event thread, into the background
     * request.
     */
    private class PUKSwingWorker extends SwingWorker<Object, Object>
    {
        private String puk;
        private String pin;
        private boolean failed;

        public PUKSwingWorker(String puk, String pin)
        {
            this.puk = puk;
            this.pin = pin;    
        }

        /**
         * Runs on a background thread so the blocking HTTP call does not freeze the form.
         */
        @Override
        public Object doInBackground()
        {
            try
            {
                HttpParams params = new BasicHttpParams();

                DefaultHttpClient client = new DefaultHttpClient(params);
                // The credentials apply only to the single host on port 80 that the request
                // targets.
                client.getCredentialsProvider().setCredentials(new AuthScope(host, 80), new UsernamePasswordCredentials("admin", "admin"));

                //Submit PUK code and new PIN code
                HttpGet httpGet = new HttpGet(String.format("http://" + host + "/3GPUK.3g?PUK_CODE=%s&PIN_CODE=%s", puk, pin));
                // Any exception from execute falls into the catch below, and done() still runs
                // afterwards.
                client.execute(httpGet);
            }
            catch (Exception e)
            {
                // The request did not reach the gateway; done() tells the user
                failed = true;
            }

            // The result is unused; completion alone triggers done().
            return null;
        }

        /**
         * SwingWorker calls done() on the event thread once doInBackground returns, so the frame
         * is disposed after every attempt that reached the gateway.
         */
        @Override
        protected void done()
        {
            if (failed)
            {
                jLabelError.setText("Gateway not reachable.");
                jLabelError.setVisible(true);
                jButtonOK.setEnabled(true);
                return;
            }
            close();
        }
    }


    /**
     * Releases the window, the same effect as the DISPOSE_ON_CLOSE default.
     */
    public void close()
    {
        dispose();
    }


    /**
     * Builds the widgets, loads texts and fonts from the application's resource map for PukFrame,
     * wires the OK and Cancel buttons, and lays everything out with GroupLayout. pack() then sizes
     * the window to its preferred layout.
     */
    private void initComponents()
    {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jPasswordFieldPUK = new JPasswordField();
        jPasswordFieldPin1 = new JPasswordField();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jPasswordFieldPin2 = new JPasswordField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();
        jLabelError = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        // Requires JalriLinApp to be the running Application instance; keys use the
        // "<component name>.<property>" pattern.
        ResourceMap resourceMap = Application.getInstance(JalriLinApp.class).getContext().getResourceMap(PukFrame.class);
        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        // Ten columns make the PUK field wider than the four-column PIN fields; the column count
        // does not restrict input.
        jPasswordFieldPUK.setColumns(10);
        jPasswordFieldPUK.setText(resourceMap.getString("jPasswordFieldPUK.text")); // NOI18N
        jPasswordFieldPUK.setName("jPasswordFieldPUK"); // NOI18N

        // The PIN fields get no resource text, so they start empty.
        jPasswordFieldPin1.setColumns(4);
        jPasswordFieldPin1.setName("jPasswordFieldPin1"); // NOI18N

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        jPasswordFieldPin2.setColumns(4);
        jPasswordFieldPin2.setName("jPasswordFieldPin2"); // NOI18N

        jButtonOK.setText(resourceMap.getString("jButtonOK.text")); // NOI18N
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        jButtonCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonCancelActionPerformed(evt);
            }
        });

        jLabelError.setFont(resourceMap.getFont("jLabelError.font")); // NOI18N
        jLabelError.setForeground(resourceMap.getColor("jLabelError.foreground")); // NOI18N
        jLabelError.setText(resourceMap.getString("jLabelError.text")); // NOI18N
        jLabelError.setName("jLabelError"); // NOI18N

        // Fixed numbers are pixel gaps or widths, and Short.MAX_VALUE lets a gap absorb extra
        // space when the window is resized.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel1)
                            .add(jLabel2)))
                    .add(layout.createSequentialGroup()
                        .add(85, 85, 85)
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabel3)
                            .add(jLabel5)
                            .add(jLabel4))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jPasswordFieldPin1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jPasswordFieldPin2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelError))
                            .add(jPasswordFieldPUK, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(297, Short.MAX_VALUE)
                .add(jButtonCancel)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonOK, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .add(18, 18, 18)
                .add(jLabel2)
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(jPasswordFieldPUK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(jPasswordFieldPin1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jPasswordFieldPin2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5)
                    .add(jLabelError))
                .addPreferredGap(LayoutStyle.RELATED, 65, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );
        pack();
    }


    /**
     * Closes the frame without contacting the server. A worker already started by OK is not
     * cancelled by this.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) 
    {
        dispose();
    }


    /**
     * Runs on the event thread and reports only the first failed check in the error label.
     */
    private void jButtonOKActionPerformed(ActionEvent evt)
    {
        //Validate form data
        String pukCode = new String(jPasswordFieldPUK.getPassword());
        // Both PIN entries are read so that a mistyped confirmation is caught before anything is
        // sent.
        String pin1 = new String(jPasswordFieldPin1.getPassword());
        String pin2 = new String(jPasswordFieldPin2.getPassword());

        // Check that PIN code matches confirmation
        if (!pin1.equals(pin2))
        {
            // Mismatch is checked first; for example, "1234" and "1235" show this message even
            // though both are valid PINs.
            jLabelError.setText("PIN codes do not match.");
            jLabelError.setVisible(true);
            return;
        }

        // Only pin2 is checked from here on, because it equals pin1. For example, "123" entered
        // twice fails here.
        if(pin2.length() != 4)
        {
            jLabelError.setText("Enter 4 digit PIN code.");
            jLabelError.setVisible(true);
            return;
        }

        // Check PIN code is numeric
        boolean isDigits = false;

        try
        {
            // The parse serves only as a digit test: "0042" passes, while "12a4" throws and gets
            // the same message as a wrong length. A leading sign parses too, so "+123" fails on
            // its first character.
            Integer.parseInt(pin2);

            isDigits = Character.isDigit(pin2.charAt(0));
        }
        catch(Exception e)
        {
            // Not numeric
        }

        if(!isDigits)
        {
            jLabelError.setText("Enter 4 digit PIN code.");
            jLabelError.setVisible(true);
            return;
        }

        jLabelError.setVisible(false);
        // Disabled so that a second click cannot start another request; done() disposes the frame
        // afterwards, or enables OK again after a failed request.
        jButtonOK.setEnabled(false);

        //Setup background worker to do the actual work
        PUKSwingWorker worker = new PUKSwingWorker(pukCode, pin2);
        // The PUK is sent as typed, with no check in this method; pin2 stands for both entries
        // since they are equal.
        worker.execute();
    }
}
