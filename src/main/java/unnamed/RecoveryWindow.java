/*
 * Builds and runs a fixed-size Swing window for recovering data from device backup folders, with a
 * left panel to pick a backup and a destination, a details panel, an item-count panel that trades
 * places with a password panel, and a registration panel. showWindow reads the license state,
 * builds every component through buildUi and rightPanelSetup, then adds the root panel to a lazily
 * created frame and centres it. This object listens to every button and to the backup combo box.
 * actionPerformed checks the inputs, highlights the first missing one, and hands long work to new
 * threads running BackupDecryptor, LoadBackupTask or RecoveryTask, each given this window. The
 * protected methods and protected static value labels give that other code a way to change the
 * loading indicator, the password result, the shown panel and the detail texts.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Recovery GUI
 * All UI rendering is done via Java Swing
 *
 */
public final class RecoveryWindow extends JFrame implements ActionListener {

    /**
     * Filled lazily by getInstance with a second RecoveryWindow. That object is the frame that
     * gets shown, titled, resized and disposed, while this object builds the components and
     * receives their events. The second object's own instance field stays null.
     */
    private RecoveryWindow instance = null;
    private JPanel rootPanel;
    private JPanel leftPanel;
    private JPanel detailsPanel;
    private JPanel backupInfoPanel;
    private JPanel passwordPanel;
    private JPanel registrationPanel;
    private JSeparator topSeparator;
    private JSeparator infoSeparator;
    private JSeparator passwordSeparator;
    private ActionButton recoverButton;
    private ActionButton exitButton;
    private ActionButton browseButton;

    private ActionButton copySoftwareIdButton;
    private ActionButton registerButton;

    private ActionButton decryptButton;

    private AutoWidthComboBox backupCombo;
    private InputField destinationField;
    private InputField emailField;
    private InputField serialKeyField;
    private InputField softwareIdField;

    private InputField passwordField;

    private ImageIcon loaderIcon;

    private ImageIcon iphoneIcon;
    private ImageIcon ipodIcon;
    private ImageIcon ipadIcon;

    private ImageIcon contactsIcon;
    private ImageIcon photoIcon;
    private ImageIcon videoIcon;
    private ImageIcon historyIcon;
    private ImageIcon textIcon;
    private ImageIcon notesIcon;
    private ImageIcon voiceMemoIcon;
    private ImageIcon remindersIcon;

    private JLabel loadingLabel;
    private JLabel statusIconLabel;

    private JLabel passwordStatusLabel;

    private MessageLabel backupHintLabel;
    private MessageLabel recoverToLabel;
    private MessageLabel defaultFolderLabel;
    private MessageLabel helpLink;
    private MessageLabel helpIconLink;

    private MessageLabel deviceLabel;
    private MessageLabel firmwareLabel;
    private MessageLabel imeiLabel;
    private MessageLabel dateLabel;

    private MessageLabel registerTitle;
    private MessageLabel emailLabel;
    private MessageLabel serialKeyLabel;
    private MessageLabel softwareIdLabel;
    private MessageLabel buyNowLink;
    private MessageLabel purchaseUrlLink;
    private MessageLabel supportLink;

    private MessageLabel statusLabel;
    private MessageLabel passwordPrompt;
    /**
     * Static, like the title and value labels below, so all RecoveryWindow objects share one
     * reference and each buildUi call replaces it with a new label.
     */
    private static MessageLabel messageLabel;

    /**
     * Value cells of the details panel, empty until set. Being protected static, they can be
     * reached from other classes in the package without a window reference.
     */
    protected static MessageLabel deviceValue;
    protected static MessageLabel firmwareValue;
    protected static MessageLabel imeiValue;
    protected static MessageLabel dateValue;
    protected static MessageLabel statusValue;

    private static JLabel backupDetailsTitle;
    private static JLabel passwordTitle;

    private static JLabel contactsIconLabel;
    /**
     * Each count cell sits to the right of its icon label in the backup info grid; the icon labels
     * are private, the counts protected.
     */
    protected static JLabel contactsValue;
    private static JLabel photoIconLabel;
    protected static JLabel photoValue;
    private static JLabel videoIconLabel;
    protected static JLabel videoValue;
    private static JLabel textIconLabel;
    protected static JLabel textValue;
    private static JLabel notesIconLabel;
    protected static JLabel notesValue;
    private static JLabel historyIconLabel;
    protected static JLabel historyValue;
    private static JLabel voiceMemoIconLabel;
    protected static JLabel voiceMemoValue;
    private static JLabel remindersIconLabel;
    protected static JLabel remindersValue;

    private GroupLayout backupInfoLayout;
    private GroupLayout passwordLayout;
    private JLabel deviceIconLabel;

    /**
     * baseFont is used by most labels, buttons and the combo box. smallFont is only used for the
     * copy button on Windows, which gets baseFont on other systems.
     */
    protected static Font baseFont = new Font("Arial", Font.PLAIN, 13);
    private static Font smallFont = new Font("Arial", Font.PLAIN, 12);
    private Font titleFont = new Font("Arial", Font.BOLD, 16);

    /**
     * Starting value only; showWindow replaces it with a link that also carries a prefilled
     * subject and a body ending in the software id.
     */
    String supportMailto = "mailto:support@northwind.example";

    /**
     * Keys are the placeholder text and each folder name from BackupManager, and values are the
     * marker path or the root directory joined to the name with a slash.
     */
    private Hashtable backupPaths;
    /**
     * Reset to zero at the start of buildUi. While it is zero, the default folder label says "no"
     * backups instead of a count.
     */
    protected static int backupCount = 0;

    /**
     * Read in showWindow before the UI is built and read again after a successful activation. It
     * decides the window height and title, the boolean handed to BackupDecryptor and RecoveryTask,
     * hints after a correct password, and whether setControlsEnabled touches the registration
     * controls.
     */
    boolean registered = false;

    /**
     * Cleared together with currentBackup whenever the combo box selection changes, before a new
     * load starts.
     */
    protected boolean backupLoaded = false;
    protected BackupIndex currentBackup = null;

    /**
     * Loaded as field initializers, so they exist before buildUi runs; all dialogs and
     * statusIconLabel reuse these four icons.
     */
    private Icon errorIcon = new ImageIcon(ImageLoader.loadImage("error.png"));
    private Icon warningIcon = new ImageIcon(ImageLoader.loadImage("warning.png"));
    private Icon infoIcon = new ImageIcon(ImageLoader.loadImage("info.png"));
    private Icon successIcon = new ImageIcon(ImageLoader.loadImage("success.png"));

