/*
 * Shows a window that lists messages in a table above a preview pane, with the loading and
 * deleting done on a background thread. Refresh and Delete set the action (and, for a delete, the
 * selected rows) on one shared UpdateSmsThread and start it on a new Thread. They are ignored
 * while an earlier run is still alive. The worker reports through ActionEvents whose command text
 * is a status. "Success" or UpdateSmsThread.FAILED ends a pass: the table model is rebuilt from
 * the worker's message list, the columns are resized, the selection is reset, the buttons are
 * enabled again and the parent view gets the new-message count. Choosing a row shows that
 * message's HTML in the preview pane.
 */
package jalrilin;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Messages extends javax.swing.JFrame {

    /**
     * One Runnable reused for every run, so its message list and counts carry over between passes.
     */
    private UpdateSmsThread updateSmsThread;
    /**
     * The most recently started thread. runThread checks whether it is alive so that only one pass
     * runs at a time.
     */
    private Thread t;
    /**
     * Null until the first pass ends; after that it is updated in place instead of being replaced.
     */
    private SmsTableModel tableModel;
    private DefaultListSelectionModel boxSelection;
    /**
     * Receives the new-message count at the end of each pass.
     */
    private JalriLinView parent;

    /** Creates new form Messages */
    public Messages(JalriLinView parent) {
        initComponents();
        this.parent = parent;

        this.updateSmsThread = new UpdateSmsThread();
        // Every status the worker reports arrives here; smsUpdateEvent sorts passes that have
        // ended from progress text.
        this.updateSmsThread.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                smsUpdateEvent(e);
            }
        });

        Dimension d = jTableMessages.getSize();
        int width = (int) d.getWidth();

        // The second column is fixed at 100 px and the first takes the rest. With a table 400 px
        // wide, for example, the columns get 300 and 100.
        jTableMessages.getColumnModel().getColumn(0).setPreferredWidth(width - 100);
        jTableMessages.getColumnModel().getColumn(1).setPreferredWidth(100);
        

        // The row listener is attached to this model, so replacing the model would drop it.
        // smsUpdateEvent therefore attaches a new listener to each new model.
        boxSelection = new DefaultListSelectionModel();
        boxSelection.addListSelectionListener(new ListListener());
        jTableMessages.setSelectionModel(boxSelection);

    }
    
    private class ListListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent event) {
            // With no row selected, getSelectedRow() is -1 and there is nothing to show.
            if (jTableMessages.getSelectedRow() < 0) {
                return;
            }
            // The selected row is used directly as an index into the worker's list. This depends
            // on the table rows following that list's order, and the model is built from that same
            // list.
            jEditorPane.setText(updateSmsThread.getMessages().get(jTableMessages.getSelectedRow()).toHTML());
        }
    }

    private void smsUpdateEvent(ActionEvent e) {
        // "Success" and the failure status end a pass: they refresh the table and enable the
        // buttons again. Any other command text is shown as the status message.
        if (e.getActionCommand().equals("Success") || e.getActionCommand().equals(UpdateSmsThread.FAILED)) {
            jButtonRefresh.setEnabled(true);
            jButtonDelete.setEnabled(true);

            if (tableModel == null) {
                tableModel = new SmsTableModel(updateSmsThread.getMessages());
            } else {
                tableModel.UpdateSmsList(updateSmsThread.getMessages());
            }

            // Setting the model again makes the table rebuild its columns, which is why the widths
            // are applied again below.
            jTableMessages.setModel(tableModel);

            Dimension d = jTableMessages.getSize();
            int width = (int) d.getWidth();

            jTableMessages.getColumnModel().getColumn(0).setPreferredWidth(width - 100);
            jTableMessages.getColumnModel().getColumn(1).setPreferredWidth(100);


            // A fresh, empty selection model clears any row chosen before the pass, so the stale
            // row index is not carried over to the new list.
            boxSelection = new DefaultListSelectionModel();
            boxSelection.addListSelectionListener(new ListListener());
            jTableMessages.setSelectionModel(boxSelection);

            // Reinstalls the table's UI delegate so that it repaints with the new model and sizes.
            jTableMessages.updateUI();

            // A failure stays in view; a success clears the status.
            jLabelStatus.setText(e.getActionCommand().equals("Success") ? "" : e.getActionCommand());

            // The parent's unread count is updated after each pass; a failed one leaves it as it
            // was.
            parent.setNewMessages(updateSmsThread.getNewMessageCount());
        } else {
            jLabelStatus.setText(e.getActionCommand());
        }
    }

    /**
     * Reads the shared worker's count directly, without starting a pass.
     */
    public int getNewMessageCount() {
        return updateSmsThread.getNewMessageCount();
    }

    public void refreshBox() {

        // Both buttons stay disabled until the worker reports "Success" or FAILED.
        jButtonRefresh.setEnabled(false);
        jButtonDelete.setEnabled(false);
        // Set before the thread starts, so the worker reads this action when it runs.
        updateSmsThread.action = "update";
        runThread();
    }

    public void deleteMessage() {

        jButtonRefresh.setEnabled(false);
        jButtonDelete.setEnabled(false);
        updateSmsThread.action = "delete";
        // These are view row indices; with no row selected the array is empty.
        updateSmsThread.ids = jTableMessages.getSelectedRows();
        runThread();
    }

    private void runThread() {
        // A request made while a pass is still running is dropped without notice. The buttons,
        // already disabled, are enabled again when that running pass ends.
        if (t != null && t.isAlive()) {
            return;
        }

        // Each run needs a new Thread because a Thread can be started only once, while the
        // Runnable stays the same.
        t = new Thread(updateSmsThread);
        t.start();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jToolBar1 = new javax.swing.JToolBar();
        jButtonRefresh = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        jButtonDelete = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableMessages = new javax.swing.JTable();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        jEditorPane = new javax.swing.JEditorPane();
        jLabelStatus = new javax.swing.JLabel();

        setName("Form"); // NOI18N

        jToolBar1.setRollover(true);
        jToolBar1.setName("jToolBar1"); // NOI18N

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(jalrilin.JalriLinApp.class).getContext().getResourceMap(Messages.class);
        jButtonRefresh.setText(resourceMap.getString("jButtonRefresh.text")); // NOI18N
        jButtonRefresh.setFocusable(false);
        jButtonRefresh.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonRefresh.setName("jButtonRefresh"); // NOI18N
        jButtonRefresh.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRefreshActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonRefresh);

        jSeparator1.setName("jSeparator1"); // NOI18N
        jToolBar1.add(jSeparator1);

        jButtonDelete.setText(resourceMap.getString("jButtonDelete.text")); // NOI18N
        jButtonDelete.setFocusable(false);
        jButtonDelete.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonDelete.setName("jButtonDelete"); // NOI18N
        jButtonDelete.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonDelete);

        // The table gets the top 170 px of the split and the preview pane gets the rest.
        jSplitPane1.setDividerLocation(170);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setName("jSplitPane1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTableMessages.setBackground(resourceMap.getColor("jTableMessages.background")); // NOI18N
        jTableMessages.setFont(resourceMap.getFont("jTableMessages.font")); // NOI18N
        // A placeholder of four empty rows. smsUpdateEvent replaces it with the message model
        // after the first pass.
        jTableMessages.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null},
                {null, null},
                {null, null},
                {null, null}
            },
            new String [] {
                "Message Summary", "Date"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Every column returns false, so no cell can be edited in place.
                return canEdit [columnIndex];
            }
        });
        jTableMessages.setName("jTableMessages"); // NOI18N
        jScrollPane1.setViewportView(jTableMessages);

        jSplitPane1.setTopComponent(jScrollPane1);

        jTabbedPane1.setName("jTabbedPane1"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        jEditorPane.setContentType(resourceMap.getString("jEditorPane.contentType")); // NOI18N
        jEditorPane.setEditable(false);
        jEditorPane.setFont(resourceMap.getFont("jEditorPane.font")); // NOI18N
        jEditorPane.setName("jEditorPane"); // NOI18N
        jScrollPane2.setViewportView(jEditorPane);

        // The key read here differs from the component's name; the text comes from whatever the
        // resource file holds under that key.
        jEditorPane.getAccessibleContext().setAccessibleDescription(resourceMap.getString("jEditorPane1.AccessibleContext.accessibleDescription")); // NOI18N

        jTabbedPane1.addTab(resourceMap.getString("jScrollPane2.TabConstraints.tabTitle"), jScrollPane2); // NOI18N

        jSplitPane1.setRightComponent(jTabbedPane1);

        jLabelStatus.setForeground(resourceMap.getColor("jLabelStatus.foreground")); // NOI18N
        jLabelStatus.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelStatus.setText(resourceMap.getString("jLabelStatus.text")); // NOI18N
        jLabelStatus.setName("jLabelStatus"); // NOI18N

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jSplitPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 389, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
                .add(jToolBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(165, Short.MAX_VALUE)
                .add(jLabelStatus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 219, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(5, 5, 5))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jToolBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(layout.createSequentialGroup()
                        .add(5, 5, 5)
                        .add(jLabelStatus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .add(3, 3, 3)
                .add(jSplitPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonRefreshActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRefreshActionPerformed
        refreshBox();
    }//GEN-LAST:event_jButtonRefreshActionPerformed

    private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteActionPerformed
        deleteMessage();
    }//GEN-LAST:event_jButtonDeleteActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton jButtonDelete;
    private javax.swing.JButton jButtonRefresh;
    private javax.swing.JEditorPane jEditorPane;
    private javax.swing.JLabel jLabelStatus;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTable jTableMessages;
    private javax.swing.JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
}
