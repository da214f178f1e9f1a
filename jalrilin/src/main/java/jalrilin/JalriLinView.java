/*
 * Shows a small status window for a mobile broadband gateway and keeps it current. A repeating
 * Swing timer starts a background fetch through Series7GetXMLThread, and each completion event
 * arrives in updateUIStatus, which sets icons and labels for the gateway, mobile signal,
 * connection, SIM and Wi-Fi, or opens PIN, PUK, APN or SIM dialogs. Settings come from a
 * PropertyManager loaded in the constructor. When no license key is stored, a second timer makes
 * up to three online registration attempts on worker threads, using the IMEI from the latest
 * successful status. A third timer refreshes the messages window on a configurable interval.
 */
package jalrilin;

import norronia.licensing.LicenseRegister;
import norronia.licensing.RegisterResponse;
import norronia.osx.airport.Airport;
import norronia.osx.airport.WifiNetwork;
import norronia.osx.system_profiler.SystemProfiler;
import norronia.propertymanager.PropertyManager;
import norronia.series7.Series7Data;
import norronia.series7.Series7GetXMLThread;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * The constructor sets up every timer and window, so the class is usable once it returns. Several
 * fields are shared between the Swing timers and the worker threads: needToRegister, imei,
 * properties and registerTimer.
 */
public class JalriLinView extends FrameView {
    
    /**
     * Runs one registration attempt off the Swing thread. It reads the Ethernet MAC address and
     * sends it to the register URL together with the current IMEI and a fixed product code. On
     * success it stores the returned expiry and key, saves the properties and shuts down further
     * retries.
     */
    private class RegisterThread extends Thread {        
        @Override
        public void run() {
            SystemProfiler sys = new SystemProfiler();
            String ethernetmac = sys.getEthernetMac();
            String product = "TBM_MBSIK11";
            
            // imei is only set by a successful status update. Before that, the attempt returns
            // without contacting the server, but registerOnline has still counted it against the
            // three-try limit.
            if(StringUtils.isBlank(imei)) {
                return;
            }
            
            LicenseRegister register = new LicenseRegister(properties.getProperty("RegisterURL"));
            RegisterResponse registerResp = register.register(imei, ethernetmac, product);
            
            // A null response ends this attempt only. The timer keeps running, so the next tick
            // tries again until the retry limit is reached.
            if(registerResp == null) {
                return;
            }
            
            // Only status 1 counts as success. Any other status leaves needToRegister true, so
            // later ticks retry.
            if(registerResp.status == 1) {
                properties.setProperty("Expiry", registerResp.expires);
                properties.setProperty("LicenseKey", registerResp.key);
                properties.save();
                needToRegister = false;
                registerTimer.stop();
            }
        }
    }    
    
    /**
     * Ensures the wrong-SIM dialog appears at most once while the program runs.
     */
    private boolean incorrectSimWarningShown = false;
    static Logger logger = Logger.getLogger(JalriLinView.class);
    private PropertyManager properties;
    /**
     * Set by loadProperties when LicenseKey is empty. Cleared after a successful registration or
     * once the retries are used up.
     */
    private boolean needToRegister = false;
    /**
     * Fires every 300000 ms (five minutes) once started. updateUIStatus starts it with a zero
     * initial delay after the first successful status.
     */
    private final Timer registerTimer;
    /**
     * Counts ticks that reached the attempt branch. It is never reset, so the limit applies to the
     * whole run.
     */
    private int registerRetryCount = 0;
    private RegisterThread registerThread;
    /**
     * Null until the first successful status. It is written on the Swing side and read by
     * RegisterThread.
     */
    private String imei = null;
    /**
     * pinFrame and pukFrame are kept so that a prompt which is still visible is not opened a
     * second time.
     */
    private PinFrame pinFrame;
    private PukFrame pukFrame;
    /**
     * Non-null once the APN dialog has been shown during this run.
     */
    private APNConfig apnConfig;    
    /**
     * Called on each registerTimer tick. Example with no success: ticks at 0, 5 and 10 minutes see
     * counts 0, 1 and 2 and start attempts. The tick at 15 minutes sees count 3, stops the timer
     * and gives up. The counter rises on every call that gets past the first check.
     */
    private void registerOnline() {
        if(!needToRegister) {
            registerTimer.stop();
            return;
        }
        
        if(registerRetryCount < 3) {
            if(registerThread == null) {
                registerThread = new RegisterThread();
            }
            // A Thread object can only be started once, so each attempt wraps the same Runnable in
            // a new Thread. This keeps the network call off the Swing event thread.
            Thread t = new Thread(registerThread);
            t.start();
        } else {
            registerTimer.stop();
            needToRegister = false;
        }
        
        registerRetryCount++;
    }
    
