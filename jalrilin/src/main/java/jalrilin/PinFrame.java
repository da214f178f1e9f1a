/*
 * Collects a four-digit PIN and two yes/no choices, and sends them as HTTP GET requests to a
 * gateway (series7.host). The constructor builds the form and preselects the remember choice
 * from a flag string. The OK handler validates the PIN on the event thread, disables OK, and hands
 * the PIN and the remember choice to a PINSwingWorker. The worker sends the requests off the event
 * thread, using fixed credentials. When it finishes, done() closes the frame, or, where a request
 * threw, says so and enables OK again.
 */
package jalrilin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingworker.SwingWorker;

public class PinFrame extends JFrame
{
    /**
     * Makes the remember Yes/No radios mutually exclusive; buttonGroup2 does the same for the
     * disable-PIN pair.
     */
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private JButton jButton1;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    /**
     * Starts hidden and is shown when PIN validation fails; its text comes only from the resource
     * map.
     */
    private JLabel jLabelError;
    private JPasswordField jPasswordFieldPin1;
    private JRadioButton jRadioButtonDisablePinNo;
    private JRadioButton jRadioButtonDisablePinYes;
    private JRadioButton jRadioButtonNo;
    private JRadioButton jRadioButtonYes;
    private static final String host = System.getProperty("series7.host", "10.0.0.138");

    /**
     * rememberPinCode must be non-null, because equals is called on it. Exactly "1" preselects Yes
     * and any other value preselects No.
     */
    public PinFrame(String rememberPinCode)
    {
        initComponents();
        // initComponents leaves the error label visible, so it is hidden here before the frame is
        // shown.
        jLabelError.setVisible(false);

        if(rememberPinCode.equals("1"))
        {
            // This overrides the Yes default set in initComponents, so the constructor argument
            // decides the initial remember choice.
            jRadioButtonYes.setSelected(true);
            jRadioButtonNo.setSelected(false);
        }
        else
        {
            jRadioButtonYes.setSelected(false);
            jRadioButtonNo.setSelected(true);
        }
    }

    /**
     * Holds the PIN and the remember and disable choices as captured when OK was clicked.
     * doInBackground sends the requests, and done() closes the owning frame.
     */
    private class PINSwingWorker extends SwingWorker<Object, Object>
    {
        private String pin;
        private boolean remember;
        private boolean disable;
        private boolean failed;

        public PINSwingWorker(String pin, boolean remember, boolean disable)
        {
            this.pin = pin;
            this.remember = remember;
            this.disable = disable;
        }

        /**
         * Runs on a SwingWorker background thread, so the blocking HTTP calls do not freeze the
         * form.
         */
        @Override
        public Object doInBackground()
        {
            try
            {
                HttpParams params = new BasicHttpParams();

                DefaultHttpClient client = new DefaultHttpClient(params);
                // The credentials are registered for one host on port 80, and the client presents
                // them when that scope challenges for authentication.
                client.getCredentialsProvider().setCredentials(new AuthScope(host, 80), new UsernamePasswordCredentials("admin", "admin"));

                // true becomes "1" and false becomes "0"; the same flag goes into both requests.
                String remString = "0";

                if (remember)
                    remString = "1";
                
                //Save PIN code
                HttpGet httpGet = new HttpGet(String.format("http://" + host + "/3GPinOff.3g?PIN_CODE=%s&RemPIN_CODE=%s", pin, remString));
                // The save request is always sent first. If it throws, the disable request below
                // is skipped, because both sit in the same try block. Its response is consumed so
                // that the client's one connection is free for the disable request.
                EntityUtils.consume(client.execute(httpGet).getEntity());

                //Disable PIN
                if(disable)
                {
                    // Sent only when the disable-Yes radio was selected at click time, and the
                    // request reuses the same client and credentials.
                    HttpGet httpGet2 = new HttpGet(String.format("http://" + host + "/3GPinswitch.3g?PIN_CODE=%s&RemPIN_CODE=%s", pin, remString));
                    client.execute(httpGet2);
                }

            }
            catch (Exception e)
            {
                // The PIN did not reach the gateway; done() tells the user
                failed = true;
            }

            // The result is never read; done() only needs to know that the work finished.
            return null;
        }

        /**
         * SwingWorker calls done() on the event thread after doInBackground returns. The frame is
         * disposed, unless a request threw: then the user is told and may press OK again.
         */
        @Override
        protected void done()
        {
            if (failed)
            {
                JOptionPane.showMessageDialog(PinFrame.this, "Gateway not reachable.", "PIN", JOptionPane.ERROR_MESSAGE);
                jButtonOK.setEnabled(true);
                return;
            }
            close();
        }
    }


    /**
     * Releases the window's native resources, which is the same effect as the DISPOSE_ON_CLOSE
     * default.
     */
    public void close()
    {
        dispose();
    }


