/*
 * Rebuilds the owner's header area from its headerItems array, marking the first item as the title
 * and the rest as headers.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.LinearLayout;

class SectionRefresher implements Runnable {

    final ContentPage owner;

    SectionRefresher(ContentPage o) {
        owner = o;
    }

    public void run() {
        owner.headerLayout.setVisibility(View.VISIBLE);
        owner.headerLayout.removeAllViews();
        // Walks backwards and inserts each row at position 0, so the shown order matches the array
        // order. Null slots are skipped, so items A, null, B show as A then B.
        for (int i = owner.headerItems.length - 1; i >= 0; i--) {
            SelectableTextRow item = owner.headerItems[i];
            if (item != null) {
                if (i == 0) {
                    item.setGroup("TITLE");
                } else {
                    item.setGroup("HEADER");
                }
                LinearLayout line = item.createLayout(i);
                owner.headerLayout.addView(line, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