    /**
     * Counts backups whose summary check did not return "false". In buildUi a value above zero
     * makes the first such backup, at combo index 2, the initial selection.
     */
    private int validBackupCount = 0;

    /**
     * Each text field gets its own document instance through setDocument right after the field is
     * created; all three take 100 as their constructor argument.
     */
    private LengthLimitedDocument passwordDocument = new LengthLimitedDocument(100);
    private LengthLimitedDocument serialKeyDocument = new LengthLimitedDocument(100);
    private LengthLimitedDocument emailDocument = new LengthLimitedDocument(100);

    /**
     * Construction and display happen on the Swing event dispatch thread, where Swing components
     * are meant to be created and changed.
     */
    public static void main(String[] args) {
        javax.swing.SwingUtilities.invokeLater(() -> new RecoveryWindow().showWindow());
    }

    /**
     * Creates the left-panel components, fills the backup combo box and lays out the left panel,
     * then calls rightPanelSetup for the other panels. It has to run after registered is set and
     * after the frame instance exists, because rightPanelSetup ends by applying the registered
     * state to that frame. It also has to run before rootPanel is added to the frame.
     */
    private void buildUi() {

        rootPanel = new JPanel();
        rootPanel.setBorder(null);
        // The frame's content pane has its layout set to null in showWindow, so this explicit size
        // and position are what place the root panel inside the frame.
        rootPanel.setSize(650, 600);
        rootPanel.setLocation(0, 0);
        rootPanel.setBackground(new Color(0xF7F7F7));

        leftPanel = new JPanel();
        leftPanel.setBorder(null);
        // Only provisional; once the panel is inside rootPanel, the root GroupLayout sets its
        // bounds.
        leftPanel.setSize(350, 200);
        leftPanel.setLocation(0, 0);
        leftPanel.setBackground(new Color(0xf7f7f7));

        backupCount = 0;

        // Folder names under the backup root. The combo box list treats a null or empty result as
        // no backups found.
        String[] backups = BackupManager.listBackupFolders();

        backupPaths = new Hashtable();

        // The two fixed entries take indices 0 and 1, so backups found on disk start at index 2.
        BackupItem[] items = new BackupItem[2];

        backupPaths.put("Select a backup folder from your computer", "OpenBackup");

        if (backups != null && backups.length > 0) {
            String backupRootDir = BackupManager.getBackupRootDir();
            for (String backup : backups) {
                backupPaths.put(backup, backupRootDir + "/" + backup);
            }
        }

        // "OpenBackup" and "manuallyBrowse" are marker paths, not folders. actionPerformed
        // compares against them case-insensitively before it treats a path as a real backup.
        items[0] = new BackupItem("--Select a backup--", "OpenBackup");
        items[1] = new BackupItem("Browse to a backup folder...", "manuallyBrowse");

        backupCombo = new AutoWidthComboBox(items);

        String summary;
        String status;

        for (String backup : backups) {

            // A first call with false acts as a check, where "false" in any case marks the folder
            // as unusable and it is skipped. For a usable folder a second call with true yields
            // the display text of its combo entry.
            status = BackupManager.getBackupSummary(backup, false);

            if (!status.equalsIgnoreCase("false")) {
                validBackupCount++;
                summary = BackupManager.getBackupSummary(backup, true);
                backupCombo.addItem(new BackupItem(summary, BackupManager.getBackupRootDir() + backup));
            }
        }

        // Runs after every entry has been added, so the width it computes covers the longest
        // summary.
        backupCombo.computeMaxItemWidth(true);

        backupCombo.setLocation(0, 20);
        backupCombo.setSize(100, 100);
        backupCombo.setFont(baseFont);
        // Registered only after the list is filled, so adding the found backups cannot reach
        // actionPerformed.
        backupCombo.addActionListener(this);

        recoverButton = new ActionButton(null, "recover-idle.png", "recover-over.png", "recover-click.png", baseFont, "Recover data", 1000L);
        recoverButton.addActionListener(this);

        exitButton = new ActionButton(null, "exit-idle.png", "exit-over.png", "exit-click.png", baseFont, "Exit application", 2000L);
        exitButton.addActionListener(this);

        browseButton = new ActionButton("Browse..", baseFont, "Select a folder to recover data", 2000L);
        browseButton.addActionListener(this);

        // Animated loader shown inside loadingLabel, which stays hidden until setLoading(true).
        loaderIcon = new ImageIcon(ImageLoader.loadImage("loader.gif"));

        loadingLabel = new JLabel("", loaderIcon, SwingConstants.CENTER);
        loadingLabel.setVisible(false);

        // Starts hidden with the error icon. setPasswordResult swaps in the success or error icon
        // and shows it, and showPasswordPanel and showBackupPanel hide it again.
        statusIconLabel = new JLabel("", errorIcon, SwingConstants.CENTER);
        statusIconLabel.setVisible(false);

        messageLabel = new MessageLabel("");

        // Read-only: its text comes from the browse button's folder chooser. The white background
        // makes it look like the editable fields.
        destinationField = new InputField(null);
        destinationField.setEditable(false);
        destinationField.setBackground(Color.WHITE);

        backupHintLabel = new MessageLabel("Please select your iPhone's backup", null, new Font("Arial", Font.PLAIN, 14), null, null, false);
        recoverToLabel = new MessageLabel("Recover Data to", null, new Font("Arial", Font.PLAIN, 14), null, null, false);

        defaultFolderLabel = new MessageLabel("Default backup folder", null, null, null, null, false);

        helpLink = new MessageLabel("<html><u>Need help?</u></html>", null, null, null, null, true);
        // The help link and the help icon each get their own listener, both handed this window.
        helpLink.addMouseListener(new SupportMailListener(this));

        helpIconLink = new MessageLabel("<html><u><b>?</b></u></html>", null, null, null, null, true);
        helpIconLink.addMouseListener(new RecoveryHelpListener(this));

        String defaultLabel = defaultFolderLabel.getText();
        // With backupCount 0 the label reads "Default backup folder has no backups"; with 3 it
        // would read "Default backup folder has 3 backups".
        String newDefaultText = defaultLabel + " has " + (backupCount == 0 ? "no" : backupCount) + " backups";
        defaultFolderLabel.setText(newDefaultText);

        // Only the font differs between Windows and other systems; text, tooltip and the last
        // argument stay the same.
        if (BackupManager.isWindows()) {
            copySoftwareIdButton = new ActionButton("Copy Software Id", smallFont, "Copy the Software Id to clipboard", 1000L);
        } else {
            copySoftwareIdButton = new ActionButton("Copy Software Id", baseFont, "Copy the Software Id to clipboard", 1000L);
        }

        copySoftwareIdButton.addActionListener(this);

        registerButton = new ActionButton(null, "register-idle.png", "register-over.png", "register-click.png", baseFont, "Register application", 2000L);
        registerButton.addActionListener(this);

        decryptButton = new ActionButton(null, "decrypt-idle.png", "decrypt-over.png", "decrypt-click.png", baseFont, "Decrypt and Recover data", 500L);
        decryptButton.addActionListener(this);

        registerTitle = new MessageLabel("Register", null, titleFont, null, null, false);
        registerTitle.setForeground(new Color(0x212121));

        emailLabel = new MessageLabel("Email Id");

        passwordPrompt = new MessageLabel("Enter the iTunes backup password below");
        passwordPrompt.setForeground(Color.RED);

        // Hidden until setPasswordResult runs. Its text and colour are set there for each attempt.
        passwordStatusLabel = new MessageLabel("Incorrect Password");
        passwordStatusLabel.setForeground(Color.BLACK);
        passwordStatusLabel.setVisible(false);

        serialKeyLabel = new MessageLabel("Serial Key");
        softwareIdLabel = new MessageLabel("Software Id");
        buyNowLink = new MessageLabel("<html><u>Buy Now</u></html>", null, titleFont, null, null, true);
        buyNowLink.addMouseListener(new StoreLinkListener(this));

        purchaseUrlLink = new MessageLabel("http://www.northwind.example/encryptedrecovery", null, baseFont, null, null, true);
        purchaseUrlLink.addMouseListener(new EncryptedRecoveryLinkListener(this));

        supportLink = new MessageLabel("support@northwind.example", null, baseFont, null, null, true);
        supportLink.addMouseListener(new BuyLinkListener(this));

        emailField = new InputField(null);
        emailField.addMouseListener(new TextContextMenu());
        emailField.setDocument(emailDocument);

        serialKeyField = new InputField(null);
        serialKeyField.addMouseListener(new TextContextMenu());
        serialKeyField.setDocument(serialKeyDocument);

        passwordField = new InputField(null);
        passwordField.addMouseListener(new TextContextMenu());
        passwordField.setDocument(passwordDocument);

        softwareIdField = new InputField(null);
        // The id comes from BackupManager and is read-only here. The copy button and the
        // registration check both read this field's text, not BackupManager.
        softwareIdField.setText(BackupManager.getSid());
        softwareIdField.setEditable(false);
        softwareIdField.setBackground(Color.WHITE);

        softwareIdField.addMouseListener(new TextContextMenu());

        topSeparator = new JSeparator();
        topSeparator.setForeground(new Color(0xC0C0C0));

        infoSeparator = new JSeparator();
        passwordSeparator = new JSeparator();

        // Any failure here leaves the icon fields still unset as null, and the labels built from
        // them later show no image; the exception is swallowed.
        try {
            iphoneIcon = new ImageIcon(ImageLoader.loadImage("iphone.png"));
            ipodIcon = new ImageIcon(ImageLoader.loadImage("ipod.png"));
            ipadIcon = new ImageIcon(ImageLoader.loadImage("ipad.png"));

            contactsIcon = new ImageIcon(ImageLoader.loadImage("mpd-contacts.png"));
            photoIcon = new ImageIcon(ImageLoader.loadImage("mpd-photo.png"));
            videoIcon = new ImageIcon(ImageLoader.loadImage("mpd-video.png"));
            historyIcon = new ImageIcon(ImageLoader.loadImage("mpd-history.png"));
            textIcon = new ImageIcon(ImageLoader.loadImage("mpd-text.png"));
            notesIcon = new ImageIcon(ImageLoader.loadImage("mpd-notes.png"));
            voiceMemoIcon = new ImageIcon(ImageLoader.loadImage("mpd-voicememo.png"));
            remindersIcon = new ImageIcon(ImageLoader.loadImage("mpd-reminders.png"));
        } catch (Exception e) {

        }

        // Starts with the default device icon until setDeviceIcon is called.
        deviceIconLabel = new JLabel(iphoneIcon);

        GroupLayout leftPanelLayout = new GroupLayout(leftPanel);
        leftPanel.setLayout(leftPanelLayout);
        leftPanel.setSize(250, 350);

        // The combo box may stretch from 264 up to Short.MAX_VALUE, the destination field is fixed
        // at 182 with the browse button right after it, and the help link gets its own row
        // indented 205 pixels.
        leftPanelLayout.setHorizontalGroup(
                leftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(leftPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(backupCombo, 0, 264, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, leftPanelLayout.createSequentialGroup()
                .addComponent(recoverButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 35, Short.MAX_VALUE)
                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                .addGroup(leftPanelLayout.createSequentialGroup()
                .addComponent(destinationField, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(browseButton)
                )
                .addComponent(loadingLabel, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                .addComponent(backupHintLabel)
                .addComponent(defaultFolderLabel)
                .addComponent(recoverToLabel)
                .addComponent(messageLabel)
                )
                .addContainerGap())
                .addGroup(leftPanelLayout.createSequentialGroup()
                .addGap(205)
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(helpLink)
                )));
        // Passing GroupLayout.DEFAULT_SIZE between two PREFERRED_SIZE bounds pins the
        // component to its preferred height. The buttons below are fixed at 40.
        leftPanelLayout.setVerticalGroup(
                leftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING,
                leftPanelLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addComponent(backupHintLabel)
                .addGap(5, 5, 5)
                .addComponent(backupCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5)
                .addComponent(defaultFolderLabel)
                .addGap(18, 18, 18)
                .addComponent(recoverToLabel)
                .addGap(5, 5, 5)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(browseButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(destinationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addComponent(messageLabel)
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addComponent(recoverButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5))
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(helpLink)
                .addGap(5, 5, 5))
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addGap(5, 5, 5)
                .addComponent(loadingLabel, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))));