    /**
     * Fills in a default value for each empty setting, then saves. After the first run the stored
     * file therefore holds every one of these keys.
     */
    private void loadProperties() {
        properties = new PropertyManager("com.telstra.netcomm.TBMCM.properties", true);
        if(properties.getProperty("RegisterURL").equals("")) {
            properties.setProperty("RegisterURL", "http://licensing.example/register.php");
        }
        if(properties.getProperty("UpdateURL").equals("")) {
            properties.setProperty("UpdateURL", "http://updates.example/update/update.eu2");
        }
        // An empty key only marks registration as needed. The actual attempt waits for the first
        // successful status, which supplies the IMEI.
        if(properties.getProperty("LicenseKey").equals("")) {
            needToRegister = true;
        }
        // The default of 300000 ms is five minutes. The constructor reads this value for
        // updateMessagesTimer, so it must be set before that timer is built.
        if(properties.getProperty("Messages.UpdateInterval").equals("")) {
            properties.setProperty("Messages.UpdateInterval", "300000");
        }
        properties.save();
    }
    
    /**
     * Reads in 20-byte chunks only while available() reports waiting bytes. The result is whatever
     * has already arrived, not necessarily everything up to end-of-stream. An IOException ends the
     * loop and returns the text read so far, which is an empty string if nothing was read.
     */
    private String readStringFromStream(InputStream inStream) {
        String outputString = "";
        
        try {
            while(inStream.available() > 0) {
                byte[] buffer = new byte[20];
                int read = inStream.read(buffer);
                if(read > 0) {
                    outputString += new String(buffer, 0, read);
                }
            }
        } catch (IOException iOException) {
        }
        
        return outputString;
    }
    
