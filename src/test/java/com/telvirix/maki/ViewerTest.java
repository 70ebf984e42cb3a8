/*
 * Drives the viewer window end to end with JUnit. Each test builds a viewer, writes small
 * generated images into a temporary folder, triggers commands as clicks or action events, and
 * checks the log text, the written files and the zip contents. Commands that open modal dialogs
 * run from worker threads, while helpers poll the open windows for the dialog, answer it on the
 * event thread and then join the worker. Before each test the user home is pointed at a fresh
 * temporary folder and the file read by opened() is deleted, so remembered folders start empty and
 * each wait sees only new output.
 */
package com.telvirix.maki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerTest {

	/**
	 * JUnit creates this folder anew for each test and deletes it afterwards; both the home folder
	 * and the books live under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test sets this, and tearDown disposes it so windows do not pile up across tests.
	 */
	private viewer view;

	//Where the desktop stand-in in stubs/ records what it was given
	private static final File OPENED = new File(System.getenv("XDG_DATA_HOME"), "opened.log");

	@Before
	public void setUp() throws Exception {
		// Redirecting user.home puts the viewer's remembered folder, MaKi/Default.txt, inside the
		// temporary folder, and the first file chooser opens there.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// Deleting this stops opened() from returning a path left by an earlier test.
		OPENED.delete();
	}

	@After
	public void tearDown() {
		// The view is null when a test failed before creating the window.
		if (view != null)
			view.dispose();
	}

	//Find a component of a type, with the given text when one is given
	static <T extends Component> T find(Container parent, Class<T> type, String text) {
		// Searches depth first, and the first match in component order wins.
		for (Component c : parent.getComponents()) {
			// Matching reads the text of an AbstractButton and otherwise casts to JTextField, so a
			// non-null text works only with those two types. For fields it matches the current
			// contents, such as a field still showing Width.
			if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton ? ((AbstractButton) c).getText() : ((JTextField) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		// Callers use the result directly, so a miss surfaces as a NullPointerException.
		return null;
	}

	//Run a command on the event thread, as a click does, from a worker that waits for it, as a modal dialog needs
	private Thread command(String command) {
		Thread worker = new Thread(() -> {
			try {
				SwingUtilities.invokeAndWait(() -> view.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, command)));
			} catch (Exception e) {
				// An exception ends only the worker; the test notices it only through later
				// assertions, because join with a timeout returns silently.
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// Callers join the worker after answering any dialog; convert() does not join it and waits
		// on opened() instead.
		return worker;
	}

	//Wait for the showing dialog that holds a component of the type
	static <T extends Component> T dialog(Class<T> type) throws InterruptedException {
		// 200 rounds of 50 ms give about ten seconds before the AssertionError.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only showing dialogs are searched, so a hidden window from an earlier command is
				// skipped.
				T found = (w instanceof Dialog && w.isShowing()) ? find(w, type, null) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog with " + type.getSimpleName());
	}

	//Choose a file in the chooser that the command opens, or cancel it; returns where the chooser opened
	private File load(String command, File choice) throws Exception {
		Thread worker = command(command);
		JFileChooser fc = dialog(JFileChooser.class);
		// A one-element array lets the event-thread lambda hand the directory back, because a
		// lambda can capture only effectively final locals.
		File[] start = new File[1];
		SwingUtilities.invokeAndWait(() -> {
			// The directory is read before the chooser is approved, so it is where the chooser
			// opened: the fake home or the remembered folder.
			start[0] = fc.getCurrentDirectory();
			if (choice == null) {
				// A null choice cancels, as a user closing the chooser would.
				fc.cancelSelection();
			} else {
				fc.setSelectedFile(choice);
				fc.approveSelection();
			}
		});
		// This waits up to ten seconds for the load to finish, so loaded() reads the complete log.
		worker.join(10000);
		return start[0];
	}

	//Click a button or check box as a user does
	private void click(String text) throws Exception {
		AbstractButton button = find(view, AbstractButton.class, text);
		// doClick fires the button's listeners and toggles a check box, so clicking the same box
		// twice restores its state.
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	//Close the message dialog that holds the component
	static void close(Component inDialog) throws Exception {
		// Climbs from the component to its window and finds the option pane inside; setting a
		// JOptionPane's value is what closes its dialog.
		JOptionPane pane = find(SwingUtilities.getWindowAncestor(inDialog), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
	}

	//Convert, and wait until the output folder reaches the desktop stand-in
	private String convert() throws Exception {
		// The worker is not joined; the arrival of the output path is taken as the end of the
		// conversion.
		command("convert");
		return opened();
	}

	//Wait for what the desktop stand-in is given
	private static String opened() throws Exception {
		// Polls up to 400 rounds of 50 ms, about twenty seconds. If nothing arrives, the read
		// below throws because the file does not exist.
		for (int i = 0; i < 400 && OPENED.length() == 0; i++)
			Thread.sleep(50);
		String opened = new String(Files.readAllBytes(OPENED.toPath())).trim();
		// Deleting the file means the next wait sees only the next path.
		OPENED.delete();
		return opened;
	}

	//Names in a folder or a zip, sorted
	static String names(File f) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		if (f.isDirectory()) {
			// Lists only the direct children, subfolders included.
			names.addAll(Arrays.asList(f.list()));
		} else {
			try (ZipFile zip = new ZipFile(f)) {
				// Entry names are taken as stored in the zip, so a nested entry shows its path.
				for (ZipEntry e : Collections.list(zip.entries()))
					names.add(e.getName());
			}
		}
		// Sorting makes the string independent of listing order.
		Collections.sort(names);
		return names.toString();
	}

	//Write a page: a blue picture inside a margin of the given colour
	static File page(File dir, String name, int width, int height, int margin, Color marginColor) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(marginColor);
		// The whole image gets the margin colour first, then the blue rectangle covers all but the
		// margin on each side. With margin 150 on a 300-wide page the inner width is 0, so the
		// page stays margin colour only.
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(40, 60, 160));
		g.fillRect(margin, margin, width - 2 * margin, height - 2 * margin);
		g.dispose();
		dir.mkdirs();
		File f = new File(dir, name);
		// The format comes from the lower-cased extension, so b.PNG is written as png.
		ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1).toLowerCase(), f);
		return f;
	}

	//The names that the last load logged, sorted
	private String loaded() {
		String log = view.logArea.getText();
		int at = log.lastIndexOf("-----LOAD IMAGES-----\n");
		// The header, newline included, is 22 characters long. The names are the lines after the
		// last header, and with no header the result is [].
		String[] names = at < 0 ? new String[0] : log.substring(at + 22).trim().split("\n");
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void mainOpensTheWindow() throws Exception {
		// main shows the window, and the test finds the viewer instance among the showing frames.
		viewer.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof viewer && f.isShowing())
				view = (viewer) f;
		assertEquals("MaKiBuk", view.getTitle());
		assertTrue(view.logArea.getText().startsWith("Welcome to MaKi, a java based program"));
		// The preset with this label is selected by default.
		assertTrue(find(view, AbstractButton.class, "KindlePW").isSelected());
	}

	@Test
	public void loadDirectoryListsItsImagesAndRemembersTheFolder() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		page(book, "a.jpg", 20, 30, 0, Color.white);
		page(book, "b.PNG", 20, 30, 0, Color.white);
		page(book, "c.jpeg", 20, 30, 0, Color.white);
		page(new File(book, "sub"), "d.png", 20, 30, 0, Color.white);
		new File(book, "notes.txt").createNewFile();
		// Only the three top-level images should load: the text file, the image in sub and the
		// folder named like a png are left out, and the upper-case extension is accepted.
		new File(book, "folder.png").mkdir();

		// The first chooser opens in the fake home. After the load, the book folder is saved to
		// MaKi/Default.txt, and the next chooser opens there.
		assertEquals(new File(System.getProperty("user.home")), load("loadDir", book));
		assertEquals("[a.jpg, b.PNG, c.jpeg]", loaded());
		assertEquals(book.getPath(), new String(Files.readAllBytes(new File(System.getProperty("user.home"), "MaKi/Default.txt").toPath())));
		assertEquals(book, load("loadDir", null));
	}

	@Test
	public void loadSubdirectoryListsTheImagesOfEachSubfolder() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		page(book, "a.jpg", 20, 30, 0, Color.white);
		page(new File(book, "ch1"), "b.png", 20, 30, 0, Color.white);
		page(new File(book, "ch2"), "c.jpg", 20, 30, 0, Color.white);
		// This load takes the images of the folder itself and of each of its direct subfolders.
		load("loadSubDir", book);
		assertEquals("[a.jpg, b.png, c.jpg]", loaded());
	}

	@Test
	public void loadImageListsTheImageChosen() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		page(book, "a.jpg", 20, 30, 0, Color.white);
		// Only the chosen file is loaded, not its neighbour.
		load("loadImg", page(book, "b.png", 20, 30, 0, Color.white));
		assertEquals("[b.png]", loaded());
	}

	@Test
	public void cancelLoadsNothing() throws Exception {
		view = new viewer();
		page(tmp.newFolder("book"), "a.jpg", 20, 30, 0, Color.white);
		// Cancelling writes no load header to the log.
		load("loadDir", null);
		assertFalse(view.logArea.getText().contains("LOAD IMAGES"));
	}

	@Test
	public void convertWithDefaultsMakesGrayUprightCroppedPagesAndCbz() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		// p1 has a 20-pixel white margin, so cropping leaves 260 by 360; scaled to width 758, that
		// gives 360*758/260 = 1049 high.
		page(book, "p1.png", 300, 400, 20, Color.white);
		// p2 is landscape, 400 by 300. The expected page is 758 wide and 400*758/300 = 1010 high,
		// so it is turned to 300 by 400 first.
		page(book, "p2.jpg", 400, 300, 0, Color.white);
		load("loadDir", book);
		File out = new File(book, "MaKiBuk");

		// The path returned by opened() is the MaKiBuk output folder inside the book, and the cbz
		// takes the book folder's name.
		assertEquals(out.getPath(), convert());
		assertEquals("[book.cbz, p1.png, p2.jpg]", names(out));
		assertEquals("[p1.png, p2.jpg]", names(new File(out, "book.cbz")));
		byte[] jpeg = Files.readAllBytes(new File(out, "p1.png").toPath());
		// The bytes 0xFF 0xD8 start a JPEG, so p1.png holds JPEG data despite its name.
		assertEquals(0xd8ff, (jpeg[1] & 0xff) << 8 | jpeg[0] & 0xff);
		BufferedImage cropped = ImageIO.read(new File(out, "p1.png"));
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, cropped.getType());
		assertEquals(758, cropped.getWidth());
		assertEquals(360 * 758 / 260, cropped.getHeight());
		BufferedImage upright = ImageIO.read(new File(out, "p2.jpg"));
		assertEquals(758, upright.getWidth());
		assertEquals(400 * 758 / 300, upright.getHeight());
		assertTrue(view.logArea.getText().contains("book.cbz --> DONE"));
	}

	@Test
	public void readerPresetsAndCustomSetThePageSize() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		page(book, "p1.png", 300, 400, 0, Color.white);
		load("loadDir", book);
		File out = new File(book, "MaKiBuk");

		click("Custom");
		// Custom with empty fields shows a modal error dialog, which must be closed before the
		// worker ends; nothing is written.
		Thread worker = command("convert");
		close(dialog(JOptionPane.class));
		worker.join(10000);
		assertTrue(view.logArea.getText().contains("Check custom dimensions!"));
		assertFalse(out.exists());

		find(view, JTextField.class, "Width").setText("500");
		find(view, JTextField.class, "Heigh").setText("700");
		// After this click the page comes out exactly 500 by 700, so the 3:4 source is not kept in
		// ratio.
		click("Keep Aspect Ratio");
		convert();
		BufferedImage custom = ImageIO.read(new File(out, "p1.png"));
		assertEquals(500, custom.getWidth());
		assertEquals(700, custom.getHeight());

		// A preset replaces the custom size; this one gives a page 600 wide.
		click("Kindle 2\u00b73\u00b74");
		convert();
		assertEquals(600, ImageIO.read(new File(out, "p1.png")).getWidth());
	}

	@Test
	public void whiteThresholdDecidesWhatIsCropped() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		// Gray 220 counts as white at threshold 1 but not at 6. blank.png is all white, and
		// red.png has a red margin.
		page(book, "p1.png", 300, 400, 20, new Color(220, 220, 220));
		page(book, "blank.png", 300, 400, 150, Color.white);
		page(book, "red.png", 300, 400, 20, Color.red);
		load("loadDir", book);
		File page = new File(new File(book, "MaKiBuk"), "p1.png");

		view.thresholdSlider.setValue(1);
		convert();
		// The margin is cropped: 360*758/260 = 1049.
		assertEquals(360 * 758 / 260, ImageIO.read(page).getHeight());
		//A blank page stays whole, and so does a red frame: red is not white
		assertTrue(view.logArea.getText().contains("Unable to remove white spaces"));
		assertEquals(400 * 758 / 300, ImageIO.read(new File(page.getParentFile(), "blank.png")).getHeight());
		assertEquals(400 * 758 / 300, ImageIO.read(new File(page.getParentFile(), "red.png")).getHeight());
		view.thresholdSlider.setValue(6);
		convert();
		// At 6 the gray margin is kept, so the height is the uncropped 400*758/300 = 1010.
		assertEquals(400 * 758 / 300, ImageIO.read(page).getHeight());
		view.thresholdSlider.setValue(1);
		// Turning cropping off keeps the margin even at threshold 1.
		click("Remove White Spaces");
		convert();
		assertEquals(400 * 758 / 300, ImageIO.read(page).getHeight());
	}

	@Test
	public void cbzOptionsNameKeepAndSkipTheFiles() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		page(book, "p1.png", 300, 400, 0, Color.white);
		load("loadDir", book);
		File out = new File(book, "MaKiBuk");

		click("Rename CBZ");
		view.cbzNameField.setText("volume 1");
		// With IMG toggled off only the cbz stays in the folder, named from the field plus .cbz.
		click("IMG");
		convert();
		assertEquals("[volume 1.cbz]", names(out));
		assertEquals("[p1.png]", names(new File(out, "volume 1.cbz")));

		// The old cbz is deleted so the next listing shows only the new output.
		new File(out, "volume 1.cbz").delete();
		// With IMG back on and CBZ off, only the loose page is written.
		click("IMG");
		click("CBZ");
		convert();
		assertEquals("[p1.png]", names(out));
	}

	@Test
	public void convertAfterLoadSubdirectoryWritesIntoTheChosenFolder() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		// Both chapters hold 01.png; output names get the subfolder prefixes ch1_ and ch2_, so the
		// pages do not collide.
		page(new File(book, "ch1"), "01.png", 300, 400, 0, Color.white);
		page(new File(book, "ch2"), "01.png", 300, 400, 0, Color.white);
		load("loadSubDir", book);

		assertEquals(new File(book, "MaKiBuk").getPath(), convert());
		assertEquals("[book.cbz, ch1_01.png, ch2_01.png]", names(new File(book, "MaKiBuk")));
		assertEquals("[ch1_01.png, ch2_01.png]", names(new File(book, "MaKiBuk/book.cbz")));
	}

	@Test
	public void convertFailuresKeepThePagesAndNameTheFile() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		page(book, "p1.png", 300, 400, 0, Color.white);
		load("loadDir", book);

		//A cbz that can't be written leaves the pages it was to hold
		click("Rename CBZ");
		// The slash turns the name into a path through a folder named vol 1 that does not exist.
		view.cbzNameField.setText("vol 1/2");
		click("IMG");
		// run() is called directly on the test thread, so the conversion finishes before the next
		// line without waiting on opened().
		view.run();
		assertEquals("[p1.png]", names(new File(book, "MaKiBuk")));

		//A file that isn't an image stops the conversion and is named
		Files.write(new File(book, "p2.jpg").toPath(), "text".getBytes());
		load("loadDir", book);
		view.run();
		assertTrue(view.logArea.getText().contains("Unable to read image:\n" + new File(book, "p2.jpg").getPath()));
	}

	@Test
	public void optionRules() throws Exception {
		view = new viewer();
		click("Rename CBZ");
		// Checking Rename CBZ enables the name field.
		assertTrue(view.cbzNameField.isEnabled() && view.cbzNameField.isEditable());
		click("CBZ");
		// Unchecking CBZ disables and unchecks Rename CBZ and disables the name field.
		assertFalse(view.renameCbzBox.isEnabled() || view.renameCbzBox.isSelected() || view.cbzNameField.isEnabled());
		click("Remove White Spaces");
		// Turning off cropping disables the threshold slider.
		assertFalse(view.thresholdSlider.isEnabled());
	}

	@Test
	public void howToShowsTheGuide() throws Exception {
		view = new viewer();
		Thread worker = command("howto");
		JEditorPane guide = dialog(JEditorPane.class);
		assertEquals("How to Guide Lines", ((Dialog) SwingUtilities.getWindowAncestor(guide)).getTitle());
		assertTrue(guide.getDocument().getText(0, guide.getDocument().getLength()).contains("Follow these instructions"));
		close(guide);
		worker.join(10000);
	}

	@Test
	public void aboutShowsTheCreditsAndTheCupReachesTheBrowser() throws Exception {
		view = new viewer();
		Thread worker = command("about");
		JEditorPane credits = dialog(JEditorPane.class);
		assertTrue(credits.getDocument().getText(0, credits.getDocument().getLength()).contains("Program thought and realized by Sam Carter"));
		// Takes the first anchor in the credits and fires an ACTIVATED event at every listener, as
		// a click would.
		HTMLDocument.Iterator link = ((HTMLDocument) credits.getDocument()).getIterator(HTML.Tag.A);
		String href = (String) link.getAttributes().getAttribute(HTML.Attribute.HREF);
		HyperlinkEvent click = new HyperlinkEvent(credits, HyperlinkEvent.EventType.ACTIVATED, new URL(href));
		for (HyperlinkListener l : credits.getHyperlinkListeners())
			l.hyperlinkUpdate(click);
		assertTrue(href.startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_donations"));
		// The same URL is expected back from opened(), showing that the listener passed it on to
		// the desktop.
		assertEquals(href, opened());
		close(credits);
		worker.join(10000);
	}
}
