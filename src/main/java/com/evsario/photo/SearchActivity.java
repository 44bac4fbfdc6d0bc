/*
 * Search screen that sends queries to a background SearchThread and shows the results it
 * broadcasts back in an expandable list. A submitted query or a suggestion click goes through
 * runSearch, which rebuilds the autocomplete suggestions and hands the text to the thread. A
 * searchFinished broadcast replaces the results adapter, and a bitmapLoaded broadcast refreshes
 * it. A spinner picks data source 1 to 3, stored in AppGlobals.searchDataSource, and may ask for a
 * password or PIN first. The receiver is registered in onResume and removed in onPause, and
 * results survive configuration changes through the retained non-configuration instance.
 */
package com.evsario.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import app.gallery.AutocompleteCursorAdapter;
import app.gallery.SearchResultsAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evsario.photo.activity.NavigationDrawerBaseActivity;

import java.util.ArrayList;

public class SearchActivity extends NavigationDrawerBaseActivity {
	
	
	/**
	 * Spinner entry pairing a shown label with a data source number from 1 to 3; toString returns
	 * the label because ArrayAdapter shows each item's toString text.
	 */
	public class DataSourceItem {
		String label;
		int dataSource;
		public DataSourceItem(String label, int dataSource) {
			super();
			this.label = label;
			this.dataSource = dataSource;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Replaced on every initSearchView call; onSuggestionClick reads its current cursor.
	 */
	AutocompleteCursorAdapter suggestionAdapter;
	BroadcastReceiver resultReceiver;
	/**
	 * Started in onCreate, fed by runSearch through search, and its looper is quit in onDestroy.
	 */
	public SearchThread searchThread;
	/**
	 * Replaced by a new instance on each searchFinished broadcast; onClickOpenResults and
	 * onRetainCustomNonConfigurationInstance read the items of whichever instance is current.
	 */
	SearchResultsAdapter resultsAdapter;
	
	/**
	 * setOpenResultsVisible does nothing while this is null.
	 */
	MenuItem openResultsMenuItem;
	
	Handler handler2 = new Handler();
	
	/**
	 * When false, runSearch still updates the description layout but starts no search.
	 */
	boolean searchEnabled = true;
	/**
	 * Last submitted query; applyDataSource reruns it when the data source changes.
	 */
	String searchText = "";
	
	/**
	 * Set by the first applied data source change; after that, switching to source 2 or 3 no
	 * longer asks for verification.
	 */
	boolean sourceChosenByUser = false;
	/**
	 * When false, the next onItemSelected callback is dropped and the flag flips to true; it is
	 * cleared before each programmatic selection so that selection does not run a search.
	 */
	boolean ignoreSpinnerSelection = true;
	Spinner dataSourceSpinner;
	
	/**
	 * Creates a new receiver on every call and registers it locally; onPause unregisters whichever
	 * receiver was stored last, so each onResume call needs a matching onPause.
	 */
	private void registerDashboardReceiver() {
		final IntentFilter intentFilter = new IntentFilter("com.evsario.photo.searchFinished");
		intentFilter.addAction("com.evsario.photo.bitmapLoaded");
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A finished search installs a new adapter built from the intent's extras, keyed
				// by the query text from the searchText extra.
				if (intent.getAction().equals("com.evsario.photo.searchFinished")) {
					String query = intent.getStringExtra("searchText");
					
					ExpandableListView slv = (ExpandableListView) findViewById(R.id.searchResultsListView);
					resultsAdapter = new SearchResultsAdapter(SearchActivity.this, query, launchMode);
					resultsAdapter.loadResults(intent);
					slv.setAdapter(resultsAdapter);
					resultsAdapter.notifyDataSetChanged();
					resultsAdapter.notifyDataSetInvalidated(); 
				} else if (intent.getAction().equals("com.evsario.photo.bitmapLoaded")) {
					// A loaded thumbnail only needs the current adapter to redraw, not a reload.
					resultsAdapter.notifyDataSetChanged();
					
				}
			}

		};
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
	}
	
	private void setOpenResultsVisible(boolean v) {
		if (openResultsMenuItem != null) {
			openResultsMenuItem.setVisible(v);
		}
	}
	
