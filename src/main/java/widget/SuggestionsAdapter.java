/*
 * An empty AppCompat activity base that adds no behaviour of its own.
 */
package widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import app.suggest.SuggestionFilter;

/** The suggestions adapter of a search view: rows of the searchable's suggestions provider, filtered by SuggestionFilter. */
public class SuggestionsAdapter extends ResourceCursorAdapter implements SuggestionFilter.Owner {
    public final SearchView mSearchView;
    public final SearchableInfo mSearchable;

    public SuggestionsAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        // The adapter starts with no cursor and flags 0. Every row inflates the platform
        // simple_list_item_1 layout, whose text1 view is the one bindView fills.
        super(context, android.R.layout.simple_list_item_1, null, 0);
        mSearchView = searchView;
        mSearchable = searchable;
    }

    @Override
    public Filter getFilter() {
        // A new filter is built on every call, so no filter state is shared between callers.
        return new SuggestionFilter(this);
    }

    /** Queries the searchable's suggestions provider as Android's search-suggestions protocol documents it. */
    public Cursor getSearchManagerSuggestions(SearchableInfo searchable, String query) {
        // Without a searchable or a suggest authority there is nothing to query, and callers get
        // null rather than a cursor.
        if (searchable == null || searchable.getSuggestAuthority() == null) {
            return null;
        }
        Uri.Builder uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(searchable.getSuggestAuthority());
        if (searchable.getSuggestPath() != null) {
            uri.appendEncodedPath(searchable.getSuggestPath());
        }
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;
        // When the searchable declares a selection, the query travels as its single selection
        // argument and is not added to the path.
        if (selection != null) {
            selectionArgs = new String[] {query};
        } else {
            uri.appendPath(query);
        }
        // Projection and sort order are left null, so the provider decides both columns and
        // ordering.
        return mContext.getContentResolver().query(uri.build(), null, selection, selectionArgs, null);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // An intent query that is present and non-empty wins. Otherwise, for example when a row
        // has "" for it, the row's display text "green cake" is used.
        String query = column(cursor, SearchManager.SUGGEST_COLUMN_QUERY);
        return TextUtils.isEmpty(query) ? column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1) : query;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * A missing column gives null instead of an exception from getString, so rows from providers
     * that omit optional columns still convert.
     */
    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 ? null : cursor.getString(index);
    }
}
