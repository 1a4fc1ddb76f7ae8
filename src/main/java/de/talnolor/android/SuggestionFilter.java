/*
 * performFiltering runs on the Filter's worker thread and asks the kernel for stations that match
 * the typed text. publishResults runs on the UI thread and replaces the adapter's items with them.
 * The two steps pass data only through FilterResults.
 */
package de.talnolor.android;

import android.widget.Filter;

import de.talnolor.j2me.LocationItem;

import java.util.Vector;

class SuggestionFilter extends Filter
{
    final SuggestionAdapter adapter;
    
    SuggestionFilter(SuggestionAdapter adapter)
    {
        this.adapter = adapter;
    }

    protected FilterResults performFiltering(CharSequence constraint)
    {
        FilterResults result;
        
        // A null constraint yields empty results with count 0, which publishResults treats as no
        // matches.
        if (constraint != null)
        {
            LocationItem filter = new LocationItem(constraint.toString());
            Vector stations = TalnolorKernelManager.findStations(filter, adapter.searchMode, false);
            
            result = new FilterResults();
            result.values = stations;
            result.count = stations.size();
        }
        else
        {
            result = new FilterResults();
        }
        
        return result;
    }
    
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        // Cleared before the check, so an empty search empties the list; notifyDataSetInvalidated
        // then tells the view the data is gone, rather than changed.
        adapter.items.clear();
        
        if (results != null && results.count > 0)
        {
            Vector v = (Vector) results.values;
            adapter.items.addAll(v);
            adapter.notifyDataSetChanged();
        }
        else
        {
            adapter.notifyDataSetInvalidated();
        }
    }
}
