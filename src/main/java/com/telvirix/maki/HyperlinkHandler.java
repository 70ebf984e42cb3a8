/*
 * Opens the URL of a clicked hyperlink with the platform's desktop browser. It prints any failure
 * instead of throwing.
 */
package com.telvirix.maki;

import java.awt.Desktop;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens clicked links in the desktop's browser.
 **/
final class HyperlinkHandler implements HyperlinkListener {
	@Override
	public final void hyperlinkUpdate(HyperlinkEvent e) {
		// Only ACTIVATED events act, so ENTERED and EXITED hover events do nothing.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				Desktop.getDesktop().browse(e.getURL().toURI());
			} catch (Exception eLink) {
				eLink.printStackTrace();
			}
		}
	}
}
