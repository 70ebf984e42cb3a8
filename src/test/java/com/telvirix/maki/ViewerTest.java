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
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private viewer view;

	@Before
	public void setUp() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() {
		if (view != null)
			view.dispose();
	}

	//Find a component of a type, with the given text when one is given
	static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	//Run a command on a worker thread, as the modal dialog it opens needs
	private Thread command(String command) {
		Thread worker = new Thread(() -> view.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, command)));
		worker.start();
		return worker;
	}

	//Wait for the showing dialog that holds a component of the type
	static <T extends Component> T dialog(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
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
		File[] start = new File[1];
		SwingUtilities.invokeAndWait(() -> {
			start[0] = fc.getCurrentDirectory();
			if (choice == null) {
				fc.cancelSelection();
			} else {
				fc.setSelectedFile(choice);
				fc.approveSelection();
			}
		});
		worker.join(10000);
		return start[0];
	}

	//Write a page: a dark picture inside a margin of the given colour
	static File page(File dir, String name, int width, int height, int margin, Color marginColor) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(marginColor);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(200, 30, 30));
		g.fillRect(margin, margin, width - 2 * margin, height - 2 * margin);
		g.dispose();
		dir.mkdirs();
		File f = new File(dir, name);
		ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1).toLowerCase(), f);
		return f;
	}

	//The names that the last load logged, sorted
	private String loaded() {
		String log = view.logArea.getText();
		int at = log.lastIndexOf("-----LOAD IMAGES-----\n");
		String[] names = at < 0 ? new String[0] : log.substring(at + 22).trim().split("\n");
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void mainOpensTheWindow() throws Exception {
		viewer.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof viewer && f.isShowing())
				view = (viewer) f;
		assertEquals("MaKiBuk", view.getTitle());
		assertTrue(view.logArea.getText().startsWith("Welcome to MaKi, a java based program"));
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
		new File(book, "folder.png").mkdir();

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
		load("loadSubDir", book);
		assertEquals("[a.jpg, b.png, c.jpg]", loaded());
	}

	@Test
	public void loadImageListsTheImageChosen() throws Exception {
		view = new viewer();
		File book = tmp.newFolder("book");
		page(book, "a.jpg", 20, 30, 0, Color.white);
		load("loadImg", page(book, "b.png", 20, 30, 0, Color.white));
		assertEquals("[b.png]", loaded());
	}

	@Test
	public void cancelLoadsNothing() throws Exception {
		view = new viewer();
		page(tmp.newFolder("book"), "a.jpg", 20, 30, 0, Color.white);
		load("loadDir", null);
		assertFalse(view.logArea.getText().contains("LOAD IMAGES"));
	}
}
