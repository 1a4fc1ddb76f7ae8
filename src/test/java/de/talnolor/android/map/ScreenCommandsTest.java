/*
 * Checks how a Form sorts its commands into the options menu, an overflow submenu, softkeys, a
 * default command and on-screen buttons, and that each route reports the chosen command to the
 * listener. Every test gets a fresh Form whose listener records fired commands in order, after a
 * plain Robolectric activity has been placed in BaseMapActivity.activity for the views to use.
 */
package de.talnolor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talnolor.android.app.BaseMapActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreenCommandsTest {
	private final List<Command> fired = new ArrayList<>();
	private Form form;

	@Before
	public void setUp() {
		BaseMapActivity.activity = Robolectric.buildActivity(Activity.class).setup().get();
		form = new Form("Title");
		form.setCommandListener((c, s) -> fired.add(c));
	}

	@Test
	public void menuTakesFiveCommandsBelowPriority30AndPutsTheRestInASubmenuButNoSoftkeys() {
		// Sorted by priority the commands are c0(10), c2(11), c3(12), c4(13), c5(14), c6(15),
		// c1(40). The five lowest fill the menu and c6 then c1 go to the submenu, so the menu
		// holds five items plus the submenu entry, six in all.
		Command[] cmds = new Command[7];
		int[] priorities = {10, 40, 11, 12, 13, 14, 15};
		for (int i = 0; i < cmds.length; i++) {
			form.addCommand(cmds[i] = new Command("c" + i, Command.ACTION, priorities[i]));
		}
		Command soft = new Command("soft", Command.DEFAULT, 1);
		form.addCommand(soft);
		// The form creates its submenu inside populateMenu, so this menu subclass keeps the one it
		// returns in more[0], the test's only handle on it.
		SubMenu[] more = new SubMenu[1];
		RoboMenu menu = new RoboMenu(BaseMapActivity.activity) {
			@Override
			public SubMenu addSubMenu(int group, int id, int order, CharSequence title) {
				return more[0] = super.addSubMenu(group, id, order, title);
			}
		};
		form.populateMenu(menu);

		assertEquals(6, menu.size());
		assertEquals(Arrays.asList("c6", "c1"), Arrays.asList(more[0].getItem(0).getTitle().toString(),
				more[0].getItem(1).getTitle().toString()));
		// The DEFAULT command becomes a softkey only; the menu count of six above does not include
		// it.
		assertEquals(Arrays.asList(soft), form.getSoftkeys());

		// Selecting a submenu item must reach the form's command listener just as a top-level item
		// does.
		assertTrue(form.onMenuItemSelected(more[0].getItem(0)));
		assertEquals(Arrays.asList(cmds[6]), fired);
	}

	@Test
	public void backReplacesTheDefaultWhileScreenCommandsOnlyFillAnEmptyOne() {
		// With no commands there is nothing to fire. The first SCREEN command then becomes the
		// default and a later SCREEN does not replace it. BACK does replace it, and a SCREEN added
		// after BACK leaves BACK in place, so the two fires record screen and then back.
		assertFalse(form.fireDefaultCommand());
		Command screen = new Command("screen", Command.SCREEN, 1);
		Command back = new Command("back", Command.BACK, 1);
		form.addCommand(screen);
		form.addCommand(new Command("other", Command.SCREEN, 2));
		assertTrue(form.fireDefaultCommand());
		form.addCommand(back);
		form.addCommand(new Command("late", Command.SCREEN, 3));
		form.fireDefaultCommand();
		assertEquals(Arrays.asList(screen, back), fired);
	}

	@Test
	public void formShowsOkLeftOfBackAndEachButtonFiresItsCommand() {
		Command ok = new Command("OK", Command.OK, 1);
		Command back = new Command("Back", Command.BACK, 1);
		form.addCommand(back);
		form.addCommand(ok);
		List<Button> buttons = new ArrayList<>();
		// findButtons collects depth-first, so list order is layout order: OK comes before Back
		// although Back was added first.
		findButtons(form.getView(), buttons);
		assertEquals("OK", buttons.get(0).getText().toString());
		assertEquals("Back", buttons.get(1).getText().toString());
		buttons.get(1).performClick();
		buttons.get(0).performClick();
		assertEquals(Arrays.asList(back, ok), fired);
	}

	private static void findButtons(View v, List<Button> out) {
		if (v instanceof Button) {
			out.add((Button) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				findButtons(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
