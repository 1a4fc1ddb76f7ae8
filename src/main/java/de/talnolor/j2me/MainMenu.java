/*
 * Creates four menu commands with ascending priorities 40 to 43 and maps each one to a new screen.
 * addCommands must run before dispatch, since it records the owner that every opened screen
 * returns to.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.Screen;

/**
 * The global menu every screen offers: settings, stored relations, news and info. Each screen
 * has its own instance; dispatch acts only on this instance's commands and returns to the
 * screen the commands were added to.
 */
public class MainMenu {

	public final Command settingsCommand = new Command(
			LocalizedTexts.translate("CNF_CAP"), Command.ACTION, 40);
	public final Command relationsCommand = new Command(
			LocalizedTexts.translate("RL_REL"), Command.ACTION, 41);
	public final Command newsCommand = new Command(
			LocalizedTexts.translate("NEWS_FEED_HM"), Command.ACTION, 42);
	public final Command infoCommand = new Command(
			LocalizedTexts.translate("REQ_INFO"), Command.ACTION, 43);

	/**
	 * Null until addCommands runs; screens opened by dispatch get it as the screen to return to.
	 */
	private Screen owner = null;

	public void addCommands(Screen s) {
		owner = s;
		s.addCommand(settingsCommand);
		s.addCommand(relationsCommand);
		s.addCommand(newsCommand);
		s.addCommand(infoCommand);
	}

	public void dispatch(Command c) {
		// Commands are compared by identity, so another MainMenu's commands or any other command
		// fall through and nothing happens.
		if (c == settingsCommand) {
			Talnolor.showScreen(new SettingsMenu(owner));
		} else if (c == relationsCommand) {
			Talnolor.showScreen(new TimetableStore(owner));
		} else if (c == newsCommand) {
			Talnolor.showScreen(new RssChannelListScreen(owner));
		} else if (c == infoCommand) {
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("REQ_INFO"),
					Talnolor.instance.getManifestValue("MIDlet-Name") + " " + Talnolor.getAppVersion(), owner));
		}
	}

	/**
	 * Shows target, coming from the screen from; without a target, from stays.
	 */
	public void showScreenFor(Screen target, Screen from) {
		Talnolor.showScreen(target != null ? target : from);
	}
}