    /**
     * Order matters. loadProperties runs before anything reads properties. initComponents runs
     * before status events can touch the labels. The icon arrays are filled before the first fetch
     * is started, because updateUIStatus indexes them.
     */
    public JalriLinView(SingleFrameApplication app) {
        super(app);

        // Created here but not started. updateUIStatus starts it only when registration is needed.
        registerTimer = new Timer(300000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                registerOnline();
            }
        });
        
        loadProperties();
        // Configures log4j from log.properties, resolved against the working directory.
        PropertyConfigurator.configure("log.properties");
        initComponents();              
        
        // load in our variables from SingleFrameApplication
        ResourceMap resourceMap = getResourceMap();
        windowWidth = resourceMap.getInteger("WindowSize.Normal.Width");
        windowHeight = resourceMap.getInteger("WindowSize.Normal.Height");
        windowExpandedHeight = resourceMap.getInteger("WindowSize.Expanded.Height");
        
        // Resource keys indexed 0 to 5 fill the six-slot icon arrays in order. Index 0 is the
        // emptiest signal picture.
        for(int i=0 ; i<wifiBars.length ; i+=1) {
            wifiBars[i] = resourceMap.getIcon("Wifi.signalIcons["+i+"]");
        }
        for(int i=0 ; i<mobileBars.length ; i+=1) {
            mobileBars[i] = resourceMap.getIcon("Mobile.signalIcons["+i+"]");
        }

        gatewayIcon[0] = resourceMap.getIcon("GatewayDisabled");
        gatewayIcon[1] = resourceMap.getIcon("GatewayEnabled");
        earthIcon[0] = resourceMap.getIcon("EarthDisconnected");
        earthIcon[1] = resourceMap.getIcon("EarthConnected");        

        getXMLThread = new Series7GetXMLThread();
        // Completion events carry the command "Success", "EnterPIN" or "EnterPUK". Any other
        // command is treated as a failed fetch. updateUIStatus handles all of them.
        getXMLThread.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) {
               updateUIStatus(e);
          }
        });

        updateStatusTimer = new Timer(resourceMap.getInteger("RefreshPeriod"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateStatusTimerTicked();
            }
        });
        // Runs one tick immediately, so the first fetch starts without waiting a full
        // RefreshPeriod.
        updateStatusTimerTicked();
        updateStatusTimer.start();

        // The messages window is built and filled once here. After that, updateMessagesTimer
        // refreshes it on the Messages.UpdateInterval period.
        messageWindow = new Messages(this);
        messageWindow.setResizable(false);
        messageWindow.setSize(400, 400);
        messageWindow.refreshBox();        
        
        updateMessagesTimer = new Timer(properties.getPropertyAsInt("Messages.UpdateInterval"), new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if(messageWindow != null) {
                    messageWindow.refreshBox();
                }
            }
        });
        
        // Built up front so that the menu handler usually only needs to show it. The handler still
        // creates it if it is null.
        updateWindow = new Updates(properties);
        updateWindow.setResizable(false);
        updateWindow.setSize(400, 200);
 
        updateMessagesTimer.start();
    }
    
    /**
     * Dispatches on the fetch result's action command. "Success" fills every status field. The PIN
     * and PUK commands open prompts. Any other value resets the display to a disconnected state.
     */
    private void updateUIStatus(ActionEvent e) {
        if(e.getActionCommand().equals("Success")) {
            //Normal success
            jLabelGateway.setIcon(gatewayIcon[1]);
            jLabelGateway2.setIcon(gatewayIcon[1]);
            Series7Data data = getXMLThread.getData();
            // signalStrength is used directly as an index into the six-entry array, so it is
            // expected to be in the range 0 to 5.
            jLabelMobileBars.setIcon(mobileBars[data.ThreeG.signalStrength]);
            jLabelSIM.setText(data.ThreeG.simInfo);
            jLabelIP.setText(data.ThreeG.wanIP);
            jLabelWifiSecurity.setText(data.Wifi.authentication);
            jLabelNetwork.setText(data.ThreeG.network);
            if(data.ThreeG.link.equals("Connected")) {
                jLabelEarth.setIcon(earthIcon[1]);
                jLabelConnectionStatus.setText("Connected");
            } else {
                jLabelEarth.setIcon(earthIcon[0]);
                jLabelConnectionStatus.setText("Not Connected");
                // The APN dialog is offered at most once across runs. It needs the link to be
                // down, a SIM reported as inserted and no dialog already shown. The flag is saved
                // right after setVisible, whatever the dialog's result, because that result is not
                // checked here.
                if(!properties.getPropertyAsBoolean("APNConfigured")) {
                    if(data.ThreeG.simInfo.equals("SIM inserted") && apnConfig == null) {
                        // Show the APN config dialog once
                        apnConfig = new APNConfig();
                        apnConfig.setVisible(true);
                        properties.setProperty("APNConfigured", "True");
                        properties.save();
                    }
                }
                // Shown only on a failed link, and only the first time during the run. The flag is
                // not saved, so a restart can show the warning again.
                if(data.ThreeG.simInfo.equals("Incorrect SIM") && !incorrectSimWarningShown) {
                    JOptionPane.showMessageDialog(mainPanel, "You have inserted a wrong SIM, please use a valid Telstra SIM.", "Incorrect SIM", JOptionPane.ERROR_MESSAGE);
                    incorrectSimWarningShown = true;
                }
            }
            
            // Stored trimmed for RegisterThread. A blank value makes each registration attempt
            // return early.
            imei = data.ThreeG.imei.trim();
            updateWifi(data.Wifi.ssid);
            
            // The isRunning check stops each refresh from restarting the timer. A zero initial
            // delay makes the first attempt immediate. Later attempts follow the 300000 ms delay.
            if(needToRegister && !registerTimer.isRunning()) {
                registerTimer.setInitialDelay(0);
                registerTimer.start();
            }
        } else if(e.getActionCommand().equals("EnterPIN")) {
            // A new prompt is made only when there is none yet or the previous one is hidden.
            // Repeated EnterPIN events while a prompt is open therefore do not stack windows. Each
            // new prompt receives the remembered PIN from the fetch thread.
            if(pinFrame == null) {
                pinFrame = new PinFrame(getXMLThread.getRememberPinCode());
                pinFrame.setVisible(true);
            } else {
                if(!pinFrame.isVisible()) {
                    pinFrame = new PinFrame(getXMLThread.getRememberPinCode());
                    pinFrame.setVisible(true);
                }
            }
        } else if(e.getActionCommand().equals("EnterPUK")) {
            // Same rule as the PIN prompt. The PUK prompt takes no arguments.
            if(pukFrame == null) {
                pukFrame = new PukFrame();
                pukFrame.setVisible(true);
            } else {
                if(!pukFrame.isVisible()) {
                    pukFrame = new PukFrame();
                    pukFrame.setVisible(true);
                }
            }
        } else {
            // Failure case: gateway and earth show their off icons, both link pictures are hidden,
            // mobile bars drop to index 0 and the text fields are cleared.
            jLabelGateway.setIcon(gatewayIcon[0]);
            jLabelGateway2.setIcon(gatewayIcon[0]);
            jLabelEarth.setIcon(earthIcon[0]);
            jLabelConnectionStatus.setText("Not Connected");
            jLabelWifiBars.setVisible(false);
            jLabelCable.setVisible(false);
            jLabelMobileBars.setIcon(mobileBars[0]);
            jLabelSIM.setText("");
            jLabelIP.setText("");
            jLabelWifiSecurity.setText("");
            jLabelNetwork.setText("");
        }
    }
    
    /**
     * Decides between the Wi-Fi bars and the cable picture. The Airport helper is created lazily
     * on first use. No current Wi-Fi info shows the cable.
     */
    private void updateWifi(String gatewaySSID) {
        if(airport == null) {
            airport = new Airport();
        }
        WifiNetwork wifi = airport.getCurrentInfo();
        if(wifi == null) {
            jLabelWifiBars.setVisible(false);
            jLabelCable.setVisible(true);
            return;
        }
        
        // Bars are shown only when the Mac is joined to the same SSID the gateway reports. Joined
        // to any other network, it shows the cable picture instead.
        if(gatewaySSID.equals(wifi.SSID)) {
            jLabelWifiBars.setVisible(true);
            jLabelCable.setVisible(false);
            updateWifiSignal(wifi.RSSI);
        } else {
            jLabelWifiBars.setVisible(false);
            jLabelCable.setVisible(true);
        }
    }
    
    /**
     * Maps RSSI in dBm to a bar icon in 10 dB steps. For example, -55 gives index 5, -65 gives 4,
     * -95 gives 1, and anything below -100, such as -101, gives 0.
     */
    private void updateWifiSignal(int signal) {
        Icon tempIcon;
        if(signal >= -60) tempIcon = wifiBars[5];
        else if(signal >= -70) tempIcon = wifiBars[4];
        else if(signal >= -80) tempIcon = wifiBars[3];
        else if(signal >= -90) tempIcon = wifiBars[2];
        else if(signal >= -100) tempIcon = wifiBars[1];
        else tempIcon = wifiBars[0];
        jLabelWifiBars.setIcon(tempIcon);
    }
    
    /**
     * Allows at most one fetch at a time. A new worker starts only when the previous one has
     * finished, so a slow fetch makes later ticks do nothing. On the first call, the fresh
     * unstarted thread is not alive, so it is replaced and started at once.
     */
    private void updateStatusTimerTicked() {
        if(thread == null) {
            thread = new Thread(getXMLThread);
        }
        if(!thread.isAlive()) {
            thread = new Thread(getXMLThread);
            thread.start();
        }        
    }
    
    /**
     * Zero or a negative count shows the plain label. For example, 3 shows "Messages (3)".
     */
    public void setNewMessages(int n) {
        if(n > 0) {
            jLabelMessages.setText(String.format("Messages (%d)", n));
        } else {
            jLabelMessages.setText("Messages");
        }
    }
    
    /**
     * Bound to the About menu item through the action map. The dialog is built once, centred on
     * the main frame, then reused.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = JalriLinApp.getApplication().getMainFrame();
            aboutBox = new JalriLinAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        JalriLinApp.getApplication().show(aboutBox);
    }    
    
    /**
     * Builds the fixed-position layout. Each label's icon, text and font come from this class's
     * resource map, and each is placed at absolute pixel coordinates.
     */
    private void initComponents() {
 
        mainPanel = new JPanel();
        jLabel4 = new JLabel();
        jLabelShowHide = new JLabel();
        jLabelMessages = new JLabel();
        jLabelGateway = new JLabel();
        jLabelMobileBars = new JLabel();
        jLabelEarth = new JLabel();
        jLabelConnectionStatus = new JLabel();
        jLabelHeading1 = new JLabel();
        jLabelHeading2 = new JLabel();
        jLabel1 = new JLabel();
        jLabelSIM = new JLabel();
        jLabel2 = new JLabel();
        jLabelNetwork = new JLabel();
        jLabel3 = new JLabel();
        jLabel5 = new JLabel();
        jLabelIP = new JLabel();
        jLabelWifiSecurity = new JLabel();
        jLabelWifiBars = new JLabel();
        jLabelLaptop = new JLabel();
        jLabelGateway2 = new JLabel();
        jLabelCable = new JLabel();
        jLabelBG = new JLabel();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        jMenuItemCheckUpdates = new JMenuItem();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new AbsoluteLayout());

        ResourceMap resourceMap = Application.getInstance(JalriLinApp.class).getContext().getResourceMap(JalriLinView.class);
        jLabel4.setIcon(resourceMap.getIcon("jLabel4.icon")); // NOI18N
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N
        mainPanel.add(jLabel4, new AbsoluteConstraints(10, 10, -1, -1));

        jLabelShowHide.setFont(resourceMap.getFont("jLabelShowHide.font")); // NOI18N
        jLabelShowHide.setForeground(resourceMap.getColor("jLabelShowHide.foreground")); // NOI18N
        jLabelShowHide.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelShowHide.setText(resourceMap.getString("jLabelShowHide.text")); // NOI18N
        jLabelShowHide.setName("jLabelShowHide"); // NOI18N
        // Clicking this label toggles the window between its normal and expanded heights.
        jLabelShowHide.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jLabelShowHideMouseClicked(evt);
            }
        });
        mainPanel.add(jLabelShowHide, new AbsoluteConstraints(140, 150, 160, -1));

        jLabelMessages.setFont(resourceMap.getFont("jLabelMessages.font")); // NOI18N
        jLabelMessages.setIcon(resourceMap.getIcon("jLabelMessages.icon")); // NOI18N
        jLabelMessages.setText(resourceMap.getString("jLabelMessages.text")); // NOI18N
        jLabelMessages.setName("jLabelMessages"); // NOI18N
        // Clicking the messages label opens the messages window built in the constructor.
        jLabelMessages.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jLabelMessagesMouseClicked(evt);
            }
        });
        mainPanel.add(jLabelMessages, new AbsoluteConstraints(20, 140, -1, 34));

        jLabelGateway.setIcon(resourceMap.getIcon("jLabelGateway.icon")); // NOI18N
        jLabelGateway.setText(resourceMap.getString("jLabelGateway.text")); // NOI18N
        jLabelGateway.setName("jLabelGateway"); // NOI18N
        mainPanel.add(jLabelGateway, new AbsoluteConstraints(30, 40, -1, -1));

        jLabelMobileBars.setIcon(resourceMap.getIcon("jLabelMobileBars.icon")); // NOI18N
        jLabelMobileBars.setText(resourceMap.getString("jLabelMobileBars.text")); // NOI18N
        jLabelMobileBars.setName("jLabelMobileBars"); // NOI18N
        mainPanel.add(jLabelMobileBars, new AbsoluteConstraints(140, 50, -1, -1));

        jLabelEarth.setIcon(resourceMap.getIcon("jLabelEarth.icon")); // NOI18N
        jLabelEarth.setText(resourceMap.getString("jLabelEarth.text")); // NOI18N
        jLabelEarth.setName("jLabelEarth"); // NOI18N
        mainPanel.add(jLabelEarth, new AbsoluteConstraints(230, 50, -1, -1));

        jLabelConnectionStatus.setFont(resourceMap.getFont("jLabelConnectionStatus.font")); // NOI18N
        jLabelConnectionStatus.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelConnectionStatus.setText(resourceMap.getString("jLabelConnectionStatus.text")); // NOI18N
        jLabelConnectionStatus.setName("jLabelConnectionStatus"); // NOI18N
        mainPanel.add(jLabelConnectionStatus, new AbsoluteConstraints(75, 110, 181, -1));

        jLabelHeading1.setFont(resourceMap.getFont("jLabelHeading1.font")); // NOI18N
        jLabelHeading1.setForeground(resourceMap.getColor("jLabelHeading1.foreground")); // NOI18N
        jLabelHeading1.setText(resourceMap.getString("jLabelHeading1.text")); // NOI18N
        jLabelHeading1.setName("jLabelHeading1"); // NOI18N
        mainPanel.add(jLabelHeading1, new AbsoluteConstraints(30, 194, -1, 20));

        jLabelHeading2.setFont(resourceMap.getFont("jLabelHeading2.font")); // NOI18N
        jLabelHeading2.setForeground(resourceMap.getColor("jLabelHeading2.foreground")); // NOI18N
        jLabelHeading2.setText(resourceMap.getString("jLabelHeading2.text")); // NOI18N
        jLabelHeading2.setName("jLabelHeading2"); // NOI18N
        mainPanel.add(jLabelHeading2, new AbsoluteConstraints(30, 320, -1, -1));

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        mainPanel.add(jLabel1, new AbsoluteConstraints(50, 220, -1, -1));

        jLabelSIM.setFont(resourceMap.getFont("jLabelSIM.font")); // NOI18N
        jLabelSIM.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelSIM.setText(resourceMap.getString("jLabelSIM.text")); // NOI18N
        jLabelSIM.setName("jLabelSIM"); // NOI18N
        mainPanel.add(jLabelSIM, new AbsoluteConstraints(150, 220, 120, -1));

        jLabel2.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        mainPanel.add(jLabel2, new AbsoluteConstraints(50, 240, -1, -1));

        jLabelNetwork.setFont(resourceMap.getFont("jLabelNetwork.font")); // NOI18N
        jLabelNetwork.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelNetwork.setText(resourceMap.getString("jLabelNetwork.text")); // NOI18N
        jLabelNetwork.setName("jLabelNetwork"); // NOI18N
        mainPanel.add(jLabelNetwork, new AbsoluteConstraints(150, 240, 120, -1));

        jLabel3.setFont(resourceMap.getFont("jLabel3.font")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        mainPanel.add(jLabel3, new AbsoluteConstraints(50, 260, -1, -1));

        jLabel5.setFont(resourceMap.getFont("jLabel5.font")); // NOI18N
        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        mainPanel.add(jLabel5, new AbsoluteConstraints(50, 280, -1, -1));

        jLabelIP.setFont(resourceMap.getFont("jLabelIP.font")); // NOI18N
        jLabelIP.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelIP.setText(resourceMap.getString("jLabelIP.text")); // NOI18N
        jLabelIP.setName("jLabelIP"); // NOI18N
        mainPanel.add(jLabelIP, new AbsoluteConstraints(180, 260, 90, -1));

        jLabelWifiSecurity.setFont(resourceMap.getFont("jLabelWifiSecurity.font")); // NOI18N
        jLabelWifiSecurity.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelWifiSecurity.setText(resourceMap.getString("jLabelWifiSecurity.text")); // NOI18N
        jLabelWifiSecurity.setName("jLabelWifiSecurity"); // NOI18N
        mainPanel.add(jLabelWifiSecurity, new AbsoluteConstraints(160, 280, 110, -1));

        jLabelWifiBars.setIcon(resourceMap.getIcon("jLabelWifiBars.icon")); // NOI18N
        jLabelWifiBars.setText(resourceMap.getString("jLabelWifiBars.text")); // NOI18N
        jLabelWifiBars.setName("jLabelWifiBars"); // NOI18N
        mainPanel.add(jLabelWifiBars, new AbsoluteConstraints(140, 360, -1, -1));

        jLabelLaptop.setIcon(resourceMap.getIcon("jLabelLaptop.icon")); // NOI18N
        jLabelLaptop.setText(resourceMap.getString("jLabelLaptop.text")); // NOI18N
        jLabelLaptop.setName("jLabelLaptop"); // NOI18N
        mainPanel.add(jLabelLaptop, new AbsoluteConstraints(40, 350, -1, -1));

        jLabelGateway2.setIcon(resourceMap.getIcon("jLabelGateway2.icon")); // NOI18N
        jLabelGateway2.setText(resourceMap.getString("jLabelGateway2.text")); // NOI18N
        jLabelGateway2.setName("jLabelGateway2"); // NOI18N
        mainPanel.add(jLabelGateway2, new AbsoluteConstraints(210, 350, -1, -1));

        jLabelCable.setIcon(resourceMap.getIcon("jLabelCable.icon")); // NOI18N
        jLabelCable.setText(resourceMap.getString("jLabelCable.text")); // NOI18N
        jLabelCable.setName("jLabelCable"); // NOI18N
        mainPanel.add(jLabelCable, new AbsoluteConstraints(50, 380, -1, 20));

        // Added last, so Swing paints it behind every other label. It spans the full 330 by 460
        // panel as the background picture.
        jLabelBG.setIcon(resourceMap.getIcon("jLabelBG.icon")); // NOI18N
        jLabelBG.setText(resourceMap.getString("jLabelBG.text")); // NOI18N
        jLabelBG.setVerticalAlignment(SwingConstants.TOP);
        jLabelBG.setName("jLabelBG"); // NOI18N
        jLabelBG.setPreferredSize(null);
        mainPanel.add(jLabelBG, new AbsoluteConstraints(0, 0, 330, 460));

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        jMenuItemCheckUpdates.setText(resourceMap.getString("jMenuItemCheckUpdates.text")); // NOI18N
        jMenuItemCheckUpdates.setName("jMenuItemCheckUpdates"); // NOI18N
        jMenuItemCheckUpdates.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemCheckUpdatesActionPerformed(evt);
            }
        });
        fileMenu.add(jMenuItemCheckUpdates);

        // "quit" comes from the application framework. "showAboutBox" is the @Action method in
        // this class.
        ActionMap actionMap = Application.getInstance(JalriLinApp.class).getContext().getActionMap(JalriLinView.class, this);
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N
        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);
        menuBar.add(helpMenu);

        setComponent(mainPanel);
        setMenuBar(menuBar);
    }

    /**
     * The toggle state is read from the label's text. Text starting with "Show" means collapsed.
     * If the initial resource text does not start with "Show", the first click collapses the
     * window instead of expanding it.
     */
    private void jLabelShowHideMouseClicked(MouseEvent evt) {
        if(jLabelShowHide.getText().startsWith("Show")) {
            jLabelShowHide.setText("Hide Connection Details");
            JalriLinApp.getApplication().getMainFrame().setSize(windowWidth, windowExpandedHeight);
        } else {
            jLabelShowHide.setText("Show Connection Details");
            JalriLinApp.getApplication().getMainFrame().setSize(windowWidth, windowHeight);
        }
    }

    private void jLabelMessagesMouseClicked(MouseEvent evt) {
        messageWindow.setVisible(true);
    }

    /**
     * Resets the size and non-resizable setting on each open before showing the shared Updates
     * window.
     */
    private void jMenuItemCheckUpdatesActionPerformed(ActionEvent evt) {
        if(updateWindow == null) {
            updateWindow = new Updates(properties);
        }
        
        updateWindow.setResizable(false);
        updateWindow.setSize(400, 200);        
        JalriLinApp.getApplication().show(updateWindow);
    }

    /**
     * wifiBars and mobileBars run from index 0, weakest, to index 5, strongest.
     */
    private final Icon[] wifiBars = new Icon[6];
    private final Icon[] mobileBars = new Icon[6];
    /**
     * gatewayIcon and earthIcon use index 0 for the disabled or disconnected picture and index 1
     * for the enabled or connected one.
     */
    private final Icon[] gatewayIcon = new Icon[2];
    private final Icon[] earthIcon = new Icon[2];
    private JDialog aboutBox;
    private Series7GetXMLThread getXMLThread;
    private final Timer updateStatusTimer;
    private final Timer updateMessagesTimer;
    /**
     * The current fetch worker. updateStatusTimerTicked replaces it only after it has finished.
     */
    private Thread thread;
    private Airport airport;

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private JPanel mainPanel;
    private JLabel jLabel4;
    private JLabel jLabelShowHide;
    private JLabel jLabelMessages;
    private JLabel jLabelGateway;
    private JLabel jLabelMobileBars;
    private JLabel jLabelEarth;
    private JLabel jLabelConnectionStatus;
    private JLabel jLabelHeading1;
    private JLabel jLabelHeading2;
    private JLabel jLabel1;
    private JLabel jLabelSIM;
    private JLabel jLabel2;
    private JLabel jLabelNetwork;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLabelIP;
    private JLabel jLabelWifiSecurity;
    private JLabel jLabelWifiBars;
    private JLabel jLabelLaptop;
    private JLabel jLabelGateway2;
    private JLabel jLabelCable;
    private JLabel jLabelBG;
    private JMenuItem jMenuItemCheckUpdates;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})        
    private JMenuBar menuBar;
    /**
     * Read from resources in the constructor. The show and hide toggle switches between
     * windowHeight and windowExpandedHeight and keeps the same width.
     */
    private final int windowWidth;
    private final int windowHeight;
    private final int windowExpandedHeight;
    private Messages messageWindow;
    private Updates updateWindow;
}
