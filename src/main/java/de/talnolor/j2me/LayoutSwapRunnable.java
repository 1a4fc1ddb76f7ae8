package de.talnolor.j2me;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

class LayoutSwapRunnable implements Runnable {
    final ContentPage owner;
    final LinearLayout[] layouts;
    LayoutSwapRunnable(ContentPage owner, LinearLayout[] layouts) {
        this.owner = owner;
        this.layouts = layouts;
    }

    @Override
    public void run() {
        // Both containers are emptied first because a view can have only one parent, and
        // rowsLayout is added to scrollView again below. A null layouts array leaves the list
        // empty.
        owner.scrollView.removeAllViews();
        owner.rowsLayout.removeAllViews();
        for (int i = 0; layouts != null && i < layouts.length; i++) {
            owner.rowsLayout.addView(layouts[i],
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                            .FILL_PARENT, LinearLayout.LayoutParams
                            .WRAP_CONTENT));
            // The selected row's alternative icons are turned on while the rows are added.
            if(i == owner.getSelectedIndex() && owner.getSelectedItem() != null) {
                owner.getSelectedItem().setAltIconsActive(true);
            }
        }
        owner.scrollView.addView(owner.rowsLayout, new FrameLayout
                .LayoutParams (FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        owner.rootLayout.requestLayout();
    }
}