	/**
	 * changeCursor(null) closes the previous suggestion cursor before a new one is built from the
	 * search view's current query text, so cursors from earlier calls are not left open.
	 */
	private void initSearchView() {
		final SearchView searchView = (SearchView) toolbar.findViewById(R.id.mainSearchView);

		if (suggestionAdapter != null) {
			suggestionAdapter.changeCursor(null);
		}
		suggestionAdapter = new AutocompleteCursorAdapter(this, 
				AutocompleteCursorAdapter.buildSuggestionCursor(searchView.getQuery().toString()), 
				null);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionClick(int position) {
				final Cursor cursor = suggestionAdapter.getCursor();
				// The text in column 1 of the suggestion row becomes the query; passing true
				// submits it, which reaches onQueryTextSubmit and then runSearch.
				cursor.moveToPosition(position);
				searchView.setQuery(cursor.getString(1), true);

				searchView.clearFocus();
				return true;
			}
			
			@Override
			public boolean onSuggestionSelect(int position) {
				// Returning false leaves highlighting a suggestion to SearchView's default
				// handling.
				return false;
			}
		});
	}

	@Override
	public void onPrepareSearchMenu(Menu menu) {
		MenuItem i = menu.findItem(R.id.openSelectedResultsMenuItem);
		if (i != null) {
			i.setIcon(IconDrawables.loadIconDrawable(this, AppGlobals.sessionSettings.openResultsIcon));
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.search_activity;
	}

	/**
	 * Finds the SearchView's inner text field by its AppCompat id and hides the soft keyboard from
	 * its window; a lookup failure shows an error toast, and a missing field does nothing.
	 */
	public void hideKeyboard() {
		EditText editText = null;
		try {
			editText = (EditText) findViewById(androidx.appcompat.R.id.search_src_text);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, AppGlobals.getStringById(R.string.search_internalError) + ":" + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public void runSearch(String s) {
		initSearchView();
		
		// the top description layout is only shown when s is null or empty
		View descriptionLayout = findViewById(R.id.descriptionLayout);
		if (s != null && !s.equals("")) {
			descriptionLayout.setVisibility(View.GONE);
		} else {
			descriptionLayout.setVisibility(View.VISIBLE);
		}
		
		// The description visibility above is updated even when searching is disabled.
		if (!searchEnabled) {
			return;
		}
					
		searchThread.search(s);
	}
	
	/**
	 * Source numbers start at 1 and spinner positions at 0, so source 1 maps to position 0 and
	 * source 3 to position 2.
	 */
	void selectDataSource(int dataSource) {
		dataSourceSpinner.setSelection(dataSource - 1);
	}
	
	/**
	 * Adds sources 1 to 3 in position order, which selectDataSource relies on. Clearing
	 * ignoreSpinnerSelection before the listener is attached makes the listener drop its first
	 * callback.
	 */
	void setupDataSourceSpinner() {
		dataSourceSpinner = (Spinner) findViewById(R.id.dataSourceSpinner);

		// Create a list of items for the spinner.
		ArrayList<DataSourceItem> items = new ArrayList<>();
		items.add(new DataSourceItem(AppGlobals.getStringById(R.string.search_unprotectedImages), 1));
		items.add(new DataSourceItem(AppGlobals.getStringById(R.string.search_protectedImages), 2));
		items.add(new DataSourceItem(AppGlobals.getStringById(R.string.search_allImages), 3));

		ArrayAdapter<DataSourceItem> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_small_item, items);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		dataSourceSpinner.setAdapter(dataAdapter);
		dataSourceSpinner.setSelection(0);
		ignoreSpinnerSelection = false;
		selectDataSource(1);
		
		dataSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Initially the first selection launches this listener even when
				// the user hasn't selected anything. The following lines avoid that

				if (!ignoreSpinnerSelection) {
					ignoreSpinnerSelection = true;
					return;
				}

				DataSourceItem item = (DataSourceItem) dataSourceSpinner.getSelectedItem();

				if (item != null) {
					final int dataSource = item.dataSource;

					// Wrapped as Runnables so both can go to requestPasswordOrPin, which takes
					// undo first and doIt second; without verification doIt runs at once.
					Runnable doIt = () -> {
						applyDataSource(dataSource);
					};

					Runnable undo = () -> {
						revertSpinnerSelection();
					};

					// access has to be verified if selection is 2 or 3, unless the
					// user already chose a source or no protection is set up
					boolean verifyAccess = (dataSource == 3 || dataSource == 2);
					// Example: picking source 3 for the first time while the PIN pattern string is
					// non-empty asks for verification; picking it again after a change has been
					// applied, or picking source 1, applies directly.
					verifyAccess = verifyAccess && !sourceChosenByUser;
					verifyAccess = verifyAccess && !(AppGlobals.cloudSyncStatus.equals("") && AppGlobals.currentPinPatternString.equals(""));
					if (verifyAccess) {
						requestPasswordOrPin(undo, doIt);
					} else {
						doIt.run();
					}
				}
			}

			// Stores the choice globally, reruns the last submitted query against it and marks the
			// source as chosen by the user.
			private void applyDataSource(int dataSource) {
				AppGlobals.searchDataSource = dataSource;
				runSearch(searchText);
				sourceChosenByUser = true;
			}
			
			// Undo path handed to requestPasswordOrPin; it returns the spinner to source 1.
			private void revertSpinnerSelection() {
				// since we are programmatically selecting an item we need to reset the flag
				ignoreSpinnerSelection = false;
				selectDataSource(1);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing to do
			}
		});
	}
	
	/**
	 * Collects the checked results from the current adapter and launches them with the normalized
	 * query only if at least one is checked; true is returned either way, so the menu click counts
	 * as handled.
	 */
	public boolean onClickOpenResults(MenuItem item) {
		String query = AppUtils.normalizeSearchText(((SearchView)toolbar.findViewById(R.id.mainSearchView)).getQuery().toString());
		ArrayList<SearchFinderItem> sameFolderSearchResults = new ArrayList<>();
		for (SearchFinderItem sfi : (ArrayList<SearchFinderItem>) resultsAdapter.items) {
			if (!sfi.checked)
				continue;
			
			sameFolderSearchResults.add(sfi);
		}
		
		if (sameFolderSearchResults.size() > 0) {
			ListOfSomethingLauncher.startSearch(query, -1, this, true, launchMode, query, sameFolderSearchResults);
		}
		
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before the content view is set, so these calls stay
		// ahead of super.onCreate and everything after it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		super.onCreate(savedInstanceState);

		// Needs the layout in place because it finds the spinner by id.
		setupDataSourceSpinner();
		
		ExpandableListView slv = (ExpandableListView) findViewById(R.id.searchResultsListView);
		// Starts with an empty adapter with a null query, so the list has an adapter before any
		// search finishes.
		resultsAdapter = new SearchResultsAdapter(SearchActivity.this, null, launchMode);
		slv.setAdapter(resultsAdapter);

		searchThread = new SearchThread(this);
		// The thread is started before createHandler, and its looper is quit in onDestroy.
		searchThread.start();
		searchThread.createHandler();

		getSupportActionBar().setDisplayOptions(23);
	
	    final SearchView searchView = (SearchView) toolbar.findViewById(R.id.mainSearchView);
	    searchView.setIconified(false);
	    // Closing is refused and the view is kept expanded.
	    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				searchView.setIconified(false);
				return true;
			}
		});
	    
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

	    	@Override
	    	public boolean onQueryTextChange(String newText) {
	    		// Typing alone does not search; only a submit does.
	    		return false;
	    	}

	    	@Override
	    	public boolean onQueryTextSubmit(String query) {
	    		// Kept so a later data source change can rerun the same query.
	    		searchText = query.toString();
				runSearch(query);
	    		return true;
	    	}
	    });

	    // Posted so it runs after onCreate returns, not during it.
	    handler2.post(new Runnable() {
			
			@Override
			public void run() {
				toggleSearchView(false);
			}
		});

	    // restore results retained across a configuration change
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained != null) {

			// The retained object is the RetainedResults that
			// onRetainCustomNonConfigurationInstance built from the previous adapter's items.
			final ArrayList<SearchFinderItem> results = ((RetainedResults) retained).results;
			handler2.post(new Runnable() {
				
				@Override
				public void run() {
					SearchActivity.this.searchEnabled = false;
					SearchActivity.this.searchEnabled = true;
					
					// Packs the list under the results key because loadResults reads its input
					// from an Intent.
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("results", results);
					resultsAdapter.loadResults(intent);
					resultsAdapter.notifyDataSetChanged();
					
					SearchActivity.this.hideKeyboard();
				}
			});
		}

	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the message loop of the thread started in onCreate.
		searchThread.getLooper().quit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base activity handles take priority.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.searchMenuItem:
			toggleSearchView(false);
			setOpenResultsVisible(false);
			return true;
		case R.id.clearSuggestionsMenuItem:
			// The suggestion adapter is rebuilt after clearing, so the dropdown reads the emptied
			// autocomplete data.
			AppGlobals.databaseHelper.clearAutocomplete();
			initSearchView();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Any exception from unregistering is ignored.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws the current results and registers the receiver again after onPause removed it;
		// broadcasts sent while paused are not delivered here.
		resultsAdapter.notifyDataSetChanged();
		registerDashboardReceiver();
		
		initSearchView();
	}

	/**
	 * Holder passed across a configuration change; results is a raw list that onCreate casts to
	 * ArrayList<SearchFinderItem>.
	 */
	class RetainedResults {
		public ArrayList results;
	}	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		RetainedResults rr = new RetainedResults();

		// The adapter's list reference is passed on as is; super's return value is discarded, so
		// only this holder reaches the next instance.
		rr.results = resultsAdapter.items;
		super.onRetainCustomNonConfigurationInstance();
		return rr;
	}
}
