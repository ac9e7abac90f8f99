/*
 * Shows one guide page fetched from the guide service. On resume it records the page and start
 * second as the last viewed, requests the page, and on success either lays out a text-only page or
 * loads the video, seeks to the stored second and starts it. The NavDrawerItem given at
 * construction supplies the page id and second through the fragment arguments. When playback
 * completes, the same item is used to find the next page for autoplay. Any failure while parsing
 * or laying out the page is passed to the request's failed callback, which reports it through the
 * activity's onException.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.guide;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetPageRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractVideoPlayerFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.JsonHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.model.NavDrawerItem;
import com.solvoto.paid_retrieve_prod_2743.model.Video;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

import org.json.JSONObject;

public class VideoPlayerFragment extends AbstractVideoPlayerFragment {
	/**
	 * Entry in the activity's nav destinations for this page; onCompletion looks for it there, and
	 * when it is null no entry matches by the equals contract, so nothing autoplays.
	 */
	private final NavDrawerItem item;
	
	/**
	 * Leaves item null and sets no arguments, so onResume relies on the arguments the system
	 * restores.
	 */
	public VideoPlayerFragment() {
		this(null);
	}

	@SuppressLint("ValidFragment")
	public VideoPlayerFragment(NavDrawerItem item) {
		this.item = item;
		// The page and second are kept in the arguments too, which the system hands back when it
		// recreates this fragment through the no-argument constructor.
		if (item != null) {
			Bundle arguments = new Bundle();
			arguments.putInt("pageId", item.getId());
			arguments.putDouble("seconds", item.getSeconds());
			setArguments(arguments);
		}
	}
	
	@Override
	public int getMenuId() {
		return R.menu.video;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video_page, container, false);
		return rootView;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout) {
		super.onPrepareOptionsMenu(menu, drawerLayout);
		// The autoplay item shows the stored choice, which onClickToggleAutoplay turns over.
		MenuItem autoplay = menu.findItem(R.id.action_autoplay_next_page);
		if (autoplay != null) {
			autoplay.setChecked(PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, getMainActivity()));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		
		final MainGuideActivity mainActivity = getMainActivity();
		
		// invalidateOptionsMenu exists from API 11; it makes the menu be prepared again, so the
		// autoplay check mark shows the stored preference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainActivity.invalidateOptionsMenu();
		}
		// In this class the busy indicator is switched off again only on the text-only branch.
		mainActivity.working(true);
		
		final int pageId = getArguments().getInt("pageId");
		// The seconds value is truncated toward zero, so 12.9 seconds starts playback at 12.
		final int seconds = (int) getArguments().getDouble("seconds");
		
		// The page and second are stored before the request is sent, so they are recorded even
		// when the fetch fails.
		KnowledgeApp.getInstance(getMainActivity()).putLastPageViewedForCurrentGuide(pageId).putLastTimeViewedForCurrentGuide(seconds);
		
		final GetPageRequest getPageRequest = new GetPageRequest(mainActivity).withGuideId(KnowledgeApp.getInstance(mainActivity).getGuideId()).withPageId(pageId);
		
		getPageRequest.withSuccessCallback(new Handler() {
			@Override
			public void handleMessage(Message message) {
				Video video = null;
				try {
					String jsonString = message.getData().getSerializable("json").toString();
					JSONObject json = new JSONObject(jsonString);
					JsonHelper helper = new JsonHelper(mainActivity);
					video = helper.getVideo(json);
					setCurrentVideo(video);
					
					getMainActivity().setTitle(video.getTitle());
					setPageText(video.getDescription(), video.getFileDownloads());
					
					// A page counts as video only when its SD URL is present and non-empty; an
					// empty URL string gives a text-only page.
					boolean isVideo = (video != null && video.getSdUrl() != null && video.getSdUrl().length() > 0);
					boolean hasBookmarks = (!getCurrentVideo().getBookmarks().isEmpty());
					boolean hasPageText = (video.getDescription() != null && video.getDescription().length() > 0);
					boolean hasDownloads = (!video.getFileDownloads().isEmpty());
					
					if (!isVideo) {
						makeTextOnlyPage(video);
						
						mainActivity.working(false);
					} else {
						makeVideoPage(hasBookmarks);
				
						try {
							Uri videoUri = getVideoURI(video);
							getVideoView().setVideoURI(videoUri);
							
							// seekTo takes milliseconds, so a stored 12 becomes 12000.
							getVideoView().seekTo(seconds * 1000);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						if (hasBookmarks) {
							loadBookmarks();
						}
						
						// With text or downloads the text is expanded; with neither and no
						// bookmarks it is expanded and its touches are ignored; with only
						// bookmarks it is left as it is.
						if (hasPageText || hasDownloads) {
							expandPageText();
						} else {
							if (!hasBookmarks) {
								expandPageText();
								
								shouldIgnorePageTextTouch = true;
							}
						}
						
						
						startVideoView();
					}
				} catch (Throwable t) {
					// Sends the failure as an exception message to the failed callback, so it is
					// reported the same way as a network failure.
					getPageRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(t).getMessage());
					return;
				} finally {
					System.out.println("finally");
				}
				
			}
		});
		getPageRequest.withFailedCallback(new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Stays null when the message carries no "exception" entry, and onException then
				// gets a null cause.
				Throwable error = null;
				if (message.getData().containsKey("exception")) {
					error = (Throwable) message.getData().getSerializable("exception");
				}
				// getActivity is null once the fragment has been detached, and then no error is
				// shown.
				MainGuideActivity activity = (MainGuideActivity) getActivity();
				if (activity != null) {
					activity.onException("Unable to get Page", error);
				}
			}
		});
		
		GuideService.getInstance(mainActivity).getPage(getPageRequest);
	}

	@Override
	public boolean canFullScreen() {
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Walks the nav destinations in order and takes the first PAGE entry after the current
		// item, skipping other types; for [header, A (current), header, B] it opens B.
		boolean autoplayNextPage = PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, getMainActivity());
		
		if (autoplayNextPage) {
			NavDrawerItem currentItem = item;
			
			boolean foundCurrentItem = false;
			NavDrawerItem nextItem = null;
			int headerCnt = 0;
			for (NavDrawerItem navItem : getMainActivity().getNavDestinationItems()) {
				if (navItem.equals(currentItem)) {
					foundCurrentItem = true;
					continue;
				}
				
				if (foundCurrentItem && headerCnt == 0 && navItem.getItemType() == NavDrawerItem.ItemType.PAGE) {
					nextItem = navItem;
					break;
				}
			}
			
			// When the current item is last or not found, playback simply ends here.
			if (nextItem != null) {
				Toast.makeText(getMainActivity(), String.format("%s", nextItem.getTitle()), Toast.LENGTH_LONG).show();
				getMainActivity().displayView(nextItem);
			}
		}
	}

	@Override
	public boolean shouldShowNavDrawer() {
		return true;
	}

	@Override
	public boolean shouldShowSearchAutoComplete() {
		return true;
	}
	
	@Override
	protected void afterVideoStarted() {
		KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(getMainActivity());
		// If the stored second is within three seconds of the end, playback moves to 20 s before
		// the end. For a 300000 ms video and a stored 298 (over 297) it seeks to 280000; for a
		// 10000 ms video it seeks to max(0, -10000) = 0.
		if (knowledgeApp.getLastTimeViewedForCurrentGuide() > 0) {
			if (knowledgeApp.getLastTimeViewedForCurrentGuide() > (getVideoView().getDuration() / 1000) - 3) {
				getVideoView().seekTo(Math.max(0, getVideoView().getDuration() - 20000));
			}
		}
	}
}
