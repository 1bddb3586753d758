/*
 * Runs search-suggestion queries for a suggestions adapter on the filter's worker thread and hands
 * the resulting cursor back to it. performFiltering asks the adapter for suggestions only while
 * its search view and that view's window are visible, and publishResults swaps the new cursor in.
 * convertResultToString turns a row back into query text. Every method casts the owner to
 * SuggestionsAdapter, so any other Owner implementation makes them throw ClassCastException.
 */
package app.suggest;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import widget.SuggestionsAdapter;

public final class SuggestionFilter extends Filter {
    /**
     * Set once by the constructor and read by all three overrides through a cast.
     */
    public Owner adapter;

    public interface Owner {
    }

    public SuggestionFilter(Owner owner) {
        this.adapter = owner;
    }

    @Override
    public final CharSequence convertResultToString(Object obj) {
        return ((SuggestionsAdapter) this.adapter).convertToString((Cursor) obj);
    }

    @Override
    public final Filter.FilterResults performFiltering(CharSequence charSequence) {
        Cursor cursor;
        Cursor suggestions;
        SuggestionsAdapter suggestionsAdapter = (SuggestionsAdapter) this.adapter;
        // A null constraint is queried as the empty string rather than skipped.
        if (charSequence == null) {
            charSequence = "";
        }
        String query = charSequence.toString();
        // Only query suggestions while the search view is actually shown
        if (suggestionsAdapter.mSearchView.getVisibility() != View.VISIBLE || suggestionsAdapter.mSearchView.getWindowVisibility() != View.VISIBLE) {
            cursor = null;
        } else {
            try {
                suggestions = suggestionsAdapter.getSearchManagerSuggestions(suggestionsAdapter.mSearchable, query);
                if (suggestions != null) {
                    // Counting makes a lazily filled cursor run its query here, inside the try, so
                    // a failure is logged rather than surfacing later.
                    suggestions.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                suggestions = null;
            }
            cursor = suggestions;
        }
        Filter.FilterResults filterResults = new Filter.FilterResults();
        // A hidden view or a failed query yields count 0 and null values, which publishResults
        // then ignores.
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override
    public final void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
        Owner owner = this.adapter;
        Cursor cursor = ((SuggestionsAdapter) owner).getCursor();
        Object obj = filterResults.values;
        // The current cursor is kept when the query failed or was skipped, and a swap happens only
        // when a different cursor arrives.
        if (obj != null && obj != cursor) {
            ((SuggestionsAdapter) owner).changeCursor((Cursor) obj);
        }
    }
}
