/*
 * Drives SuggestionsAdapter's own filter end to end against a test content provider registered
 * under a fixed authority. setUp registers the provider and builds a SearchView that reports its
 * window as visible. It then creates a SearchableInfo through its non-public constructor, naming
 * that authority. type() feeds text through the filter and pumps the main looper until a count is
 * published or time runs out. The provider appends every URI it receives to a static list, which
 * setUp clears, so tests can count queries.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.suggest.SuggestionFilter;

import com.ralrivia.h5app.MainActivity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A search view's typed text, run through the adapter's own filter, ends with the provider's rows. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsAdapterTest {
    private static final String AUTHORITY = "app.suggest.test";
    /**
     * The list is static because Robolectric creates the provider instance itself, and static
     * state is how the test observes it.
     */
    private static final List<Uri> queried = new ArrayList<>();

    /** The test's suggestions provider: two rows for the typed text, the second without a query of its own. */
    public static class Provider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            queried.add(uri);
            // With no selection declared, the typed text arrives as the last path segment. The
            // value "fail" makes the provider throw, to simulate an outage.
            String typed = uri.getLastPathSegment();
            if (typed.equals("fail")) {
                throw new IllegalStateException("provider down");
            }
            MatrixCursor rows = new MatrixCursor(new String[] {"_id", "suggest_text_1", "suggest_intent_query"});
            // The first row carries its own intent query. The second has an empty one, which
            // forces the fallback to display text.
            rows.addRow(new Object[] {1, typed + " tea", typed + " tea recipes"});
            rows.addRow(new Object[] {2, typed + " cake", ""});
            return rows;
        }

        /**
         * Returning true reports that the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private SearchView searchView;
    private SuggestionsAdapter adapter;
    private SuggestionFilter filter;

    @Before
    public void setUp() throws Exception {
        queried.clear();
        Robolectric.setupContentProvider(Provider.class, AUTHORITY);
        // An AppCompat theme is applied because the AppCompat SearchView needs its theme
        // attributes to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light);
        // Robolectric keeps every window GONE; this search view counts as shown on screen.
        searchView = new SearchView(context) {
            @Override
            public int getWindowVisibility() {
                return View.VISIBLE;
            }
        };
        // Only a label and the suggest authority are set. With no path or selection, the query is
        // appended to the URI path.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.label, "@string/app_name")
                .addAttribute(android.R.attr.searchSuggestAuthority, AUTHORITY)
                .build();
        // SearchableInfo offers no public constructor, so reflection with setAccessible builds one
        // tied to MainActivity.
        Constructor<SearchableInfo> constructor =
                SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
        constructor.setAccessible(true);
        SearchableInfo searchable = constructor.newInstance(context, attributes, new ComponentName(context, MainActivity.class));
        adapter = new SuggestionsAdapter(context, searchView, searchable);
        // The cast relies on getFilter returning a SuggestionFilter.
        filter = (SuggestionFilter) adapter.getFilter();
    }

    @Test
    public void typedTextBringsTheProvidersRowsIntoTheAdapter() throws InterruptedException {
        // Both provider rows must be published, giving a count of 2.
        assertEquals(2, type("green"));

        // This is the exact URI built for "green": content scheme, authority, the query path
        // segment, then the text.
        assertEquals(Uri.parse("content://" + AUTHORITY + "/search_suggest_query/green"), queried.get(0));
        Cursor cursor = adapter.getCursor();
        assertEquals(2, adapter.getCount());
        cursor.moveToFirst();
        // The first row converts to its intent query; the second falls back to its display text.
        assertEquals("green tea recipes", filter.convertResultToString(cursor).toString());
        cursor.moveToNext();
        assertEquals("green cake", filter.convertResultToString(cursor).toString());
    }

    @Test
    public void hiddenSearchViewQueriesNothingAndAFailingProviderKeepsTheOldRows() throws InterruptedException {
        type("green");
        Cursor shown = adapter.getCursor();

        // With the view hidden, filtering must publish 0 without querying, since the list stays at
        // one URI. The shown cursor must stay in place.
        searchView.setVisibility(View.GONE);
        assertEquals(0, type("black"));
        assertEquals(1, queried.size());
        assertSame(shown, adapter.getCursor());

        // Visible again, the provider is queried and throws. The filter still publishes 0, and the
        // previous cursor is kept rather than cleared.
        searchView.setVisibility(View.VISIBLE);
        assertEquals(0, type("fail"));
        assertEquals(2, queried.size());
        assertSame(shown, adapter.getCursor());
    }

    /** Runs the typed text through the adapter's filter as the search view does; gives the count it published. */
    private int type(String text) throws InterruptedException {
        // The value -1 marks that no count has been published yet.
        int[] count = {-1};
        // Filter runs the work on its own worker thread and delivers the result through the
        // calling thread's looper, which here is the main looper.
        filter.filter(text, published -> count[0] = published);
        // The loop waits at most 500 × 10 ms, that is 5 seconds, idling the main looper each round
        // so the delivery can run. It returns -1 if nothing arrives.
        for (int i = 0; i < 500 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }
}
