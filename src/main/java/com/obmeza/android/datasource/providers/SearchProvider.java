package com.obmeza.android.datasource.providers;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * Keeps the user's recent search queries and offers them as suggestions in the search views.
 */
public class SearchProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.obmeza.android.datasource.providers.SearchProvider";

    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    /**
     * Asks the suggestions provider of a searchable for the suggestions of a query, the way the
     * search dialog does.
     *
     * @param query the text typed so far; null or empty gives every recent query
     * @param limit the most rows wanted, or 0 for no limit
     * @return the suggestions, or null when the searchable has no suggestions provider
     */
    @Nullable
    public static Cursor getSuggestions(Context context, @Nullable SearchableInfo searchable,
                                        @Nullable String query, int limit) {
        if (searchable == null) {
            return null;
        }
        String authority = searchable.getSuggestAuthority();
        if (authority == null) {
            return null;
        }

        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority);

        String contentPath = searchable.getSuggestPath();
        if (contentPath != null) {
            uriBuilder.appendEncodedPath(contentPath);
        }
        uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);

        // With a selection the query goes in as its argument, otherwise as the last path segment.
        String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;
        String text = (query == null) ? "" : query;
        if (selection != null) {
            selectionArgs = new String[]{text};
        } else {
            uriBuilder.appendPath(text);
        }

        if (limit > 0) {
            uriBuilder.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, String.valueOf(limit));
        }

        return context.getContentResolver().query(uriBuilder.build(), null, selection, selectionArgs, null);
    }
}