    /**
     * Creates every widget and loads its text, font and colour from the application's resource map
     * for PinFrame. It wires the OK and Cancel buttons, lays the widgets out with GroupLayout, and
     * pack() then sizes the window. The constructor runs it before touching any field.
     */
    private void initComponents()
    {
        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jPasswordFieldPin1 = new JPasswordField();
        jButton1 = new JButton();
        jButtonOK = new JButton();
        jLabel3 = new JLabel();
        jRadioButtonYes = new JRadioButton();
        jRadioButtonNo = new JRadioButton();
        jLabelError = new JLabel();
        jRadioButtonDisablePinYes = new JRadioButton();
        jLabel4 = new JLabel();
        jRadioButtonDisablePinNo = new JRadioButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        // Requires JalriLinApp to be the running Application instance. Resource keys follow
        // the pattern "<component name>.<property>", matching the setName values.
        ResourceMap resourceMap = Application.getInstance(JalriLinApp.class).getContext().getResourceMap(PinFrame.class);
        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        // Four columns only sets the field's width; it does not limit input. The OK handler
        // enforces the length.
        jPasswordFieldPin1.setColumns(4);
        jPasswordFieldPin1.setText(resourceMap.getString("jPasswordFieldPin1.text")); // NOI18N
        jPasswordFieldPin1.setName("jPasswordFieldPin1"); // NOI18N

        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                dispose();
            }
        });

        jButtonOK.setText(resourceMap.getString("jButtonOK.text")); // NOI18N
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButtonOKActionPerformed(evt);
            }
        });

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        buttonGroup1.add(jRadioButtonYes);
        // Default selection; the constructor replaces it according to rememberPinCode.
        jRadioButtonYes.setSelected(true);
        jRadioButtonYes.setText(resourceMap.getString("jRadioButtonYes.text")); // NOI18N
        jRadioButtonYes.setName("jRadioButtonYes"); // NOI18N

        buttonGroup1.add(jRadioButtonNo);
        jRadioButtonNo.setText(resourceMap.getString("jRadioButtonNo.text")); // NOI18N
        jRadioButtonNo.setName("jRadioButtonNo"); // NOI18N

        jLabelError.setFont(resourceMap.getFont("jLabelError.font")); // NOI18N
        jLabelError.setForeground(resourceMap.getColor("jLabelError.foreground")); // NOI18N
        jLabelError.setText(resourceMap.getString("jLabelError.text")); // NOI18N
        jLabelError.setName("jLabelError"); // NOI18N

        buttonGroup2.add(jRadioButtonDisablePinYes);
        jRadioButtonDisablePinYes.setText(resourceMap.getString("jRadioButtonDisablePinYes.text")); // NOI18N
        jRadioButtonDisablePinYes.setName("jRadioButtonDisablePinYes"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        buttonGroup2.add(jRadioButtonDisablePinNo);
        // Defaults to No, so only the save request is sent unless the user chooses Yes.
        jRadioButtonDisablePinNo.setSelected(true);
        jRadioButtonDisablePinNo.setText(resourceMap.getString("jRadioButtonDisablePinNo.text")); // NOI18N
        jRadioButtonDisablePinNo.setName("jRadioButtonDisablePinNo"); // NOI18N

        // Fixed numbers are pixel gaps, and Short.MAX_VALUE lets a gap stretch when the window is
        // resized.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addContainerGap(269, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(221, Short.MAX_VALUE)
                .add(jButton1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButtonOK)
                .addContainerGap())
            .add(layout.createSequentialGroup()
                .add(44, 44, 44)
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPasswordFieldPin1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jLabel4)
                        .add(jLabel3)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jRadioButtonDisablePinYes)
                        .add(18, 18, 18)
                        .add(jRadioButtonDisablePinNo))
                    .add(layout.createSequentialGroup()
                        .add(jRadioButtonYes)
                        .add(18, 18, 18)
                        .add(jRadioButtonNo))
                    .add(jLabelError))
                .addContainerGap(98, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(jPasswordFieldPin1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelError))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(jRadioButtonYes)
                    .add(jRadioButtonNo))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jRadioButtonDisablePinYes)
                    .add(jLabel4)
                    .add(jRadioButtonDisablePinNo))
                .addPreferredGap(LayoutStyle.RELATED, 13, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButton1))
                .addContainerGap())
        );
        pack();
    }


    /**
     * Runs on the event thread. The PIN must be exactly four characters, all digits, before
     * anything is sent.
     */
    private void jButtonOKActionPerformed(ActionEvent evt)
    {
       //Validate form data
        String pin = new String(jPasswordFieldPin1.getPassword());

        // Length is checked first; for example, "123" is rejected here without reaching the parse.
        if(pin.length() != 4)
        {
            jLabelError.setVisible(true);
            return;
        }

        boolean isDigits = false;

        try
        {
            // The parse serves only as a digit test and its value is discarded. "0042" parses to
            // 42 and passes, while "12a4" throws and is rejected. A leading sign parses too, so
            // "+123" fails on its first character.
            Integer.parseInt(pin);

            isDigits = Character.isDigit(pin.charAt(0));
        }
        catch(Exception e)
        {
            // Not numeric
        }

        if(!isDigits)
        {
            jLabelError.setVisible(true);
            return;
        }

        jLabelError.setVisible(false);
        // Disabled so that a second click cannot start another worker. done() disposes the frame,
        // or enables OK again after a failed request.
        jButtonOK.setEnabled(false);

        //Setup background worker to do the actual work
        PINSwingWorker worker = new PINSwingWorker(pin, jRadioButtonYes.isSelected(), jRadioButtonDisablePinYes.isSelected());
        // Both choices are read now on the event thread.
        worker.execute();
    }
}
