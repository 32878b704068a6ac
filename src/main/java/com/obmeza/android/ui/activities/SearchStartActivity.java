/*
 * Opens a search screen whose search field is expanded at once and whose submitted queries go to
 * SearchActivity. It also loads the active tags from Parse and shows each one as a button that
 * starts a search for that tag with a leading "#". Every activity started from here passes through
 * the overridden startActivity, which adds the cached user location to search intents and then
 * closes this screen. A layout listener on the suggestion drop-down's anchor stretches the list to
 * the screen width and places it under the recents label when stored suggestions exist. Opening
 * and clearing the search are tracked with the current user's id.
 */
package com.obmeza.android.ui.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.datasource.providers.SearchProvider;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.utils.UserHelper;

import java.util.EnumMap;
import java.util.List;

public class SearchStartActivity extends AppCompatActivity implements View.OnClickListener {

    private AutoCompleteTextView searchEditText;
    private View recentsLabel;
    private View dropDownAnchor;
    private View searchCloseButton;
    /**
     * Reused for each tracked event. onClick clears it before adding the user id again, so no keys
     * from an earlier event are sent.
     */
    private final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<TrackingEventParamKey, String>(TrackingEventParamKey.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_start);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);



        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

       
        recentsLabel = findViewById(R.id.text_search_recents);
        // Hidden until MatchParentSuggestionsLayout finds at least one stored suggestion, and
        // nothing hides it again afterwards.
        recentsLabel.setVisibility(View.GONE);
        
        
        // Needs a current Parse user to be present, because its object id is sent with the
        // SEARCH_START event.
        eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_START, eventProperties);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asking for a new layout makes the anchor's layout listener run again, so the drop-down
        // width and anchor are worked out afresh when the screen returns. dropDownAnchor stays
        // null until the menu has been created.
        recentsLabel.requestLayout();
        if (dropDownAnchor != null) {
            dropDownAnchor.requestLayout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search2, menu);

        MenuItem item = menu.findItem(R.id.menu_item_search);
        // The action view is expanded before any tap, so the field is open as soon as the screen
        // shows. NeverCollapseAction closes the whole activity instead of collapsing the field.
        MenuItemCompat.expandActionView(item);
        MenuItemCompat.setOnActionExpandListener(item, new NeverCollapseAction());
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getString(R.string.what_are_u_looking));
        searchEditText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setOnEditorActionListener(new SearchActivity.EmptyKeywordAction(searchEditText));
        // Taking the searchable configuration from SearchActivity makes this SearchView submit
        // queries and offer suggestions as declared for that activity.
        ComponentName searchResultActivity = new ComponentName(this, SearchActivity.class);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(searchResultActivity);
        searchView.setSearchableInfo(searchableInfo);

        // getDropDownAnchor returns a view id, and the lookup can yield null. In that case no
        // layout listener is added and onResume skips the anchor.
        dropDownAnchor = searchView.findViewById(searchEditText.getDropDownAnchor());

        if (dropDownAnchor != null) {
            dropDownAnchor.addOnLayoutChangeListener(new MatchParentSuggestionsLayout());
        }

        searchCloseButton = searchView.findViewById(R.id.search_close_btn);
        // This listener replaces the close button's default handling, so clearing the field is
        // done and tracked in onClick.
        searchCloseButton.setOnClickListener(this);

        // Carregar as tags
        setupTags();

        return true;
    }

    /**
     * Runs each time the options menu is created and appends one view per active tag to the tags
     * container without removing earlier ones. If the query fails, nothing is added. For a tag
     * "shoes", a tap starts SearchActivity with ACTION_SEARCH and the query "#shoes".
     */
    void setupTags () {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tag");
		query.whereEqualTo("active", true);
		
		final LinearLayout main = (LinearLayout) findViewById(R.id.tags);
				
		query.findInBackground(new FindCallback<ParseObject>()  {
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {
					for( final ParseObject p : list) {
			    		final View tagLayout = getLayoutInflater().inflate(R.layout.tag_item, null);
			    		// The tag text is stored on the view so the click listener can build the
			    		// query from it.
			    		tagLayout.setTag(p.get("tag").toString());
			    		
			    		Log.d("Logd", "log");
			    		((TextView) tagLayout.findViewById(R.id.tagText)).setText((String)p.get("tag").toString());
			    		Log.d("Logd", "log");
			    		tagLayout.setOnClickListener(new View.OnClickListener() {
			    			@Override
			    			public void onClick(View v) {
			    				Intent searchIntent = new Intent(SearchStartActivity.this, SearchActivity.class);
			    				searchIntent.setAction(Intent.ACTION_SEARCH);
			    				searchIntent.putExtra(SearchManager.QUERY, "#" + tagLayout.getTag());
			    				// Goes through the overridden startActivity, so the location
			    				// extras are added and this screen finishes.
			    				SearchStartActivity.this.startActivity(searchIntent);
			    			}
			    		});
			    		Log.d("Logd", "log");
			    		main.addView(tagLayout);
			    	}
				}
			}
		});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_close_btn:
                eventProperties.clear();
                eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_CLEAR, eventProperties);
                
                searchEditText.getText().clear();
                // INVISIBLE rather than GONE keeps the button's space, so the text field does not
                // shift.
                searchCloseButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Search and suggestion intents get the cached location under "latitude" and "longitude"
        // when one exists. They also get a boolean under the SEARCH_SUGGESTION key that tells
        // which of the two kinds of intent it was. Any other intent is passed on unchanged.
        boolean searchSuggestion = SearchActivity.ACTION_SUGGESTION.equals(intent.getAction());

        //Coloca a localidade dentro da busca iniciada pelo usuário
        if(Intent.ACTION_SEARCH.equals(intent.getAction()) || searchSuggestion) {
            CurrentUserLocation currentUserLocation= ObmezaApplication.getCachedLocation();
            if(currentUserLocation!=null) {
                intent.putExtra("latitude", currentUserLocation.getLatitude());
                intent.putExtra("longitude", currentUserLocation.getLongitude());
            }
            intent.putExtra(TrackingEventParamKey.SEARCH_SUGGESTION.toString(), searchSuggestion);
        }

        super.startActivity(intent);

        // Finishing after every launch keeps this screen out of the back stack, whatever activity
        // was started.
        finish();
    }

    private final class NeverCollapseAction implements MenuItemCompat.OnActionExpandListener {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            Log.d("Search", "Clicando no campo de busca ou abrindo sugest");
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            SearchStartActivity.this.finish();
            // Returning false refuses the collapse, and the activity is finished instead, so
            // leaving the field leaves the screen.
            return false;
        }

    }

    private final class MatchParentSuggestionsLayout implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int[] dropDownAnchorCoordinates = new int[2];
            v.getLocationOnScreen(dropDownAnchorCoordinates);

            Rect screenSize = new Rect();
            getWindowManager().getDefaultDisplay().getRectSize(screenSize);
            int screenWidth = screenSize.width();
            
            // The suggestion list always spans the full display width, which is read again on each
            // layout.
            searchEditText.setDropDownWidth(screenWidth);

            ComponentName searchResultActivity = new ComponentName(SearchStartActivity.this, SearchActivity.class);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(searchResultActivity);
            setSuggestionsDropDownAnchor(searchableInfo);
        }

        /**
         * Anchors the drop-down below divider1 and shows the recents label when SearchProvider
         * returns at least one suggestion for a null query. With no cursor or an empty one, it
         * anchors below the toolbar instead. The cursor is used only for its count and is closed
         * right away.
         */
        private void setSuggestionsDropDownAnchor(SearchableInfo searchableInfo) {
            boolean suggestions = false;

            Cursor cursor = SearchProvider.getSuggestions(SearchStartActivity.this, searchableInfo, null, 0);
            if (cursor != null) {
                Log.d("LOGD", cursor.getCount() + " suggestions");
                suggestions = cursor.getCount() > 0;
                cursor.close();
            }

            if (suggestions) {
                recentsLabel.setVisibility(View.VISIBLE);
                searchEditText.setDropDownAnchor(R.id.divider1);
            } else {
                searchEditText.setDropDownAnchor(R.id.toolbar_actionbar);
            }
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Search history is erased when the activity is destroyed for a user whom UserHelper does
        // not count as registered. Registered users keep their history.
        if(!UserHelper.isRegistered(ParseUser.getCurrentUser())){
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchProvider.AUTHORITY, 1);
            suggestions.clearHistory();
        }
    }
}
