/*
 * Filters commands for a content page: only commands from the navigator's current screen, while it
 * reports no changes, are handled. Each handled command goes to the page's dispatcher first, then
 * either opens a request screen or reaches the delegate.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;

class ContentCommandListener implements CommandListener {
	final ContentPage contentPage;
	final CommandListener delegate;

	ContentCommandListener(final ContentPage contentPage,
			final CommandListener delegate) {
		this.contentPage = contentPage;
		this.delegate = delegate;
	}

	@Override
	public void onCommand(final Command c, final Screen display) {
		if (display == Navigator.getInstance(Talnolor.instance).getCurrent() &&
				Navigator.getInstance(Talnolor.instance).isUnchanged()) {
			contentPage.dispatcher.dispatch(c);
			// The title command never reaches the delegate.
			if (c.equals(contentPage.titleCommand)) {
				Talnolor.showScreen(Talnolor.createRequestScreen());
			} else {
				delegate.onCommand(c, display);
			}
		}
	}
}
