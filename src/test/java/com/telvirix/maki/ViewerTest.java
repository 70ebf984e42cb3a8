package com.telvirix.maki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.AbstractButton;

import org.junit.Test;

public class ViewerTest {

	//Find a button by its text
	static AbstractButton button(Container parent, String text) {
		for (Component c : parent.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void mainOpensTheWindow() throws Exception {
		viewer.main(new String[0]);
		viewer view = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof viewer && f.isShowing())
				view = (viewer) f;
		assertEquals("MaKiBuk", view.getTitle());
		assertTrue(view.logArea.getText().startsWith("Welcome to MaKi, a java based program"));
		assertTrue(button(view, "KindlePW").isSelected());
		view.dispose();
	}
}
