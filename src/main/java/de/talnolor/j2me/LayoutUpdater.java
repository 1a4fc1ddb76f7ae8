/*
 * Rebuilds a content page's tab views: one layout per tab, each with the page as its listener,
 * after which the page reconfigures and refreshes its state.
 */
package de.talnolor.j2me;

import android.widget.LinearLayout;

// Rebuilds the tab layouts of a content page
class LayoutUpdater implements Runnable
{
  final ContentPage page;

  LayoutUpdater(ContentPage contentpage)
  {
    page = contentpage;
    
  }

  @Override
  public void run()
  {
    // Old layouts and refreshables are dropped first, so with no tabs layouts stays null and the
    // list stays empty.
    page.layouts = null;
    page.refreshables.removeAllElements();
    if (page.tabs != null && page.tabs.length > 0)
    {
      page.layouts = new LinearLayout[page.tabs.length];
      for (int i = 0; page.tabs != null && i < page.tabs.length; i++)
      {
        if (page.tabs[i].isCollapsed())
        {
          page.refreshables.addElement(page.tabs[i]);
        }
        SelectableTextRow layout = page.tabs[i];
        LinearLayout view = layout.createLayout(i);
        layout.attachListener(page);
        // Reapplies the row's current enabled state once its new layout exists.
        layout.setEnabled(layout.isEnabled());
        page.layouts[i] = view;
      }
    }
    page.configure();
    page.updateState();
  }


}
