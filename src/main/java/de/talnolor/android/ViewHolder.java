package de.talnolor.android;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * A view holder for list items.
 */
class ViewHolder {
    TextView title;
    TextView subtitle;
    TextView bigTitle;
    ImageView icon;
    ImageView infoButton;
    final LocationResultAdapter adapter;

    /**
     * Creates a new ViewHolder owned by the specified adapter.
     */
    ViewHolder(LocationResultAdapter locationResultAdapter) {
        this.adapter = locationResultAdapter;
    }
}
