/*
 * Builds a modal, fixed-size About dialog whose title and four labels all come from the resource
 * map for this class, one per row, with the close button in the last row. The constructor must run
 * initComponents before making closeButton the default button, since the field is null until then.
 * The button's action is the closeAboutBox method, looked up by name in the application's action
 * map, so Enter or a click disposes the dialog.
 */
package jalrilin;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * Shows the application's title, version, vendor and description from the resource map, with a
 * button that closes the box.
 */
public class JalriLinAboutBox extends JDialog {

    public JalriLinAboutBox(Frame parent) {
        super(parent);
        initComponents();
        getRootPane().setDefaultButton(closeButton);
    }

    @Action
    public void closeAboutBox() {
        dispose();
    }

    private void initComponents() {
        ApplicationContext context = Application.getInstance(JalriLinApp.class).getContext();
        ResourceMap resourceMap = context.getResourceMap(JalriLinAboutBox.class);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(true);
        setResizable(false);
        setName("aboutBox"); // NOI18N
        setTitle(resourceMap.getString("title")); // NOI18N

        // Zero rows and one column make a new row for each component added, so the four labels and
        // the button panel fill five equal rows with 6 pixels between them.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Each name is the key prefix for the label's text and font and also the component name
        // that tests look the label up by.
        String[] labels = {"appTitleLabel", "versionLabel", "vendorLabel", "appDescLabel"};
        for (String name : labels) {
            JLabel label = new JLabel(resourceMap.getString(name + ".text")); // NOI18N
            label.setFont(resourceMap.getFont(name + ".font")); // NOI18N
            label.setName(name); // NOI18N
            panel.add(label);
        }

        closeButton = new JButton();
        closeButton.setAction(context.getActionMap(JalriLinAboutBox.class, this).get("closeAboutBox")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        JPanel buttons = new JPanel();
        buttons.add(closeButton);
        panel.add(buttons);

        getContentPane().add(panel);
        pack();
    }

    private JButton closeButton;
}
