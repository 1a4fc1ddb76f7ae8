/*
 * Adapts parallel title and subtitle arrays, plus optional icon indices, to a list or spinner,
 * building a new row view on each call for both the closed and the drop-down state. A row is a
 * bold title above a subtitle; with icon indices an icon taken from /map.png sits on its left.
 * Item and id are both the position.
 */
package de.talnolor.j2me;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Image;

import java.io.IOException;

public class TwoLineListAdapter extends BaseAdapter {
    String[] titles = null;
    String[] subtitles = null;
    /**
     * Null means rows without icons.
     */
    int[] iconIndices = null;

    public TwoLineListAdapter(String[] titles, String[] subtitles) {
        this.titles = titles;
        this.subtitles = subtitles;
        this.iconIndices = null;
    }

    public TwoLineListAdapter(String[] titles, String[] subtitles, int[] iconIndices) {
        this.titles = titles;
        this.subtitles = subtitles;
        this.iconIndices = iconIndices;
    }

    /**
     * Uses the shortest array so no row position indexes past any of them; 5 titles, 4 subtitles
     * and 6 icons give 4 rows.
     */
    @Override
    public int getCount() {
        if (this.iconIndices != null) {
            return Math.min(this.iconIndices.length, Math.min(this.titles.length, this.subtitles.length));
        }
        return Math.min(this.titles.length, this.subtitles.length);
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createRow(position, convertView, parent);
    }

    /**
     * Builds new views on each call and does not use convertView.
     */
    private View createRow(int position, View convertView, ViewGroup parent) {
        LinearLayout rowLayout = new LinearLayout(BaseMapActivity.activity);
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(BaseMapActivity.activity);
        if (this.titles[position] != null) {
            tv.setText(this.titles[position]);
        }
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        rowLayout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv = new TextView(BaseMapActivity.activity);
        // A null subtitle or the "---" marker shows as an empty line.
        if (this.subtitles[position] == null || this.subtitles[position].equals("---")) {
            tv.setText("");
        } else {
            tv.setText(this.subtitles[position]);
        }
        rowLayout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        MenuIcon mi = null;
        try {
            if (this.iconIndices != null) {
                // Reloads /map.png for every row and picks the icon by this row's index.
                mi = new MenuIcon(Image.load("/map.png"), this.iconIndices[position]);
            }
        } catch (IOException e) {
            // without the icon image the row is shown as text only
        }
        if (mi != null) {
            LinearLayout linearLayout = new LinearLayout(BaseMapActivity.activity);
            ImageView imagev = new ImageView(BaseMapActivity.activity);
            imagev.setImageBitmap(mi.getBitmap());
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.addView(imagev, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The icon row wraps the text column in a horizontal layout, which becomes the
            // returned view.
            rowLayout = linearLayout;
        }
        return rowLayout;
    }
}
