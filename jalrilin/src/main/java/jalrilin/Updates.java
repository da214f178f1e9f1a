/*
 * Provides a Swing window that checks for a software update and, when the reported version differs
 * from the installed one, downloads, extracts and installs it. A single nested worker object does
 * both jobs. Its action field selects the job, and each run reports progress as string commands to
 * its listeners. The window is the one listener. It maps each command onto the status label and
 * onto the caption of the action button. That caption acts as the window's state, and the install
 * job reuses the update info stored by the earlier check, so the check must finish first.
 */
package jalrilin;

import norronia.osx.console.ConsoleScripter;
import norronia.propertymanager.PropertyManager;
import norronia.softwareupdate.SoftwareUpdate;
import norronia.softwareupdate.UpdateInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.EventListenerList;

public class Updates extends javax.swing.JFrame {

    /**
     * One worker instance serves both the check and the install, and its public fields carry
     * results and inputs from one run to the next.
     */
    SoftwareUpdateThread softwareUpdateThread;
    /**
     * Supplies the update URL and the installed Version string that the check result is compared
     * against.
     */
    PropertyManager properties;

    /**
     * In the code shown this object is never started itself; each job wraps it in a new Thread, so
     * its fields persist between runs.
     */
    private class SoftwareUpdateThread extends Thread {

        public SoftwareUpdate softUpdate;
        /**
         * Selects the job run() performs: "check" on the first start, and "update" once the button
         * handler sets it; any other value makes run() do nothing.
         */
        public String action = "check";
        /**
         * Filled by the check job and read by the install job for the archive name; it stays null
         * until a check stores a result.
         */
        public UpdateInfo updateInfo;
        private EventListenerList listenerList;
        /**
         * Set by the button handler just before the install job starts, and used only for the
         * installer's elevated call.
         */
        public String password;

        public SoftwareUpdateThread(String productName, String url) {
            softUpdate = new SoftwareUpdate(productName, url);
            listenerList = new EventListenerList();
           
        }
        public void addActionListener(ActionListener actionListener) {
            listenerList.add(ActionListener.class, actionListener);
        }
        public void removeActionListener(ActionListener actionListener) {
            listenerList.remove(ActionListener.class, actionListener);
        }

        /**
         * Delivers one ActionEvent, whose command is the status string, synchronously on the
         * calling thread to each registered ActionListener.
         */
        public void fireActionEvent(String status) {

            Object[] list = listenerList.getListenerList();
            ActionEvent evt = new ActionEvent(this, 0, status);
            // EventListenerList keeps class and listener pairs in one flat array, so the loop
            // steps by two from the last pair; with two listeners the array has four slots, i
            // visits 2 then 0, and the newest listener is notified first.
            for (int i = list.length - 2; i >= 0; i -= 2) {
                ActionListener listener = null;
                if (list[i] == ActionListener.class) {
                    listener = (ActionListener) list[i + 1];
                    listener.actionPerformed(evt);
                }
            }

        }


        /**
         * Each slow step is bracketed by a start event and a completion event, so the window can
         * update its label before and after it.
         */
        public void run() {

            if (action.equals("check")) {
                fireActionEvent("check");
                updateInfo = softUpdate.getUpdateInfo();
                fireActionEvent("check.complete");
            } else if (action.equals("update")) {


                fireActionEvent("downloading");
                try {
                    softUpdate.downloadUpdate();
                } catch (Exception e) {
                    // A download failure ends the job here, so no extraction or install is
                    // attempted, and the button keeps its Update caption, so a click restarts the
                    // whole install job.
                    fireActionEvent("downloading.failed");
                    return;
                }

                fireActionEvent("downloading.complete");
                fireActionEvent("unzipping");
                ConsoleScripter console = new ConsoleScripter("unzip");
                String newZip = updateInfo.getFilename();
                // The package name is the archive name with ".zip" removed; for example,
                // "Update.pkg.zip" becomes "Update.pkg", and every occurrence is removed, not just
                // a trailing one.
                String newPkg = newZip.replace(".zip", "");
                // The -o option lets unzip overwrite existing files without prompting.
                console.fireAndForget("-o " + newZip);
                fireActionEvent("unzipping.complete");

                console = new ConsoleScripter("installer");
                fireActionEvent("installing");
                // Runs the installer against the root volume with elevated rights, using the typed
                // password, and returns its output text.
                String s = console.sudoFireAndWaitReturn("-pkg " + newPkg + " -target /", password);
                // Success is judged only by whether the output contains "successful"; any other
                // text counts as failure.
                if (s.contains("successful")) {
                    fireActionEvent("update.complete");
                } else {
                    fireActionEvent("update.failed");
                }


            }

        }
    }