        // Bold captions for the details panel; their values are the separate plain-font labels
        // below.
        deviceLabel = new MessageLabel("Device:", null, new Font("Arial", Font.BOLD, 12), null, null, false);
        firmwareLabel = new MessageLabel("Firmware:", null, new Font("Arial", Font.BOLD, 12), null, null, false);
        imeiLabel = new MessageLabel("IMEI:", null, new Font("Arial", Font.BOLD, 12), null, null, false);
        dateLabel = new MessageLabel("Date:", null, new Font("Arial", Font.BOLD, 12), null, null, false);
        statusLabel = new MessageLabel("Status:", null, new Font("Arial", Font.BOLD, 12), null, null, false);

        // These start empty, so the details panel shows only captions until a backup's details are
        // written into them.
        deviceValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false);
        firmwareValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false);
        imeiValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false);
        dateValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false);
        statusValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false);

        // Panel titles are static and are rebuilt on each buildUi call, like the value labels.
        backupDetailsTitle = new MessageLabel("Backup Details", null, new Font("Arial", Font.BOLD, 16), null, null, false);
        backupDetailsTitle.setForeground(new Color(0x212121));

        passwordTitle = new MessageLabel("iTunes Backup Password", null, new Font("Arial", Font.BOLD, 16), null, null, false);
        passwordTitle.setForeground(new Color(0x212121));

        contactsIconLabel = new JLabel(contactsIcon);
        textIconLabel = new JLabel(textIcon);
        photoIconLabel = new JLabel(photoIcon);
        videoIconLabel = new JLabel(videoIcon);
        notesIconLabel = new JLabel(notesIcon);
        historyIconLabel = new JLabel(historyIcon);
        voiceMemoIconLabel = new JLabel(voiceMemoIcon);
        remindersIconLabel = new JLabel(remindersIcon);

        JLabel errorIconLabel = new JLabel(errorIcon);
        JLabel okIconLabel = new JLabel(successIcon);

        contactsValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);
        textValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);
        photoValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);
        videoValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);
        notesValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);
        historyValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);
        remindersValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);
        voiceMemoValue = new MessageLabel("", null, new Font("Arial", Font.PLAIN, 12), null, null, false, false);

        // The first usable backup sits at index 2 after the two fixed entries. For example, with
        // folders A (unusable) and B (usable), B is the only appended item, it lands at index 2,
        // and its details are shown.
        if (backups != null && backups.length > 0) {
            if (validBackupCount > 0) {
                backupCombo.setSelectedIndex(2);
                BackupItem item = (BackupItem) backupCombo.getItemAt(2);
                BackupManager.showBackupDetails(item.path);
            }
        }
        // Must come last, because the right-hand layouts refer to components created above.
        rightPanelSetup();
    }

    /**
     * Builds the details, backup info, password and registration panels and stacks them in the
     * root layout under the row of the left and details panels. The backup info and password
     * panels follow each other in both root groups, and only one is visible at a time. GroupLayout
     * by default leaves no room for invisible components, so the visible one takes that slot. Ends
     * by applying the registered state.
     */
    private void rightPanelSetup() {

        detailsPanel = new JPanel();
        detailsPanel.setBackground(new Color(0xf7f7f7));

        GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
        detailsPanel.setLayout(detailsPanelLayout);
        // Device icon indented 20 and fixed at 139 wide. Below it, a caption column and a value
        // column are separated by a gap fixed at 5.
        detailsPanelLayout.setHorizontalGroup(
                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(detailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(detailsPanelLayout.createSequentialGroup()
                .addGap(20)
                .addComponent(deviceIconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(detailsPanelLayout.createSequentialGroup()
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(deviceLabel)
                .addComponent(firmwareLabel)
                .addComponent(imeiLabel)
                .addComponent(dateLabel)
                .addComponent(statusLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 5, 5)
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(deviceValue)
                .addComponent(firmwareValue)
                .addComponent(imeiValue)
                .addComponent(dateValue)
                .addComponent(statusValue))))
                ));

        // Icon fixed at 175 high, then five caption/value rows that share a baseline, 1 pixel
        // apart, with a stretchable gap at the bottom.
        detailsPanelLayout.setVerticalGroup(
                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(detailsPanelLayout.createSequentialGroup()
                .addComponent(deviceIconLabel, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(deviceLabel)
                .addComponent(deviceValue))
                .addGap(1)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(firmwareLabel)
                .addComponent(firmwareValue))
                .addGap(1)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(imeiLabel)
                .addComponent(imeiValue))
                .addGap(1)
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(dateLabel)
                .addComponent(dateValue))
                .addGap(1)
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(statusLabel)
                .addComponent(statusValue))
                .addContainerGap(17, Short.MAX_VALUE)));

        backupInfoPanel = new JPanel();
        backupInfoPanel.setBackground(new Color(0xf7f7f7));

        passwordPanel = new JPanel();
        passwordPanel.setBackground(new Color(0xf7f7f7));

        // Runs after both panels exist and before their layouts are built, so the backup info
        // panel is the one visible at start.
        showBackupPanel();

        registrationPanel = new JPanel();
        registrationPanel.setBackground(new Color(0xf7f7f7));

        GroupLayout registrationPanelLayout = new GroupLayout(registrationPanel);
        registrationPanel.setLayout(registrationPanelLayout);

        // The three label and field rows are aligned on their trailing edge in a non-resizable
        // group, so the fixed 255-wide fields line up whatever the label widths. The copy button
        // and the purchase link form a column to the right, and the separator spans 600.
        registrationPanelLayout.setHorizontalGroup(
                registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addGap(10)
                .addComponent(registerTitle))
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addComponent(serialKeyLabel)
                .addGap(10, 10, 10)
                .addComponent(serialKeyField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE))
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addComponent(emailLabel)
                .addGap(10, 10, 10)
                .addComponent(emailField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE))
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addComponent(softwareIdLabel)
                .addGap(10, 10, 10)
                .addGroup(registrationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(softwareIdField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)
                .addComponent(registerButton, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))))
                .addGroup(registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(copySoftwareIdButton, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE))
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addGap(48, 48, 48)
                .addComponent(buyNowLink, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(35, Short.MAX_VALUE))
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addComponent(topSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)));

        // Title and purchase link share a baseline. The software id row also carries the copy
        // button, and the register button is fixed at 40 high.
        registrationPanelLayout.setVerticalGroup(
                registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(registrationPanelLayout.createSequentialGroup()
                .addComponent(topSeparator, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addGroup(registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(registerTitle)
                .addComponent(buyNowLink)
                )
                .addGap(10, 10, 10)
                .addGroup(registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(emailLabel)
                .addComponent(emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(8, 8, 8)
                .addGroup(registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(serialKeyLabel)
                .addComponent(serialKeyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(8, 8, 8)
                .addGroup(registrationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(softwareIdLabel)
                .addComponent(softwareIdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(copySoftwareIdButton))
                .addGap(5, 5, 5)
                .addComponent(registerButton, 40, 40, 40)
                )
                );

        // Left and details panels sit side by side with a 10-pixel gap. The info, password and
        // registration panels below are each 505 wide, which fits the frame width of 515 set in
        // showWindow.
        GroupLayout layout = new GroupLayout(rootPanel);
        rootPanel.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGap(5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(leftPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(detailsPanel, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addComponent(backupInfoPanel, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE)
                .addComponent(passwordPanel, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                .addComponent(registrationPanel, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(30, Short.MAX_VALUE)))));

        // Each lower panel may grow up to Short.MAX_VALUE below the top row. A hidden password
        // panel takes no space.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGap(5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(leftPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(detailsPanel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                .addGap(2)
                .addComponent(backupInfoPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addComponent(passwordPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addComponent(registrationPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addContainerGap()));

        // In the horizontal group, the gap of 150 uses GroupLayout.PREFERRED_SIZE for both
        // minimum and maximum. The gap between the two icon columns is therefore fixed at
        // 150.
        backupInfoLayout = new GroupLayout(backupInfoPanel);
        backupInfoPanel.setLayout(backupInfoLayout);

        // Two columns of four icon and count pairs, with 5 pixels between each icon and its count.
        // Contacts, text, notes and reminders are on the left; photos, video, history and voice
        // memos on the right. A fixed 50-pixel gap closes the row.
        backupInfoLayout.setHorizontalGroup(
                backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(backupDetailsTitle)
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addGroup(backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(contactsIconLabel)
                .addGap(5, 5, 5)
                .addComponent(contactsValue))
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(textIconLabel)
                .addGap(5, 5, 5)
                .addComponent(textValue))
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(notesIconLabel)
                .addGap(5, 5, 5)
                .addComponent(notesValue))
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(remindersIconLabel)
                .addGap(5, 5, 5)
                .addComponent(remindersValue)))
                .addGap(GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(photoIconLabel)
                .addGap(5, 5, 5)
                .addComponent(photoValue))
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(videoIconLabel)
                .addGap(5, 5, 5)
                .addComponent(videoValue))
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(historyIconLabel)
                .addGap(5, 5, 5)
                .addComponent(historyValue))
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(voiceMemoIconLabel)
                .addGap(5, 5, 5)
                .addComponent(voiceMemoValue)))))
                .addGap(GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(GroupLayout.Alignment.LEADING,
                backupInfoLayout.createSequentialGroup()
                .addComponent(infoSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10))
                );
        // Each row pairs one left and one right item, centred vertically: contacts with photos,
        // text with video, notes with history, reminders with voice memos.
        backupInfoLayout.setVerticalGroup(
                backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(backupInfoLayout.createSequentialGroup()
                .addComponent(infoSeparator)
                .addGap(5, 5, 5)
                .addComponent(backupDetailsTitle)
                .addGap(10, 10, 10)
                .addGroup(backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(contactsIconLabel)
                .addComponent(contactsValue)
                .addComponent(photoIconLabel)
                .addComponent(photoValue))
                .addGap(5, 5, 5)
                .addGroup(backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(textIconLabel)
                .addComponent(textValue)
                .addComponent(videoIconLabel)
                .addComponent(videoValue))
                .addGap(5, 5, 5)
                .addGroup(backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(notesIconLabel)
                .addComponent(notesValue)
                .addComponent(historyIconLabel)
                .addComponent(historyValue))
                .addGap(5, 5, 5)
                .addGroup(backupInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(remindersIconLabel)
                .addComponent(remindersValue)
                .addComponent(voiceMemoIconLabel)
                .addComponent(voiceMemoValue))
                .addContainerGap(15, Short.MAX_VALUE)
                )
                );

        // Kept in a field, like backupInfoLayout, instead of a local variable.
        passwordLayout = new GroupLayout(passwordPanel);
        passwordPanel.setLayout(passwordLayout);

        // The left column holds the title with the help icon, the prompt, a 255-wide password
        // field and the decrypt button. The status icon (110 wide) and the status text, indented
        // 320, are aligned to the trailing edge.
        passwordLayout.setHorizontalGroup(
                passwordLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(passwordLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(passwordLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(passwordLayout.createSequentialGroup()
                .addComponent(passwordTitle)
                .addGap(10, 10, 10)
                .addComponent(helpIconLink))
                .addComponent(passwordPrompt)
                .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)
                .addComponent(decryptButton))
                )
                .addGroup(passwordLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(statusIconLabel, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                .addGroup(passwordLayout.createSequentialGroup()
                .addGap(320, 320, 320)
                .addComponent(passwordStatusLabel)))
                .addGroup(GroupLayout.Alignment.LEADING,
                passwordLayout.createSequentialGroup()
                .addComponent(passwordSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10))
                );
        // The status icon column starts 30 pixels down and runs beside the input column, so the
        // result appears next to the field without moving it.
        passwordLayout.setVerticalGroup(passwordLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(passwordLayout.createSequentialGroup()
                .addGroup(passwordLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(passwordLayout.createSequentialGroup()
                .addComponent(passwordSeparator)
                .addGap(5, 5, 5)
                .addGroup(passwordLayout.createParallelGroup().addComponent(passwordTitle).addComponent(helpIconLink, GroupLayout.Alignment.CENTER))
                .addGap(5, 5, 5)
                .addComponent(passwordPrompt)
                .addGap(5, 5, 5)
                .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(decryptButton))
                .addGroup(passwordLayout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addComponent(statusIconLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordStatusLabel)))
                .addGap(7, 7, 7)
                ));

        // registered was set in showWindow before buildUi, and the frame instance was created
        // there too; applyRegisteredState needs both.
        if (this.registered) {
            this.applyRegisteredState();
        }
    }

    /**
     * Clears any result from an earlier attempt and empties the field before the password panel
     * takes the backup info panel's place.
     */
    protected final void showPasswordPanel() {
        passwordStatusLabel.setVisible(false);
        statusIconLabel.setVisible(false);
        backupInfoPanel.setVisible(false);
        resetPasswordField(true);
        passwordPanel.setVisible(true);
    }

    /**
     * The opposite of showPasswordPanel, but it keeps the password text and leaves the button
     * hints alone.
     */
    protected final void showBackupPanel() {
        passwordStatusLabel.setVisible(false);
        statusIconLabel.setVisible(false);
        passwordPanel.setVisible(false);
        backupInfoPanel.setVisible(true);
    }

    /**
     * The message goes into HTML as-is, after a line break and two non-breaking spaces. "Loading"
     * becomes "<html><br/>&nbsp;&nbsp;Loading</html>", so HTML inside the message is rendered.
     */
    protected final void setLoadingMessage(String message) {
        loadingLabel.setText("<html><br/>&nbsp;&nbsp;" + message + "</html>");
    }

    /**
     * Showing the loader disables the controls and hiding it enables them, so calls should come in
     * pairs.
     */
    protected final void setLoading(boolean loading) {
        loadingLabel.setVisible(loading);
        setControlsEnabled(!loading);
    }

    /**
     * On success the icon and text switch to the success state. An unregistered copy puts a
     * registration hint on the browse and recover buttons, and a registered one restores the
     * normal recovery hints. On failure the error state is shown and focus goes back to the field.
     * In both cases the icon and text are then made visible.
     */
    protected final void setPasswordResult(boolean result) {

        if (result) {

            statusIconLabel.setIcon(successIcon);
            passwordStatusLabel.setText("Password correct");

            if (!this.registered) {
                this.browseButton.setHint(true, "To recover data, simply Register the software after purchasing the full version");
                this.recoverButton.setHint(true, "To recover data, simply Register the software after purchasing the full version.");
            } else {
                showRecoverEnabled();
            }

        } else {

            statusIconLabel.setIcon(errorIcon);
            passwordStatusLabel.setText("Incorrect Password");

            // Any exception from the focus request is swallowed, so a failed focus still lets the
            // result be shown.
            try {
                passwordField.requestFocus();
            } catch (Exception e) {

            }

        }

        statusIconLabel.setVisible(true);
        passwordStatusLabel.setVisible(true);
    }

    /**
     * The product string is compared case-insensitively against three known values. Anything else,
     * including an empty string, gets the default icon. A null argument throws
     * NullPointerException at the first comparison.
     */
    protected final void setDeviceIcon(String product) {
        if (product.equalsIgnoreCase("iphone")) {
            deviceIconLabel.setIcon(iphoneIcon);
        } else if (product.equalsIgnoreCase("ipod")) {
            deviceIconLabel.setIcon(ipodIcon);
        } else if (product.equalsIgnoreCase("ipad")) {
            deviceIconLabel.setIcon(ipadIcon);
        } else {
            deviceIconLabel.setIcon(iphoneIcon);
        }
    }

    /**
     * The registration controls are only changed while unregistered. After registration they stay
     * disabled and hidden as applyRegisteredState left them, even when loading ends.
     */
    private void setControlsEnabled(boolean enabled) {
        recoverButton.setEnabled(enabled);
        browseButton.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        decryptButton.setEnabled(enabled);
        backupCombo.setEnabled(enabled);

        if (!this.registered) {
            softwareIdField.setEnabled(enabled);
            emailField.setEnabled(enabled);
            copySoftwareIdButton.setEnabled(enabled);
            serialKeyField.setEnabled(enabled);
            registerButton.setEnabled(enabled);
        }

    }

    /**
     * Configures look and feel, license files and the support link, reads the license state, sizes
     * and titles the frame, builds the UI into it and centres it. The frame shown is the one from
     * getInstance, not this object.
     */
    protected final void showWindow() {

        RecoveryWindow frame = this.getInstance();

        // Set before buildUi creates the components, so they use the system look and feel. A
        // failure here stops startup with a RuntimeException.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            throw new RuntimeException("Unable to configure User Interface.", e);
        }

        // Turns off bold default fonts for the Metal look and feel; it only matters when Metal is
        // in use.
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        // Both calls run before the software id is read for the support link and before the
        // license is checked.
        LicenseManager.ensureLicenseDir();
        BackupManager.initSidFilePath();

        // The subject and body are URL-encoded: %20 is a space and %0D%0A a line break. The body
        // ends with the current software id.
        this.supportMailto = "mailto:support@northwind.example?subject=Registration%20Unsuccessful&body=Hi,"
                + "%0D%0A%0D%0AI%20have%20been%20unable%20to%20register%20the%20software."
                + "%0D%0ASoftware%20Id:%20" + BackupManager.getSid();

        this.registered = LicenseManager.hasValidLicense();

        frame = this.getInstance();
        frame.setLayout(null);

        try {
            frame.setIconImage(ImageLoader.loadImage("totalsaverpro128x128.png"));
        } catch (Exception e) {

        }

        // The unregistered height of 625 leaves room for the registration panel. At 433 that panel
        // falls outside the window.
        if (!this.registered) {
            frame.setBounds(0, 0, 515, 625);
        } else {
            frame.setBounds(0, 0, 515, 433);
        }

        frame.setResizable(false);

        // If setting EXIT_ON_CLOSE throws, closing the window falls back to disposing the frame.
        try {
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        } catch (Exception e) {
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        }

        if (!this.registered) {
            frame.setTitle("Northwind - Total Saver Pro (Unregistered) v11");
        } else {
            frame.setTitle("Northwind - Total Saver Pro v11");
        }

        frame.getContentPane().setBackground(Color.WHITE);

        // Built only after registered is known and the frame exists, since the UI reads both.
        this.buildUi();

        frame = this.getInstance();

        frame.add(rootPanel);

        // Centres by halving both sizes with integer division. A 1920x1080 screen and a 515x625
        // frame give x = 960 - 257 = 703 and y = 540 - 312 = 228.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation(dim.width / 2 - frame.getSize().width / 2, dim.height / 2 - frame.getSize().height / 2);
        frame.setVisible(true);
    }

    /**
     * Returns the same second window on every call once it has been created. The first call on an
     * object with a null field creates it.
     */
    private RecoveryWindow getInstance() {
        if (this.instance == null) {
            this.instance = new RecoveryWindow();
        }
        return this.instance;

    }

    /**
     * Picks the branch by comparing the event source by reference with each stored component.
     * Every branch that finds bad input marks it and returns after a modal warning.
     */
    @Override
    public final void actionPerformed(ActionEvent ae) {

        // Hides and disposes the frame before ending the JVM with status 0.
        if (ae.getSource() == exitButton) {
            RecoveryWindow frame = this.getInstance();
            frame.setVisible(false);
            frame.dispose();
            System.exit(0);

        } else if (ae.getSource() == browseButton) {

            // The result of showOpenDialog is not checked. The field only changes when the chooser
            // reports a selected folder, and otherwise keeps its earlier path.
            JFileChooser chooser = new JFileChooser();
            File selectedFile;
            chooser.setDialogTitle("Choose directory");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.showOpenDialog(this);
            selectedFile = chooser.getSelectedFile();

            if (selectedFile != null) {
                destinationField.setText(selectedFile.getPath());
            }

        } else if (ae.getSource() == copySoftwareIdButton) {

            // The selection is passed both as the contents and as the clipboard owner.
            StringSelection stringSelection = new StringSelection(softwareIdField.getText());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, stringSelection);

        } else if (ae.getSource() == decryptButton) {

            // Checks run in order: blank password, a marker entry instead of a backup, then a
            // folder without an info plist. Only the first failure is reported.
            boolean isBlank = AesDecryptor.isBlank(passwordField.getText());

            if (isBlank) {
                passwordField.setBackground(new Color(0xFFF9DD));

                JOptionPane.showMessageDialog(this, "Please enter the iTunes backup password to unlock, decrypt and recover data", "Northwind - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            BackupItem item = (BackupItem) backupCombo.getSelectedItem();

            String sourcePath = item.path;

            if (sourcePath.equalsIgnoreCase("OpenBackup") || sourcePath.equalsIgnoreCase("manuallyBrowse")) {

                // Resets the combo box to the placeholder entry before warning.
                backupCombo.setSelectedIndex(0);
                backupHintLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please select a backup", "Northwind - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            if (!BackupManager.hasInfoPlist(sourcePath)) {
                backupHintLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please select a backup", "Northwind - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            // Output goes to a folder named mpd inside the backup folder; for a source "/b/x" on a
            // Unix system that is "/b/x/mpd". Decryption runs on its own thread so the event
            // dispatch thread stays free.
            BackupDecryptor decryptor = new BackupDecryptor(sourcePath, sourcePath + BackupFileUtils.fileSeparator + "mpd", passwordField.getText(), this.registered, this);
            new Thread(decryptor).start();

        } else if (ae.getSource() == registerButton) {

            // Clears red marks from earlier attempts, so only the field that fails this time stays
            // highlighted.
            clearHighlights();

            if (AesDecryptor.isBlank(emailField.getText())) {
                emailField.setBackground(new Color(0xFFF9DD));
                emailLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please enter your email address", "Northwind - Registration", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            if (AesDecryptor.isBlank(serialKeyField.getText())) {
                serialKeyField.setBackground(new Color(0xFFF9DD));
                serialKeyLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please enter the Serial Key", "Northwind - Registration", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            if (AesDecryptor.isBlank(softwareIdField.getText())) {
                softwareIdField.setBackground(new Color(0xFFF9DD));
                softwareIdLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "<html>The software Id seems to be invalid.<br/>Please contact support@northwind.example</html>", "Northwind - Registration", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            // Both values are escaped with BackupManager.escapeForJava before activation; the
            // software id is not passed here.
            boolean activated = LicenseManager.activateLicense(BackupManager.escapeForJava(emailField.getText()), BackupManager.escapeForJava(serialKeyField.getText()));

            if (!activated) {

                // A single column with any number of rows, holding the message and the support
                // link below it.
                JPanel panel = new JPanel(new GridLayout(0, 1));
                panel.add(new JLabel("<html>Registration unsuccessful.<br/>Click the link below to send us an email</html>"));
                panel.add(supportLink);

                JOptionPane.showMessageDialog(this, panel, "Northwind - Registration", JOptionPane.PLAIN_MESSAGE, errorIcon);

            } else {

                // The state is read again from LicenseManager instead of taken from the activation
                // result. applyRegisteredState only changes anything if that read reports a valid
                // license.
                this.registered = LicenseManager.hasValidLicense();
                this.applyRegisteredState();
                JOptionPane.showMessageDialog(this, "Registration successful", "Northwind - Registration", JOptionPane.INFORMATION_MESSAGE, successIcon);
            }

        } else if (ae.getSource() == backupCombo) {

            // reset all backup information
            {
                // Clears the per-backup state before the new selection is looked at, including
                // when the placeholder is chosen.
                this.backupLoaded = false;
                this.currentBackup = null;
                clearHighlights();
            }

            BackupItem item = (BackupItem) backupCombo.getSelectedItem();
            String currentPath = item.path;

            if (currentPath.equalsIgnoreCase("OpenBackup")) {
                return;
            }

            if (currentPath.equalsIgnoreCase("manuallyBrowse")) {
                JFileChooser chooser = new JFileChooser();
                File selectedFile;
                chooser.setDialogTitle("Select the backup folder");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Starts in the backup root and shows hidden files, so hidden folders can be
                // picked as well.
                chooser.setCurrentDirectory(new File(BackupManager.getBackupRootDir()));
                chooser.setFileHidingEnabled(false);
                chooser.showOpenDialog(this);
                selectedFile = chooser.getSelectedFile();

                // A cancelled chooser puts the combo box back on the placeholder entry.
                if (selectedFile == null) {
                    backupCombo.setSelectedIndex(0);
                    return;
                }

                String summary;

                if (selectedFile.exists()) {

                    if (BackupManager.hasInfoPlist(selectedFile.getAbsolutePath())) {

                        // The new entry is appended and selected at the last index. With the two
                        // fixed entries and three found backups it lands at index 5.
                        summary = BackupManager.getBackupSummaryFromPath(selectedFile.getAbsolutePath(), true);
                        backupCombo.addItem(new BackupItem(summary, selectedFile.getAbsolutePath()));
                        backupCombo.setSelectedIndex(backupCombo.getItemCount() - 1);

                    } else {

                        backupCombo.setSelectedIndex(0);
                        backupHintLabel.setForeground(Color.RED);
                        JOptionPane.showMessageDialog(this, "The selected backup is either incomplete or corrupt.", "Northwind - Recovery", JOptionPane.ERROR_MESSAGE, errorIcon);
                        return;
                    }

                    // Shows the details and starts the load on a separate thread, the same way a
                    // listed backup is handled below.
                    BackupManager.showBackupDetails(selectedFile.getAbsolutePath());
                    LoadBackupTask loadBackupTask = new LoadBackupTask(selectedFile.getAbsolutePath(), this);
                    new Thread(loadBackupTask).start();

                }
            }

            // Skips the marker path. A browsed folder has already been handled above, and a chosen
            // folder that does not exist loads nothing.
            if (!currentPath.equalsIgnoreCase("manuallyBrowse")) {

                BackupManager.showBackupDetails(currentPath);
                LoadBackupTask loadBackupTask = new LoadBackupTask(currentPath, this);
                new Thread(loadBackupTask).start();
            }

        } else if (ae.getSource() == recoverButton) {

            // Clears only the three marks this branch may set, not the registration fields.
            destinationField.setBackground(Color.WHITE);
            recoverToLabel.setForeground(Color.BLACK);
            backupHintLabel.setForeground(Color.BLACK);

            BackupItem item = (BackupItem) backupCombo.getSelectedItem();
            String sourcePath = item.path;

            if (sourcePath.equalsIgnoreCase("OpenBackup")) {
                backupHintLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please select a backup", "Northwind - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }
            if (!BackupManager.hasInfoPlist(sourcePath)) {
                backupHintLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please select a backup", "Northwind - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            // An empty destination and a path that is not an existing folder get the same
            // highlight and message.
            if (destinationField.getText().isEmpty()) {
                destinationField.setBackground(new Color(0xFFF9DD));
                recoverToLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please select a folder to extract the data to", "Northwind - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            File parent = new File(destinationField.getText());

            if (!(parent.exists() && parent.isDirectory())) {

                destinationField.setBackground(new Color(0xFFF9DD));
                recoverToLabel.setForeground(Color.RED);

                JOptionPane.showMessageDialog(this, "Please select a folder to extract the data to", "Northwind - Recovery", JOptionPane.WARNING_MESSAGE, warningIcon);
                return;
            }

            // Disabled before the task starts so a second recovery cannot be started from these
            // buttons while one runs.
            recoverButton.setEnabled(false);
            browseButton.setEnabled(false);

            // The third argument is true while unregistered.
            RecoveryTask recoveryTask = new RecoveryTask(
                    sourcePath,
                    destinationField.getText(),
                    !this.registered,
                    this
            );

            new Thread(recoveryTask).start();
        }
    }

    /**
     * Puts the message above the purchase link in a single column, so the link can be clicked from
     * inside the dialog.
     */
    protected final void showEncryptedDialog() {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel("<html>This iPhone's backup is encrypted.<br/>"
                + "To recover data, simply Register the software after purchasing the software license.<br/>"
                + "For details, please click on the link below</html>"));
        panel.add(purchaseUrlLink);
        JOptionPane.showMessageDialog(this, panel, "Total Saver Pro - Encrypted Recovery",
                JOptionPane.PLAIN_MESSAGE, warningIcon);
    }

    /**
     * Sets every label and field that the validations in actionPerformed may mark back to black
     * text and white background; 0xFFF9DD is the highlight colour those checks use.
     */
    private void clearHighlights() {
        recoverToLabel.setForeground(Color.BLACK);
        backupHintLabel.setForeground(Color.BLACK);

        destinationField.setBackground(Color.WHITE);
        emailField.setBackground(Color.WHITE);
        serialKeyField.setBackground(Color.WHITE);
        passwordField.setBackground(Color.WHITE);
        softwareIdField.setBackground(Color.WHITE);

        emailLabel.setForeground(Color.BLACK);
        serialKeyLabel.setForeground(Color.BLACK);
        softwareIdLabel.setForeground(Color.BLACK);
    }

    /**
     * Setting null text empties the field. The white background and the hints are reset whatever
     * removeText is.
     */
    protected final void resetPasswordField(boolean removeText) {
        if (removeText) {
            passwordField.setText(null);
        }
        passwordField.setBackground(Color.WHITE);
        this.browseButton.setHint(false, "Enter iTunes backup password to enable recovery");
        this.recoverButton.setHint(false, "Enter iTunes backup password to enable recovery");

    }

    /**
     * Puts back the normal hints that resetPasswordField replaced with the password request.
     */
    protected final void showRecoverEnabled() {
        this.browseButton.setHint(true, "Select a folder to recover data");
        this.recoverButton.setHint(true, "Recover data");
    }

    /**
     * When registered, resizes and recentres the frame to the shorter height that hides the
     * registration panel. It also disables and hides the registration inputs and buttons, leaving
     * the labels in place. Uses the instance field directly, so getInstance must already have run,
     * as it does in showWindow.
     */
    private void applyRegisteredState() {

        if (this.registered) {

            RecoveryWindow frame = this.instance;
            frame.setTitle("Northwind - Total Saver Pro v11");
            frame.setBounds(0, 0, 515, 433);

            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            frame.setLocation(dim.width / 2 - frame.getSize().width / 2, dim.height / 2 - frame.getSize().height / 2);

            emailField.setVisible(false);
            emailField.setEnabled(false);
            emailField.setEditable(false);

            serialKeyField.setVisible(false);
            serialKeyField.setEnabled(false);
            serialKeyField.setEditable(false);

            softwareIdField.setVisible(false);
            softwareIdField.setEnabled(false);
            softwareIdField.setEditable(false);

            copySoftwareIdButton.setEnabled(false);
            copySoftwareIdButton.setVisible(false);

            registerButton.setEnabled(false);
            registerButton.setVisible(false);

        }

    }

    /**
     * Disables the controls before opening the result dialog on the frame from getInstance. The
     * dialog receives the negation of firstOnly.
     */
    protected final void openBackupDialog(String path, boolean firstOnly, boolean succeeded) {

        // disable controls
        setControlsEnabled(false);

        String openExplorer = path;

        // On Windows the path is turned into a command string by prefixing the Explorer executable
        // and a space; elsewhere the plain path is passed.
        if (BackupManager.isWindows()) {
            openExplorer = "Explorer.exe " + openExplorer;
        }

        RecoveryResultDialog resultDialog = new RecoveryResultDialog(
                getInstance(),
                openExplorer, !firstOnly, succeeded
        );

        resultDialog.setVisible(true);
    }

    /**
     * Public, unlike the other dialog helpers; it shows a modal error dialog with the error icon.
     */
    public final void showDamagedBackupError() {
        JOptionPane.showMessageDialog(this, "The iPhone's backup is either damaged or incomplete", "Northwind - Recovery", JOptionPane.ERROR_MESSAGE, errorIcon);
    }
}
