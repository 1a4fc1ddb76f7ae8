/*
 * Consumes every touch event on the view it is set on by returning true, so the view's own touch
 * handling never runs.
 */
package de.talnolor.j2me;

import android.view.MotionEvent;
import android.view.View;

class ConsumingTouchListener implements View.OnTouchListener {
    final MapScreen owner;

    ConsumingTouchListener(MapScreen owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