    /**
     * The form is built first because the lines after it use its components, and the check job
     * then starts straight away.
     */
    public Updates(PropertyManager properties) {
        initComponents();
        this.properties = properties;
        softwareUpdateThread = new SoftwareUpdateThread("TBM_MBCM11", properties.getProperty("UpdateURL"));
        softwareUpdateThread.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                eventOccurred(e);
            }
        });
        // Runs the worker's run() on a new thread, so the constructor returns before the check
        // finishes.
        Thread t = new Thread(softwareUpdateThread);
        t.start();

        // Hidden password controls and an OK caption are the starting state, and they change only
        // when a check finds a different version.
        jLabelPassword.setVisible(false);
        jPasswordField.setVisible(false);
        jButtonAction.setText("OK");

    }

    /**
     * Translates each progress command into label and button changes and ignores any unknown
     * command; it is invoked on the worker's thread through the listener added in the constructor.
     */
    public void eventOccurred(ActionEvent e) {
        if (e.getActionCommand().equals("check")) {
            jLabelStatus.setText("Checking for Updates...");
        } else if (e.getActionCommand().equals("check.complete")) {
            // Any version string that differs from the Version property counts as an update,
            // whether older or newer; a null result or a matching version is reported as up to
            // date.
            if (softwareUpdateThread.updateInfo != null && !softwareUpdateThread.updateInfo.version.equals(properties.getProperty("Version"))) {
                jLabelStatus.setText("An update is available");
                jLabelPassword.setVisible(true);
                jPasswordField.setVisible(true);
                jButtonAction.setEnabled(true);
                // Among the code shown, only this branch makes the window visible.
                this.setVisible(true);
                jButtonAction.setText("Update");
            } else {
                jButtonAction.setText("OK");
                jLabelStatus.setText("Software is up to date");
            }


        } else if (e.getActionCommand().equals("downloading")) {
            jLabelStatus.setText("Downloading updates...");
        } else if (e.getActionCommand().equals("downloading.failed")) {
            jLabelStatus.setText("Downloading failed. Please try again later.");
        } else if (e.getActionCommand().equals("downloading.complete")) {
            jLabelStatus.setText("Download complete.");
        } else if (e.getActionCommand().equals("unzipping")) {
            jLabelStatus.setText("Extracting files...");
        } else if (e.getActionCommand().equals("unzipping.complete")) {
            jLabelStatus.setText("Extracting files...done.");
        } else if (e.getActionCommand().equals("installing")) {
            jLabelStatus.setText("Installing...");
        } else if (e.getActionCommand().equals("update.complete")) {
            jLabelStatus.setText("Congratulations! Update complete.");
            // The Restart caption sends the next click to the relaunch path instead of closing the
            // window.
            jButtonAction.setText("Restart");
        } else if (e.getActionCommand().equals("update.failed")) {
            jLabelStatus.setText("Update failed. Please try again later.");
            jButtonAction.setText("OK");
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelStatus = new javax.swing.JLabel();
        jButtonAction = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jPasswordField = new javax.swing.JPasswordField();
        jLabelPassword = new javax.swing.JLabel();

        // Closing disposes only this frame and does not stop a worker thread that is already
        // running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Texts and the font come from the application framework's resource map for this class,
        // keyed by component name.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(jalrilin.JalriLinApp.class).getContext().getResourceMap(Updates.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        jLabelStatus.setFont(resourceMap.getFont("jLabelStatus.font")); // NOI18N
        jLabelStatus.setText(resourceMap.getString("jLabelStatus.text")); // NOI18N
        jLabelStatus.setName("jLabelStatus"); // NOI18N

        jButtonAction.setText(resourceMap.getString("jButtonAction.text")); // NOI18N
        jButtonAction.setName("jButtonAction"); // NOI18N
        jButtonAction.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionActionPerformed(evt);
            }
        });

        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jPasswordField.setText(resourceMap.getString("jPasswordField.text")); // NOI18N
        jPasswordField.setName("jPasswordField"); // NOI18N

        jLabelPassword.setText(resourceMap.getString("jLabelPassword.text")); // NOI18N
        jLabelPassword.setName("jLabelPassword"); // NOI18N

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabelPassword, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                    .add(jLabelStatus)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 266, Short.MAX_VALUE)
                        .add(jButtonCancel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jButtonAction))
                    .add(jPasswordField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelStatus)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabelPassword)
                .add(18, 18, 18)
                .add(jPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 171, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jButtonCancel)
                    .add(jButtonAction))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancel only disposes the window, so a job already running carries on.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
            this.dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * The current caption decides the action, so the captions set by eventOccurred steer this
     * handler.
     */
    private void jButtonActionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonActionActionPerformed
        if (jButtonAction.getText().equals("Update")) {
            // Changing the action before starting a new thread makes the same worker run the
            // install job, using the updateInfo kept from the check.
            softwareUpdateThread.action = "update";
            softwareUpdateThread.password = new String(jPasswordField.getPassword());
            Thread t = new Thread(softwareUpdateThread);
            t.start();
        } else if (jButtonAction.getText().equals("Restart")) {
            // Opens a fixed application bundle through the open command and then exits this
            // application.
            ConsoleScripter console = new ConsoleScripter("open");
            console.fireAndForget("/Applications/AcmeDialler.app");
            JalriLinApp.getApplication().exit();
        } else {
            // OK, or any other caption, just closes the window.
            this.dispose();
        }
    }//GEN-LAST:event_jButtonActionActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAction;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JLabel jLabelPassword;
    private javax.swing.JLabel jLabelStatus;
    private javax.swing.JPasswordField jPasswordField;
    // End of variables declaration//GEN-END:variables
}
