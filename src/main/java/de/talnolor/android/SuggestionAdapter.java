/*
 * Backs an auto-complete drop-down with location suggestions. SuggestionFilter fills items from a
 * kernel station search made with this adapter's searchMode. getView shows each LocationItem's
 * name in a TextView, reusing the recycled view or inflating one whose layout depends on the
 * current font size. Positions double as item ids.
 */
package de.talnolor.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.talnolor.android.railteam.R;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.j2me.LocationItem;
import de.talnolor.j2me.SelectableTextRow;

import java.util.Vector;

/**
 * Adapter that offers location suggestions for auto-completion.
 */
public class SuggestionAdapter extends BaseAdapter implements Filterable
{
    /**
     * Written by SuggestionFilter.publishResults on the UI thread and read by the getters here.
     */
    Vector items = new Vector();
    /**
     * Passed unchanged to the kernel station search in the filter.
     */
    int searchMode;
    /**
     * One filter per adapter, returned on every getFilter call.
     */
    private Filter filter = new SuggestionFilter(this);

    public SuggestionAdapter(int searchMode)
    {
        this.searchMode = searchMode;
    }

    public Filter getFilter()
    {
        return filter;
    }

    public int getCount()
    {
        return items.size();
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView textview;

        if (convertView != null)
        {
            // A recycled row is assumed to be the TextView this adapter inflated earlier.
            textview = (TextView) convertView;
        }
        else
        {
            LayoutInflater inflater = BaseMapActivity.activity.getLayoutInflater();
            textview = (TextView) inflater.inflate(getLayoutResId(), null);
        }

        LocationItem suggestion = (LocationItem) getItem(position);

        textview.setText(suggestion.getName());
        
        return textview;
    }

    private int getLayoutResId()
    {
        // Font size 0 selects the small layout, 2 the large one, and any other value the medium
        // one.
        if (SelectableTextRow.getFontSize() == 0)
        {
            return R.layout.hacon_dropdown_item_small;
        }
        
        if (SelectableTextRow.getFontSize() == 2)
        {
            return R.layout.hacon_dropdown_item_large;
        }
        
        return R.layout.hacon_dropdown_item_medium;
    }

    public Object getItem(int position)
    {
        // A position past the end gives null rather than throwing; a negative position still
        // throws from Vector.get.
        if (position < items.size())
        {
            return items.get(position);
        }
        else
        {
            return null;
        }
    }
}
