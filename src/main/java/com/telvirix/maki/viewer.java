/*
 * Swing window that collects images and conversion settings and hands them to ImageConverter on a
 * background thread. The user picks a page size from four radio buttons (three fixed presets or
 * typed custom values), sets options with checkboxes and a threshold slider, and loads files
 * through the menu. Loading fills selectedFiles and writes the chosen path to a settings file in a
 * per-user folder, so the next file chooser opens there. Convert reads width, height and
 * selectedFiles, so a load has to happen first; with an empty list Convert does nothing.
 */
package com.telvirix.maki;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The frame is its own listener for every control: menu items, buttons and checkboxes reach
 * actionPerformed through their action command strings, the slider reaches stateChanged, and each
 * conversion thread runs this object's run method.
 */
public class viewer extends JFrame implements ActionListener, Runnable,
		ChangeListener {
	private static final long serialVersionUID = -2888515105973039443L;
	/**
	 * Set to 1 for a directory, 0 for a directory with its subdirectories and 2 for a single
	 * image, just before load runs; load itself branches on the command string.
	 */
	int loadMode = 1;
	JProgressBar progressBar = new JProgressBar();
	private JTextField heightField;
	private JTextField widthField;
	JTextField cbzNameField;
	private JRadioButton kindle234Button;
	private JRadioButton kindlePWButton;
	private JRadioButton kindleDXButton;
	private JRadioButton customButton;
	JCheckBox cbzBox;
	JCheckBox imgBox;
	JCheckBox renameCbzBox;
	JCheckBox keepAspectBox;
	JCheckBox removeWhiteBox;
	JSlider thresholdSlider;
	public JTextArea logArea;
	private JScrollPane logScroll;
	/**
	 * Starts at the size of the preselected second radio button (758 x 1024). It is overwritten by
	 * the preset buttons or by the parsed custom fields, and run reads it.
	 */
	private int width = 758;
	private int height = 1024;
	/**
	 * Raw list of File objects. Each successful load replaces the whole list, so loading twice
	 * keeps only the second selection.
	 */
	private ArrayList selectedFiles = new ArrayList();
	private String appDirectory;

	public viewer() throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, UnsupportedLookAndFeelException {
		super();
		this.setTitle("MaKiBuk");
		this.setForeground(Color.black);
		this.setBackground(Color.lightGray);

		// Set nimbus look and feel
		UIManager
				.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		SwingUtilities.updateComponentTreeUI(this);

		// setting icon
		URL urlIcon = ClassLoader.getSystemResource("img/icon.png");

		if (urlIcon != null)
			setIconImage(new ImageIcon(urlIcon).getImage());
		else
			setIconImage(new ImageIcon("img/icon.png").getImage());

		// /set menu items
		// Create the menu bar.
		JMenuBar menuBar = new JMenuBar();

		// Build the menu.
		JMenu menuFile = new JMenu("Menu");
		// Build the menu items.
		JMenuItem openDirItem = new JMenuItem("Load Directory");
		openDirItem.setActionCommand("loadDir");
		openDirItem.addActionListener(this);

		JMenuItem openSubItem = new JMenuItem("Load Subdirectory");
		openSubItem.setActionCommand("loadSubDir");
		openSubItem.addActionListener(this);

		JMenuItem openImgItem = new JMenuItem("Load Image");
		openImgItem.setActionCommand("loadImg");
		openImgItem.addActionListener(this);

		JMenuItem helpItem = new JMenuItem("How To");
		helpItem.setActionCommand("howto");
		helpItem.addActionListener(this);

		JMenuItem aboutItem = new JMenuItem("About");
		aboutItem.setActionCommand("about");
		aboutItem.addActionListener(this);

		menuFile.add(openDirItem);
		menuFile.add(openSubItem);
		menuFile.add(openImgItem);
		menuFile.add(helpItem);
		menuFile.add(aboutItem);
		menuBar.add(menuFile);
		// Set custom dimension
		JLabel xLabel = new JLabel("x");

		// The placeholder texts are not numbers. Choosing Custom and pressing Convert without
		// editing them makes parseInt fail, which takes the convert branch's error path.
		heightField = new JTextField("Heigh");
		heightField.setMaximumSize(new Dimension(6, 25));
		heightField.setEditable(false);
		heightField.setEnabled(false);

		widthField = new JTextField("Width");
		widthField.setMaximumSize(new Dimension(6, 25));
		widthField.setEditable(false);
		widthField.setEnabled(false);

		cbzNameField = new JTextField("Insert name for cbz file");
		cbzNameField.setMaximumSize(new Dimension(6, 25));
		cbzNameField.setEditable(false);
		cbzNameField.setEnabled(false);

		menuBar.add(Box.createHorizontalGlue());
		menuBar.add(widthField);
		menuBar.add(xLabel);
		menuBar.add(heightField);
		menuBar.add(cbzNameField);

		// Convert button
		JButton convertButton = new JButton("Convert");
		convertButton.setActionCommand("convert");
		convertButton.addActionListener(this);

		menuBar.add(convertButton);
		this.setJMenuBar(menuBar);

		// Top panel
		// Dimension's buttons
		kindle234Button = new JRadioButton("Kindle 2\u00b73\u00b74");
		kindle234Button.setActionCommand("kindle234");
		kindle234Button.addActionListener(this);

		kindlePWButton = new JRadioButton("KindlePW");
		kindlePWButton.setSelected(true);
		kindlePWButton.setActionCommand("kindlePW");
		kindlePWButton.addActionListener(this);

		kindleDXButton = new JRadioButton("Kindle DX\u00b7DXG");
		kindleDXButton.setActionCommand("kindleDXDXG");
		kindleDXButton.addActionListener(this);

		// No action command is set here, so Swing reports the button's label "Custom" as its
		// command, and the switch in actionPerformed matches exactly that string.
		customButton = new JRadioButton("Custom");
		customButton.addActionListener(this);

		// Check boxes for conversion options
		renameCbzBox = new JCheckBox("Rename CBZ");
		renameCbzBox.setActionCommand("renamecbz");
		renameCbzBox.addActionListener(this);
		renameCbzBox.setSelected(false);

		// CBZ starts checked, so Rename CBZ starts enabled. Unchecking CBZ disables Rename CBZ
		// through the "makecbz" branch.
		cbzBox = new JCheckBox("CBZ");
		cbzBox.setActionCommand("makecbz");
		cbzBox.addActionListener(this);
		cbzBox.setSelected(true);

		// These two boxes have no listener, so toggling them runs no handler in this class.
		imgBox = new JCheckBox("IMG");
		imgBox.setSelected(true);

		keepAspectBox = new JCheckBox("Keep Aspect Ratio");
		keepAspectBox.setSelected(true);

		removeWhiteBox = new JCheckBox("Remove White Spaces");
		removeWhiteBox.setActionCommand("rws");
		removeWhiteBox.addActionListener(this);
		removeWhiteBox.setSelected(true);

		// Center panel
		JLabel fileListLabel = new JLabel("File List");

		// Cahnge white space removal threshold
		this.thresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 6, 3);
		this.thresholdSlider.setOpaque(true);
		this.thresholdSlider.setBackground(new Color(0xefefef));
		this.thresholdSlider.setSnapToTicks(true);
		this.thresholdSlider.setPaintLabels(true);
		this.thresholdSlider.addChangeListener(this);

		if (removeWhiteBox.isSelected())
			thresholdSlider.setEnabled(true);

		// Log text area for loaded images
		this.logArea = new JTextArea();
		logArea.setFont(new Font("Calibri", Font.PLAIN, 12));
		logArea.setLineWrap(true);
		logArea.setWrapStyleWord(true);
		logArea.setMaximumSize(new Dimension(500, 500));
		logArea.setAutoscrolls(true);
		logArea.setEditable(false);
		logArea.setEnabled(true);
		logScroll = new JScrollPane(this.logArea);

		// Top panel
		JPanel topPanel = new JPanel(new BorderLayout());

		// Zero rows means rows are added as needed: the four buttons fill the first row and the
		// four separators fill a second row underneath.
		JPanel radioPanel = new JPanel(new GridLayout(0, 4));
		radioPanel.add(kindle234Button);
		radioPanel.add(kindlePWButton);
		radioPanel.add(kindleDXButton);
		radioPanel.add(customButton);
		radioPanel.add(new JSeparator());
		radioPanel.add(new JSeparator());
		radioPanel.add(new JSeparator());
		radioPanel.add(new JSeparator());

		// Three columns give two rows: aspect, white-space removal and slider on top, then IMG,
		// CBZ and Rename CBZ.
		JPanel optionPanel = new JPanel(new GridLayout(0, 3));
		optionPanel.add(keepAspectBox);
		optionPanel.add(removeWhiteBox);
		optionPanel.add(thresholdSlider);
		optionPanel.add(imgBox);
		optionPanel.add(cbzBox);
		optionPanel.add(renameCbzBox);

		topPanel.add(BorderLayout.NORTH, radioPanel);
		topPanel.add(BorderLayout.CENTER, optionPanel);

		// Center panel
		JPanel centralPanel = new JPanel(new BorderLayout());
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(BorderLayout.NORTH, fileListLabel);
		listPanel.add(BorderLayout.CENTER, logScroll);
		centralPanel.add(BorderLayout.CENTER, listPanel);

		// Bottom panel
		JPanel bottomPanel = new JPanel();
		// This replaces the bar made by the field initializer. From here on the field points at
		// the bar that is actually shown in the bottom panel.
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setVisible(true);
		bottomPanel.add(progressBar);

		// Add main panel to JFrame
		this.getContentPane().add(BorderLayout.NORTH, topPanel);
		this.getContentPane().add(BorderLayout.CENTER, centralPanel);
		this.getContentPane().add(BorderLayout.SOUTH, bottomPanel);
		// Closing the window exits the JVM, which also stops any conversion thread still running.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		this.setSize(600, 400);
		this.setLocation(400, 300);
		this.setMaximumSize(new Dimension(600, 400));
		// The frame is shown before the welcome text is appended, so the text appears in an
		// already visible log.
		this.setVisible(true);

		this.logArea
				.append("Welcome to MaKi, a java based program that fits your manga to kindle e-book reader\nFor instructions see \"how to\" section in Menu\n\nEnjoy your MANGA\n\n");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The three load branches follow one pattern: set loadMode, call load, and on IOException
		// log the error and move the caret to the end so the log scrolls to the newest line.
		if (command.equals("loadDir")) {
			// load images from directory
			loadMode = 1;
			try {
				this.load(command);
			} catch (IOException e1) {
				this.logArea.append("ERROR - " + e1.toString() + "\n");
				this.logArea.setCaretPosition(this.logArea.getDocument()
						.getLength());
			}
		} else if (command.equals("loadSubDir")) {
			// load images from directory and subdirectory
			loadMode = 0;
			try {
				load(command);
			} catch (IOException e1) {
				this.logArea.append("ERROR - " + e1.toString() + "\n");
				this.logArea.setCaretPosition(this.logArea.getDocument()
						.getLength());
			}
		} else if (command.equals("loadImg")) {
			loadMode = 2;
			try {
				load(command);
			} catch (IOException e1) {
				this.logArea.append("ERROR - " + e1.toString() + "\n");
				this.logArea.setCaretPosition(this.logArea.getDocument()
						.getLength());
			}
		} else if (command.equals("convert")) {
			// A custom size is validated only at the moment Convert is pressed. The preset sizes
			// were already stored when their buttons were clicked.
			boolean valid = true;

			if (customButton.isSelected()) {
				try {
					// Height is parsed before width. For example, "1200" and "824" store 824 x
					// 1200, the same size as the third preset.
					this.height = Integer.parseInt(this.heightField
							.getText());
					this.width = Integer
							.parseInt(this.widthField.getText());
				} catch (Exception dimError) {
					JOptionPane.showMessageDialog(new JFrame(),
							"Check custom dimensions!", "Fatal Error",
							JOptionPane.ERROR_MESSAGE);
					this.logArea
							.append("-----ERROR-----\nCheck custom dimensions!\n");
					this.logArea.setCaretPosition(this.logArea
							.getDocument().getLength());
					valid = false;
				}
			}
			if (valid) {
				// With no files loaded nothing happens, and no message is shown.
				if (this.selectedFiles.size() != 0) {
					// Each press starts a new thread on the current list, so pressing Convert
					// twice runs two conversions side by side.
					Thread convert = new Thread(this);
					convert.start();
				}
			}
		} else if (command.equals("renamecbz")) {
			// Unchecking resets the field to its placeholder text, so a name typed earlier is
			// discarded.
			if (renameCbzBox.isSelected()) {
				cbzNameField.setEditable(true);
				cbzNameField.setEnabled(true);
			} else {
				cbzNameField.setEditable(false);
				cbzNameField.setEnabled(false);
				cbzNameField.setText("Insert name for cbz file");
			}
		} else if (command.equals("makecbz")) {
			// Both cases leave Rename CBZ unchecked and the name field disabled. Checking CBZ only
			// re-enables the Rename box; the name field waits for the "renamecbz" branch.
			if (!cbzBox.isSelected()) {
				renameCbzBox.setEnabled(false);
				renameCbzBox.setSelected(false);
				cbzNameField.setEditable(false);
				cbzNameField.setEnabled(false);
			} else {
				renameCbzBox.setEnabled(true);
				renameCbzBox.setSelected(false);
				cbzNameField.setEditable(false);
				cbzNameField.setEnabled(false);
			}
		} else if (command.equals("rws")) {
			// The slider is active only while white-space removal is checked.
			if (!this.removeWhiteBox.isSelected()) {
				this.thresholdSlider.setEnabled(false);
			} else {
				this.thresholdSlider.setEnabled(true);
			}
		} else if (command.equals("about")) {
			// Builds an HTML page whose background and image come from classpath resources and
			// shows it inside a message dialog.
			URL urlDonate = ClassLoader.getSystemResource("img/PayPalDonate.gif");
			URL urlBackground = ClassLoader.getSystemResource("img/bgAbout.png");
			JEditorPane aboutText = new JEditorPane(
					"text/html",
					"<body background=\""
							+ urlBackground.toString()
							+ "\"><P ALIGN=\"CENTER\"><font size=\"16\">MakiBuk © 2012<br></font size>Program thought and realized by <b>Sam Carter</b>.<br>Name and logo are owned by creator.<br><br>This program is a freeware closed source.<br>It's distributed on an \"as is\" basis in the hope that it will be useful,<br>but without any warranty.<br>For any informations, problems and suggestions, please contact me at:<br><font color=\"#0000ff\">support@makibuk.example</font color><br><br>If you like my work, click on the cup and buy me a coffe ;)<br>Thanks<br></p><P ALIGN=\"CENTER\"><a href='https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=YOUR_PAYPAL_BUTTON_ID&lc=IT&item_name=MaKi&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted'><image src=\""
							+ urlDonate.toString() + "\" border=\"0\"</a></p>");
			aboutText.setEditable(false);
			aboutText.setOpaque(true);
			aboutText.setForeground(Color.DARK_GRAY);
			aboutText.setFont(new Font("Calibri", Font.PLAIN, 14));
			// Clicks on the page's link are passed to this handler; the pane itself only displays
			// the link.
			aboutText
					.addHyperlinkListener(new HyperlinkHandler());
			// Same lookup as the frame icon: classpath first, then a path relative to the working
			// directory.
			URL urlIcon = ClassLoader.getSystemResource("img/logoIco.png");
			if (urlIcon != null) {
				JOptionPane.showMessageDialog(null, aboutText, "About",
						JOptionPane.INFORMATION_MESSAGE, new ImageIcon(
								urlIcon));
			} else {
				JOptionPane.showMessageDialog(null, aboutText, "About",
						JOptionPane.INFORMATION_MESSAGE, new ImageIcon(
								"img/logoIco.png"));
			}
		} else if (command.equals("howto")) {
			// Uses the same layout as the About branch, but adds no hyperlink listener.
			URL urlBackground = ClassLoader.getSystemResource("img/bgAbout.png");
			JEditorPane aboutText = new JEditorPane(
					"text/html",
					"<body background=\""
							+ urlBackground.toString()
							+ "\"><P ALIGN=\"CENTER\"><font size=\"16\">MakiBuk © 2012<br></font size><br>Program thought and realized by <b>Sam Carter</b>.<br><br></P><b><u>Follow these instructions:</b></u><br><br>1. Select your device, if it's non listed use custom button to set dimension on your own<br>2. Clic on:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a. <i><b>File->Load Directory</i></b> to load all images in a directory or<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;b. <i><b>File->Load Subdirectory</i></b> to load all images in a directory and in it's aubdirectory or<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;c. <i><b>File->Load Image</i></b> to load a single image<br>3. Select if you want to create:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;a. only <i><b>.cbz</i></b>  file<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;b. only converted image/s<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;c. both of them.<br>4. If you want create a <i><b>.cbz</i></b> file, <i><b>Rename CBZ</i></b> button will be activated allowing you to insert<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;file name; if you don't activate this, <i><b>.cbz</i></b> file have the same name as folder.<br>5. If yu want to remove white borders, check the apposite box and adjust the white threshold.<br>6. Clik on <i><b>Convert</i></b> button to start the conversion<br>7. At the end of conversion you can find your <i><b>image/s</i></b> and/or <i><b>.cbz</i></b> file in the MaKi folder<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;create in the same directory of the originals files<br><br><b><u>NOTE</b></u><br><br>By default the program is set to automatically create both <i><b>images</i></b> and <i><b>.cbz</i></b> file, to keep aspect<br>ratio and to remove white border.<br>");
			aboutText.setEditable(false);
			aboutText.setOpaque(true);
			aboutText.setForeground(Color.DARK_GRAY);
			aboutText.setFont(new Font("Calibri", Font.PLAIN, 14));
			URL urlIcon = ClassLoader.getSystemResource("img/logoIco.png");
			if (urlIcon != null) {
				JOptionPane.showMessageDialog(null, aboutText,
						"How to Guide Lines",
						JOptionPane.INFORMATION_MESSAGE, new ImageIcon(
								urlIcon));
			} else {
				JOptionPane.showMessageDialog(null, aboutText,
						"How to Guide Lines",
						JOptionPane.INFORMATION_MESSAGE, new ImageIcon(
								"img/logoIco.png"));
			}
		} else {
			// This is where the radio buttons are kept exclusive and the custom fields are locked
			// again before one choice is re-enabled below.
			kindle234Button.setSelected(false);
			kindlePWButton.setSelected(false);
			kindleDXButton.setSelected(false);
			customButton.setSelected(false);
			widthField.setEnabled(false);
			heightField.setEnabled(false);

			switch (command) {
			case "kindle234":
				this.width = 600;
				this.height = 800;
				kindle234Button.setSelected(true);
				break;
			case "kindlePW":
				this.width = 758;
				this.height = 1024;
				kindlePWButton.setSelected(true);
				break;
			case "kindleDXDXG":
				this.width = 824;
				this.height = 1200;
				kindleDXButton.setSelected(true);
				break;
			// Only this case makes the fields editable. The size is not stored here but parsed
			// when Convert is pressed.
			case "Custom":
				widthField.setEnabled(true);
				heightField.setEnabled(true);
				widthField.setEditable(true);
				heightField.setEditable(true);
				customButton.setSelected(true);
				break;
			// Any other command falls back to 600 x 800 and leaves every radio button cleared.
			default:
				this.width = 600;
				this.height = 800;
			}
		}
	}

	/**
	 * Resolves the settings folder, reads the last used path, shows a chooser that fits the
	 * command, saves the new choice, and then builds the file list from it.
	 */
	private void load(String command) throws IOException {
		File imgDirectory = null;
		try {
			// load and read settings from file
			if(System.getProperty("os.name").equals("Windows 7"))
				this.appDirectory = System.getProperty("user.home") + "\\AppData\\Local\\MaKi";
			else if(System.getProperty("os.name").equals("Windows XP"))
				this.appDirectory = System.getProperty("user.home") + "\\Impostazioni locali\\Dati applicazioni\\MaKi";
			else
				this.appDirectory = System.getProperty("user.home") + File.separator + "MaKi";
			File d = new File(this.appDirectory);
		    // mkdir creates only the last path element and returns false without an error when the
		    // folder already exists.
		    d.mkdir( );
			String configFile = this.appDirectory + File.separator + "Default.txt";
			// createNewFile returns true only when it created the file. In that case there is no
			// saved path yet, so the chooser starts in the home directory.
			boolean notExisting = new File(configFile).createNewFile();
			String startDirectory; 
			File f = new File(configFile);
			Scanner scanner = new Scanner(new FileReader(f));
			// An existing but empty settings file falls back to the home directory in the same
			// way.
			if (notExisting || !scanner.hasNextLine()) {
				startDirectory = System.getProperty("user.home");

			} else {
				String rawLine = scanner.nextLine();
				// Doubles every backslash before building a File from the path. For example, a
				// saved C:\a is passed on as C:\\a.
				startDirectory = rawLine.replace("\\","\\\\");
				scanner.close();
			}

			String[] args = { command, startDirectory };
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(false);
			// If no branch matches, the result stays -1. That equals neither APPROVE_OPTION nor
			// ERROR_OPTION, so nothing is loaded.
			int result = -1;
			if (args[0].compareTo("loadDir") == 0) {
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setCurrentDirectory(new File(args[1]));
				result = fc.showOpenDialog(fc);
			} else if (args[0].compareTo("loadSubDir") == 0) {
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setCurrentDirectory(new File(args[1]));
				result = fc.showOpenDialog(fc);
			} else if (args[0].compareTo("loadImg") == 0) {
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
						"Only supported image", "jpg", "jpeg", "png");
				fc.setFileFilter(filter);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setCurrentDirectory(new File(args[1]));
				result = fc.showOpenDialog(fc);
			}
			// The selected path overwrites the settings file as one line, which becomes the next
			// start directory.
			if (result == JFileChooser.APPROVE_OPTION) {
				scanner.close();
				FileWriter fw = new FileWriter(f);
				fw.write(fc.getSelectedFile().getPath());
				fw.close();
				imgDirectory = new File(fc.getSelectedFile().getPath());
			} else if (result == JFileChooser.ERROR_OPTION) {

				// Cancelling the dialog matches neither branch, so imgDirectory stays null and the
				// current file list is left unchanged.
				JOptionPane.showMessageDialog(this, "Nessun file trovato",
						"Errore", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IOException e) {
			// Rethrown to actionPerformed, which writes the error to the log.
			throw e;
		}

		File dir = imgDirectory;
		// create file filter
		ImageFileFilter fileFilter = new ImageFileFilter();
		DirectoryFilter dirFilter = new DirectoryFilter();
		// only when something was selected
		if (dir != null) {

			ArrayList listTemp = new ArrayList();
			this.appendLog("-----LOAD IMAGES-----\n");
			// Takes only the files in the chosen directory that pass fileFilter, and logs each
			// name.
			if (command.compareTo("loadDir") == 0) {
				File[] imgFiles = dir.listFiles(fileFilter);
				for (int i = 0; i < imgFiles.length; i++) {
					listTemp.add(new File(imgFiles[i].getPath()));

					String fileName = imgFiles[i].getName();
					this.appendLog(fileName);
				}
				
			} else if (command.compareTo("loadImg") == 0) {
				// The chosen file is added directly without fileFilter. The only screening is the
				// chooser's jpg, jpeg and png extension filter.
				listTemp.add(new File(dir.getPath()));
				this.appendLog(dir.getName());
			} else if (command.compareTo("loadSubDir") == 0) {
				// Goes one level deep: images in each immediate subdirectory are added first,
				// followed by the chosen directory's own images.
				File[] imgFiles = dir.listFiles(fileFilter);
				File[] sublist = dir.listFiles(dirFilter);
				for (int i = 0; i < sublist.length; i++) {
					File subDir = new File(sublist[i].getPath());
					File[] imgFilesSub = subDir.listFiles(fileFilter);
					for (int k = 0; k < imgFilesSub.length; k++) {
						listTemp.add(new File(imgFilesSub[k].getPath()));

						String fileName = imgFilesSub[k].getName();
						this.appendLog(fileName);
					}
				}

				for (int j = 0; j < imgFiles.length; j++) {
					listTemp.add(new File(imgFiles[j].getPath()));

					String fileName = imgFiles[j].getName();
					this.appendLog(fileName);
				}
			}
			
			// Done only when something was chosen, so the new list fully replaces the previous
			// one.
			this.selectedFiles = listTemp;
		}
	}

	/**
	 * Unlike the error paths, this does not move the caret.
	 */
	private void appendLog(String text) {
		this.logArea.append(text + "\n");
	}

	/**
	 * Runs on the thread started by Convert, not on the Swing event thread.
	 */
	public void run() {
		try {
			ImageConverter conversion = new ImageConverter();
			// Passes the frame itself, which gives the converter the option controls, the slider,
			// the progress bar and the log.
			conversion.convert(this.selectedFiles, this.width, this.height,
					this);
		} catch (IOException eConv) {
			// The exception message goes to the log, and the caret moves to the end so it stays
			// visible.
			this.logArea.append("\n" + eConv.getMessage() + "\n");
			this.logArea.setCaretPosition(this.logArea.getDocument()
					.getLength());
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Higher thresholds give a lighter background, from 0xb2b2b2 at 1 up to white at 6. The
		// constructor starts with the value-4 shade although the slider starts at 3, so the shade
		// follows the value only after the first change.
		int val = this.thresholdSlider.getValue();
		switch (val) {
		case 1:
			this.thresholdSlider.setBackground(new Color(0xb2b2b2));
			break;
		case 2:
			this.thresholdSlider.setBackground(new Color(0xd2d2d2));
			break;
		case 3:
			this.thresholdSlider.setBackground(new Color(0xe4e5e0));
			break;
		case 4:
			this.thresholdSlider.setBackground(new Color(0xefefef));
			break;
		case 5:
			this.thresholdSlider.setBackground(new Color(0xf7f7f7));
			break;
		case 6:
			this.thresholdSlider.setBackground(Color.white);
			break;
		default:

		}
	}

	/**
	 * Building the frame is enough to show it, because the constructor makes it visible.
	 */
	public static void main(String[] args) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			UnsupportedLookAndFeelException {
		new viewer();
	}

}
