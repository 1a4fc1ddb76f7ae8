package de.talnolor.android.map;

import de.talnolor.j2me.MessageDialog;

public class ScreenContainer {
    private MessageDialog page = null;
    private Screen screen = null;

    /**
     * The page is a MessageDialog built from title, message and image, with null in its third slot.
     */
    public ScreenContainer(String title, String message, Image image, Object arg3) {
        page = new MessageDialog(title, message, null, image);
    }

    public void setTimeout(long timeout) {

    }

    public Screen getPage() {
        return page;
    }

    /**
     * The page records the screen as its parent; Navigator then shows the page, not the screen.
     */
    public void setScreen(Screen screen) {
        page.setParentScreen(screen);
        this.screen = screen;
    }

}
