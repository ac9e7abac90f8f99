/*
 * Shows the user's library as a shelf spinner over a guide list, plus a panel for resuming the
 * last viewed guide. On resume it clears the current guide and fills the spinner from the library
 * already held by KnowledgeApp. It then asks LibraryService for the library, and one handler takes
 * both the cached copy (when allowed) and the fresh copy. That handler drops empty shelves, stores
 * the library on KnowledgeApp and rebuilds the spinner and list. Choosing a shelf rebuilds the
 * list for that shelf name, and tapping a guide makes it the current guide and asks the activity
 * to load it. A second after each load, the resume helper fetches the last viewed page to build
 * the "Restart" and "Resume" titles that the two getters expose.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.adapter.LibraryGridViewAdapter;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetPageRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.communication.library.GetLibraryRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.library.LibraryService;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.GuideFragment;
import com.solvoto.paid_retrieve_prod_2743.model.Bookmark;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;
import com.solvoto.paid_retrieve_prod_2743.model.Library;
import com.solvoto.paid_retrieve_prod_2743.model.Shelf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LibraryFragment extends AbstractGuideFragment implements GuideFragment {
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	/**
	 * getMainActivity and getTitle use this reference instead of the attached activity.
	 */
	private final MainGuideActivity mainGuideActivity;
	private LibraryGridViewAdapter libraryGridViewAdapter = null;
	/**
	 * Kept across reloads, so addShelves can reselect the same shelf by case-insensitive name
	 * after the shelf list is rebuilt.
	 */
	private String selectedShelfText = KnowledgeApp.ALL_KNOWLEDGE;
	/**
	 * An empty string means no title; ResumeLastGuideHelper fills this field and the next one.
	 */
	private String resumeMenuPageTitleIfOneExists = "";
	private String resumeMenuBookmarkTitleIfOneExists = "";
	/**
	 * When false, the request skips the cache and gets no cache callback, so only the fresh result
	 * is shown.
	 */
	private final boolean canUseCache;

	public LibraryFragment(MainGuideActivity mainGuideActivity) {
		this(mainGuideActivity, true);
	}
	
	public LibraryFragment(MainGuideActivity mainGuideActivity, boolean canUseCache) {
		this.mainGuideActivity = mainGuideActivity;
		this.canUseCache = canUseCache;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_library, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		final MainGuideActivity mainActivity = getMainActivity();
		
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
		// Resets the current guide to id 0 with empty text while the library is on screen.
		knowledgeApp.setGuide(0, "", "");

		// Fills the spinner from the library KnowledgeApp already holds, before the request below
		// answers.
		addShelves(mainActivity);
		
		Handler loadLibraryHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				String json = message.getData().getSerializable("json").toString();
				// Defaults to false, so a message without the flag is treated as a fresh result.
				boolean isFromCache = message.getData().getBoolean("isFromCache", false);
				
				Library library = getMainActivity().extractLibrary(json);

				// Removal goes through the iterator so the list can change during the walk;
				// shelves without guides then never appear in the spinner.
				Iterator<Shelf> shelfIt = library.getShelves().iterator();
				while (shelfIt.hasNext()) {
					Shelf shelf = shelfIt.next();
					if (shelf.getGuides().isEmpty()) {
						shelfIt.remove();
					}
				}

				knowledgeApp.withLibrary(library);

				// The library is kept, but a screen that has left shows nothing of it.
				if (!isAdded()) return;
				addShelves(mainActivity);
				
				addGuides(mainActivity, isFromCache);
			
				// Posting a null callback delivers an empty message to handleMessage after the delay
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (!isAdded()) return;
						new ResumeLastGuideHelper().showMenuIfApplicable();
					}
				}.postDelayed(null, 1000);
			}
		};
		
		// The same handler serves both the cached and the network result. The composite flag is
		// read from a string resource, and any value other than "true" (any case) gives false.
		LibraryService.getInstance(mainActivity).getLibrary(
			new GetLibraryRequest(mainActivity)
				.withUseCache(canUseCache)
				.withIncludeComposite( Boolean.parseBoolean(getString(R.string.library_include_composite)) )
				.withLoadFromCacheCallback(canUseCache ? loadLibraryHandler : null)
				.withSuccessCallback(loadLibraryHandler)
			);
		
			
		// Clears the busy indicator as soon as the request is issued, not when the library
		// arrives.
		mainActivity.working(false);
	}

	private void addGuides(MainGuideActivity activity, boolean isFromCache) {
		KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(activity);

		// The adapter gets a fresh list, so it does not share the library's own shelf list.
		final List<Guide> guides = new ArrayList<Guide>();
		guides.addAll(knowledgeApp.getLibrary().getGuidesByShelfName(selectedShelfText));
				
		final ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
		libraryGridViewAdapter = new LibraryGridViewAdapter(activity, guides);
		
		grid.setAdapter(null);
		grid.setAdapter(libraryGridViewAdapter);
		
		grid.setOnItemClickListener(new GuideItemOnClickListener(getMainActivity(), grid, libraryGridViewAdapter));
		grid.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.library_empty).setVisibility(View.GONE);
		
		// A cached result with no guides still shows the grid. The empty view appears only after a
		// fresh result or a shelf selection finds none.
		if (guides.isEmpty() && !isFromCache) {
			grid.setVisibility(View.GONE);
			activity.findViewById(R.id.library_empty).setVisibility(View.VISIBLE);
		}

		// Remote-library guides get their remote auth prefetched 250 ms later, after the list has
		// been set up.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				for (Guide g : guides) {
					if (g.isForRemoteLibrary()) {
						KnowledgeApp.getInstance(activity).prefetchRemoteAuth(g);
					}
				}
			}
		}.postDelayed(null, 250);
	}

	private void addShelves(MainGuideActivity activity) {
		List<String> names = new ArrayList<String>();

		// Index 0 is the all-knowledge entry, so shelf i sits at i + 1; with shelves [A, B] and
		// "b" selected, the index is 2.
		int selectedShelfIndex = 0;
		names.add(KnowledgeApp.ALL_KNOWLEDGE);
		// Add The Users Library
		{
			KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(activity);
			for (int i = 0; i < knowledgeApp.getLibrary().getShelves().size(); i++) {
				Shelf shelf = knowledgeApp.getLibrary().getShelves().get(i);
				names.add(shelf.getName());
				if (selectedShelfText.equalsIgnoreCase(shelf.getName())) {
					selectedShelfIndex = i + 1;
				}
			}
		}

		Spinner shelvesSpinner = (Spinner) getActivity().findViewById(R.id.library_shelves_spinner);
		String[] itemsAsArray = names.toArray(new String[names.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.library_shelves_item, itemsAsArray);

		shelvesSpinner.setAdapter(adapter);
		// The listener is set before setSelection, so the selection reaches onItemSelected and
		// rebuilds the guide list.
		shelvesSpinner.setOnItemSelectedListener(new ShelvesOnItemSelectedListener(shelvesSpinner));
		shelvesSpinner.setSelection(selectedShelfIndex);
	}

	public String getResumeMenuPageTitleIfOneExists() {
		return resumeMenuPageTitleIfOneExists;
	}
	
	public String getResumeMenuBookmarkTitleIfOneExists() {
		return resumeMenuBookmarkTitleIfOneExists;
	}
	
	class GuideItemOnClickListener implements AdapterView.OnItemClickListener {
		private final MainGuideActivity activity;
		private final AbsListView grid;
		private final LibraryGridViewAdapter libraryGridViewAdapter;

		public GuideItemOnClickListener(MainGuideActivity activity, AbsListView grid,
				LibraryGridViewAdapter libraryGridViewAdapter) {
			this.activity = activity;
			this.grid = grid;
			this.libraryGridViewAdapter = libraryGridViewAdapter;
		}

		@Override
		public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			final MainGuideActivity mainActivity = getMainActivity();
			
			Guide guide = this.libraryGridViewAdapter.getItem(position);
			mainActivity.working(true);
			// The guide is set and loaded 200 ms later on this thread, after the busy indicator
			// has been switched on.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					KnowledgeApp.getInstance(mainActivity).setGuide(guide.getId(), guide.getTitle(), "", guide.getRemoteLibUrlPrefix(), guide.getRemoteUsername());
					mainActivity.loadGuide();
				}
			}.postDelayed(null, 200);
		}
	}

	class ShelvesOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		final Spinner spinner;

		ShelvesOnItemSelectedListener(Spinner spinner) {
			this.spinner = spinner;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner holds plain strings, so the shelf name is the item's text.
			selectedShelfText = parent.getItemAtPosition(position).toString();
			spinner.setSelection(position);

			// The spinner reselects after every load, so this call decides whether an empty
			// library shows its empty view.
			addGuides(getMainActivity(), false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			System.out.println(parent);
		}
	}

	class ResumeLastGuideHelper {
		/**
		 * Hides the panel when no guide was viewed before or the guide is no longer in the
		 * library. Otherwise it loads the cover, which shows the panel, and fetches the page for
		 * the titles.
		 */
		void showMenuIfApplicable() {
			MainGuideActivity mainActivity = getMainActivity();
			
			KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
			int lastGuideId = knowledgeApp.getLastGuideViewedId();
			final String lastGuideRemoteUsername = knowledgeApp.getLastGuideViewedRemoteUsername();
			final String lastGuideViewedRemoteLibPrefix = knowledgeApp.getLastGuideViewedRemoteLibPrefix();
			
			final View container = mainActivity.findViewById(R.id.library_resume_last_guide_container);
			if (lastGuideId == 0) {
				container.setVisibility(View.INVISIBLE);
			} else {
				Guide lastGuide = knowledgeApp.getLibrary().findGuideById(lastGuideId);
				if (lastGuide == null) {
					container.setVisibility(View.INVISIBLE);
				} else {
					
					loadImageThenShow(container, lastGuide);
					
					loadLastPageAndBookmarkTitles(lastGuideId, lastGuideRemoteUsername, lastGuideViewedRemoteLibPrefix);
				}
			}
		}

		/**
		 * Gives "Restart 'title'" when the page has a title, and an empty string when it has none
		 * or the JSON fails to parse.
		 */
		private void setResumePageTitleFromJson(String jsonString) {
			resumeMenuPageTitleIfOneExists = "";
			try {
				JSONObject page = new JSONObject(jsonString);
				
				if (page.has("title")) {
					resumeMenuPageTitleIfOneExists = String.format("Restart '%s'", page.getString("title"));
				}
			} catch (Exception e) {
				resumeMenuPageTitleIfOneExists = "";
			}
		}
		
		/**
		 * Picks the last bookmark, in list order, that starts before the stored second. For
		 * "Intro" at 0, "Setup" at 60 and "Run" at 120 with a stored 90, the reversed walk skips
		 * Run and takes Setup, giving "Resume '(time) Setup'" with the time for 90000 ms. A stored
		 * second of zero or less, or a bookmark missing a key, leaves the title empty.
		 */
		private void setResumeBookmarkTitleFromJson(String jsonString, int lastTimeViewed) {
			resumeMenuBookmarkTitleIfOneExists = "";
			if (lastTimeViewed > 0) {
				try {
					JSONObject page = new JSONObject(jsonString);
					
					if (lastTimeViewed > 0) {
						List<Bookmark> bookmarks = new ArrayList<Bookmark>();
						if (page.has("bookmarks")) {
							JSONArray bookmarkObjs = page.getJSONArray("bookmarks");
							for (int i = 0; i < bookmarkObjs.length(); i++) {
								JSONObject bmObj = bookmarkObjs.getJSONObject(i);
								Bookmark bm = new Bookmark().withLabel(bmObj.getString("label")).withSeconds(bmObj.getDouble("seconds")).withTime(bmObj.getString("time"));
								bookmarks.add(bm);
							}
						}
					
						String bmTitle = "";
						Collections.reverse(bookmarks);
						try {
							for (Bookmark bm : bookmarks) {
								if (bm.getSeconds() < lastTimeViewed) {
									bmTitle = bm.getLabel();
									break;
								}
							}
						} catch (Exception e) {
						}
						
						if (bmTitle == null || bmTitle.length() <= 0) {
							resumeMenuBookmarkTitleIfOneExists = "";
						} else {
							String time = getMainActivity().getTime(1000 * lastTimeViewed);
							resumeMenuBookmarkTitleIfOneExists = String.format("Resume '(%s) %s'", time, bmTitle);
						}
					}
				} catch (Exception e) {
					resumeMenuBookmarkTitleIfOneExists = "";
				}
			}
		}

		/**
		 * Both titles are cleared before any fetch, so titles from an earlier guide do not linger.
		 * No request is sent when no page of that guide was viewed.
		 */
		private void loadLastPageAndBookmarkTitles(int lastGuideId, String lastGuideRemoteUsername, final String lastGuideViewedRemoteLibPrefix) {
			final MainGuideActivity mainActivity = getMainActivity();
			KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
			int lastPageViewed = knowledgeApp.getLastPageViewed(lastGuideId);
			final int lastTimeViewed = knowledgeApp.getLastTimeViewed(lastGuideId);
			
			resumeMenuPageTitleIfOneExists = "";
			resumeMenuBookmarkTitleIfOneExists = "";
			
			if (lastPageViewed > 0) {
				GetPageRequest getPageRequest = new GetPageRequest(mainActivity)
					.withPageId(lastPageViewed)
					.withGuideId(lastGuideId)
					.withRemoteUsername(lastGuideRemoteUsername)
					.withRemoteLibPrefix(lastGuideViewedRemoteLibPrefix)
					.withSuccessCallback(new Handler() {
						@Override
						public void handleMessage(Message message) {
							String jsonString = message.getData().getSerializable("json").toString();
							
							setResumePageTitleFromJson(jsonString);
							
							setResumeBookmarkTitleFromJson(jsonString, lastTimeViewed);
						}
					})
					.withFailedCallback(new Handler() {
						@Override
						public void handleMessage(Message message) {
							// On failure the panel is hidden again and both titles stay empty.
							View container = mainActivity.findViewById(R.id.library_resume_last_guide_container);
							if (container != null) {
								container.setVisibility(View.INVISIBLE);
							}
							resumeMenuPageTitleIfOneExists = "";
							resumeMenuBookmarkTitleIfOneExists = "";
						}
					});
				
				GuideService.getInstance(mainActivity).getPage(getPageRequest);
			}
		}

		/**
		 * The panel becomes visible only when the cover finishes loading, with R.drawable.loading
		 * shown meanwhile. Any error hides it instead, and an error while hiding is ignored.
		 */
		private void loadImageThenShow(final View container, Guide lastGuide) {
			final MainGuideActivity mainActivity = getMainActivity();
			try {
				ImageView imageView = (ImageView) mainActivity.findViewById(R.id.library_resume_last_guide_image);
				
				// Cache the cover image for one week
				UrlImageViewHelper.setUrlDrawable(imageView, lastGuide.getCoverUrl(), R.drawable.loading,
						DateUtils.WEEK_IN_MILLIS, new UrlImageViewCallback() {
							@Override
							public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
									boolean loadedFromCache) {
								container.setVisibility(View.VISIBLE);
							}
						});
			} catch (Throwable e) {
				try {
					container.setVisibility(View.INVISIBLE);
				} catch (Exception e1) { }
			}
		}
	}

	@Override
	public String getTitle() {
		return mainGuideActivity.getString(R.string.library_title);
	}

	@Override
	public MainGuideActivity getMainActivity() {
		return mainGuideActivity;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void afterLoadFragment() {
		// getActionBar is only called from API 11 on, where the icon is set and the up arrow is
		// turned off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getMainActivity().getActionBar();
			actionBar.setIcon(R.drawable.ic_items_blue);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.library;
	}

	@Override
	public int getSearchMenuItemId() {
		return R.id.action_search;
	}
}
