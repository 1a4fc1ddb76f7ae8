package de.talnolor.android.map;

import de.talnolor.j2me.MessageDialog;

public class ScreenContainer {
    private MessageDialog page = null;
    private Screen screen = null;

    /**
     * The page is a MessageDialog built from arg0, arg1 and arg2, with null in its third slot.
     */
    public ScreenContainer(String arg0, String arg1, Image arg2, Object arg3) {
        page = new MessageDialog(arg0, arg1, null, arg2);
    }

    public void setTimeout(long arg1) {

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
