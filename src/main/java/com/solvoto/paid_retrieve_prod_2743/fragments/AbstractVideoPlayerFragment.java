/*
 * A base fragment that runs a guide page's video player and the page text around it. It looks up
 * views in the hosting activity, and switches the layout between a text-only page and a video
 * page. It renders page HTML with rows of downloadable files, sends file downloads to the system
 * DownloadManager and polls them on a background thread. It also keeps a bookmark list in step
 * with playback. setCurrentVideo has to run before loadBookmarks and onPrepared, because both read
 * the current video's bookmarks. The player reaches the fragment through onPrepared, which stores
 * it and wires up the controller, captions and EVM helper. After that, the controller's start,
 * pause, seek and position calls go through the stored mediaPlayer.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.android.URLImageParser;
import com.solvoto.paid_retrieve_prod_2743.captions.CaptionsHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.EvmHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.PeriodicalExecutor;
import com.solvoto.paid_retrieve_prod_2743.helper.ViewOnDesktopHelper;
import com.solvoto.paid_retrieve_prod_2743.model.Bookmark;
import com.solvoto.paid_retrieve_prod_2743.model.FileDownload;
import com.solvoto.paid_retrieve_prod_2743.model.Video;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;
import com.solvoto.paid_retrieve_prod_2743.views.VideoControllerView;

import java.io.File;
import java.util.List;

import org.jsoup.Jsoup;

/**
 * Subclasses must supply onCompletion. setMediaPlayer registers this fragment as the completion
 * listener, so the end of a video reaches that method.
 */
public abstract class AbstractVideoPlayerFragment extends
		AbstractRotatableVideoPlayerFragment implements
		MediaPlayer.OnCompletionListener {

	/**
	 * setVideoQuality stores HD as true and SD as false under QUALITY_HD, and getVideoURI reads
	 * that flag back.
	 */
	public enum VideoQuality {
		HD, SD;
	}

	// Current video MetaData
	private Video currentVideo;

	// Video player
	private VideoView videoView;

	// Active bookmarks
	private ListView bookmarksListView;

	// Captions
	private CaptionsHelper captionsHelper;

	// All user controlled elements.
	private ImageView pageTextTouchTip;
	/**
	 * Looked up again on every onResume. Each one is null if its lookup throws.
	 */
	private TextView expandedPageText, collapsedPageText;
	/**
	 * Holds one inflated row per download, added by addFileDownloads. collapsePageText and
	 * expandPageText hide and show it.
	 */
	private LinearLayout fileDownloadsContainer;

	// Ignore page text toggling if the page is text only.
	protected boolean shouldIgnorePageTextTouch = false;

	// Fake bookmark for the beginning
	private final static Bookmark BOOKMARK_AT_ZERO = new Bookmark()
			.withSeconds(0D).withTime("00:00:00").withLabel("Beginning");

	// The current active bookmark
	private BookmarkViewHolder activeBookmark;

	// Anything related to the media player
	protected MediaPlayer mediaPlayer;
	/**
	 * Created at most once, in getVideoView, and started in onPrepared.
	 */
	private EvmHelper evmHelper = null;

	/**
	 * Each lookup has its own try, so a failure leaves the other references set. The tip gets its
	 * listener only when the expanded text exists too, because toggling changes both.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Re-grab references on resume
		try {
			pageTextTouchTip = (ImageView) getActivity().findViewById(
					R.id.page_text_touch_tip);
		} catch (Exception e) {
			pageTextTouchTip = null;
		}
		try {
			expandedPageText = (TextView) getActivity().findViewById(
					R.id.page_text_for_expanded);
		} catch (Exception e) {
			expandedPageText = null;
		}
		try {
			collapsedPageText = (TextView) getActivity().findViewById(
					R.id.page_text_for_collapsed);
		} catch (Exception e) {
			collapsedPageText = null;
		}

		try {
			fileDownloadsContainer = (LinearLayout) getActivity()
					.findViewById(R.id.file_download_container);
		} catch (Exception e) {
			fileDownloadsContainer = null;
		}

		// Set listeners on the views
		if (null != pageTextTouchTip && null != expandedPageText) {
			pageTextTouchTip.setOnClickListener(new OnPageTitleClickListener());
		}
	}

	public Video getCurrentVideo() {
		return currentVideo;
	}

	/**
	 * The captions helper is built only on the first call, and only when the host is a
	 * MainGuideActivity. Later calls replace the video but keep the helper built for the first
	 * one.
	 */
	public AbstractVideoPlayerFragment setCurrentVideo(Video currentVideo) {
		this.currentVideo = currentVideo;
		// Set the captionsHelper.
		if(null == captionsHelper){
			captionsHelper = getActivity() instanceof MainGuideActivity ? new CaptionsHelper(
					this.currentVideo, (MainGuideActivity) getActivity())
					: null;
		}
		return this;
	}

	/**
	 * For a non-DesktopPage, turn off all views controlling video.
	 */
	protected void makeTextOnlyPage(Video currentVideo) {
		// Makes togglePageText do nothing, so the text stays expanded.
		shouldIgnorePageTextTouch = true;
		MainGuideActivity mainActivity = getMainActivity();
		mainActivity.findViewById(R.id.page_video_container).setVisibility(
				View.GONE);
		mainActivity.findViewById(R.id.view_drop_shadow_top).setVisibility(
				View.GONE);
		mainActivity.findViewById(R.id.view_drop_shadow_bottom).setVisibility(
				View.GONE);
		TextView expanded = (TextView) getActivity().findViewById(
				R.id.page_text_for_expanded);
		TextView collapsed = (TextView) getActivity().findViewById(
				R.id.page_text_for_collapsed);
		expanded.setVisibility(View.VISIBLE);

		expanded.setVisibility(View.VISIBLE);
		collapsed.setVisibility(View.GONE);
		expanded.setSingleLine(false);

		fileDownloadsContainer.setVisibility(View.VISIBLE);

		mainActivity.findViewById(R.id.page_text_touch_tip).setVisibility(
				View.GONE);
	}

	/**
	 * For a normal page, turn on all video controlled views.
	 */
	protected void makeVideoPage(boolean hasBookmarks) {
		shouldIgnorePageTextTouch = false;
		MainGuideActivity mainActivity = getMainActivity();
		// When the container is missing, the activity's loadGuide(true) runs first. The lookups
		// that follow expect the container to exist after that call.
		if (null == mainActivity.findViewById(R.id.page_video_container)) {
			getMainActivity().loadGuide(true);
		}
		mainActivity.findViewById(R.id.page_video_container).setVisibility(
				View.VISIBLE);
		mainActivity.findViewById(R.id.view_drop_shadow_top).setVisibility(
				View.VISIBLE);
		mainActivity.findViewById(R.id.view_drop_shadow_bottom).setVisibility(
				View.VISIBLE);
		TextView expanded = (TextView) getActivity().findViewById(
				R.id.page_text_for_expanded);
		TextView collapsed = (TextView) getActivity().findViewById(
				R.id.page_text_for_collapsed);
		// Only the tip and the expanded view change here. The collapsed view keeps whatever
		// visibility setPageText gave it.
		expanded.setSingleLine(true);
		mainActivity.findViewById(R.id.page_text_touch_tip).setVisibility(
				hasBookmarks ? View.VISIBLE : View.GONE);
		expanded.setVisibility(View.GONE);
	}

	/**
	 * Placeholder title while the page loads.
	 * 
	 * @return A loading title.
	 */
	@Override
	public String getTitle() {
		// Nothing here, we set the title directly.
		return "Loading...";
	}

	/**
	 * getTitle only returns a placeholder, so subclasses send the real title to the activity
	 * through this method.
	 */
	protected void setTitle(String title) {
		getMainActivity().setTitle(title);
	}

	/**
	 * Set the page text and the file downloads.
	 */
	protected void setPageText(final String pageText,
			List<FileDownload> fileDownloads) {
		TextView expanded = (TextView) getActivity().findViewById(
				R.id.page_text_for_expanded);
		TextView collapsed = (TextView) getActivity().findViewById(
				R.id.page_text_for_collapsed);
		LinearLayout pageTextContainer = (LinearLayout) getActivity()
				.findViewById(R.id.page_text_container);
		String newPageText = pageText;
		if (!fileDownloads.isEmpty()) {
			this.addFileDownloads(fileDownloads, true);
			pageTextContainer.refreshDrawableState();
			if(null == newPageText || newPageText.length() == 0){
				newPageText = "Downloads...";
			}
		}

		if (expanded != null) {
			if (null != newPageText && newPageText.length() != 0) {
				collapsed.setVisibility(View.VISIBLE);
				expanded.setVisibility(View.GONE);
				pageTextContainer.setVisibility(View.VISIBLE);
				// The collapsed line shows only plain text. For example, "<p>See <b>this</b></p>"
				// becomes "See this".
				collapsed.setText(Jsoup.parse(newPageText).text());
				// The text is lowercased first, so SRC=" matches too. Only then is a
				// URLImageParser passed as the image getter, so img tags can load their images.
				// Without such a source, fromHtml runs with no getter.
				if (newPageText.toLowerCase().contains("src=\"")) {
					expanded.setText(Html
							.fromHtml(newPageText,
									new URLImageParser(expanded,
											getMainActivity()), null));
				} else {
					expanded.setText(Html.fromHtml(newPageText));
				}
				// Bare web addresses become links too. LinkMovementMethod makes the links respond
				// to taps.
				expanded.setLinksClickable(true);
				expanded.setAutoLinkMask(Linkify.WEB_URLS);
				expanded.setLinkTextColor(Color.RED);
				expanded.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				// Reached only when there is no text and no downloads, and it hides the whole text
				// container.
				expanded.setVisibility(View.GONE);
				pageTextContainer.setVisibility(View.GONE);
				collapsed.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rows are appended to whatever the container already holds. The listener reads the row's tag
	 * through v.getParent().getParent(), so the clicked views must sit two levels below the tagged
	 * row in download_file_item. With displaySize, a name "Manual.pdf" with size "2 MB" shows as
	 * "Manual.pdf (2 MB)".
	 */
	private void addFileDownloads(List<FileDownload> fileDownloads,
			boolean displaySize) {
		for (FileDownload fileDownload : fileDownloads) {
			View fileDownloadView = getActivity().getLayoutInflater().inflate(
					R.layout.download_file_item, null);
			TextView fileDownloadText = (TextView) fileDownloadView
					.findViewById(R.id.download_file_text);
			View menuButton = fileDownloadView
					.findViewById(R.id.download_file_menu);
			fileDownloadView.setTag(fileDownload);
			fileDownloadText
					.setOnClickListener(new DownloadFileOnClickListener());
			menuButton.setOnClickListener(new DownloadFileOnClickListener());

			fileDownloadText.setText(fileDownload.getDisplayName()
					+ (displaySize ? (" (" + fileDownload.getSize() + ")")
							: ""));
			fileDownloadsContainer.addView(fileDownloadView);
			fileDownloadView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Shared by the row's text and its menu button, and chooses what to do from the view's type.
	 * Tapping the text downloads at once, while the ImageView opens a two-item popup.
	 */
	class DownloadFileOnClickListener implements
			android.view.View.OnClickListener {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onClick(final View v) {
			final View container = (View) v.getParent().getParent();
			final FileDownload fileDownloadModel = (FileDownload) container
					.getTag();
			if (v instanceof TextView) {
				downloadFile(fileDownloadModel);
			} else if (v instanceof ImageView) {
				PopupMenu popupMenu = new PopupMenu(getMainActivity(),
						container);
				popupMenu.getMenu().add("Download File")
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem item) {
										downloadFile(fileDownloadModel);
										return false;
									}
								});
				popupMenu.getMenu()
						.add("View in Desktop Browser")
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem item) {
										// This item opens the last page viewed in the current
										// guide, not the file itself.
										KnowledgeApp ka = KnowledgeApp
												.getInstance(AbstractVideoPlayerFragment.this
														.getMainActivity());
										int lastViewedPageId = ka
												.getLastPageViewed(ka
														.getGuideId());
										new ViewOnDesktopHelper(
												getMainActivity())
												.displayMessage(
														lastViewedPageId, false);
										return false;
									}
								});
				popupMenu.show();
			}

		}

		/**
		 * Download a file and offer to open it once it is done.
		 */
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private void downloadFile(final FileDownload fileDownloadModel) {
			final MainGuideActivity mainActivity = AbstractVideoPlayerFragment.this
					.getMainActivity();

			String urlStr = fileDownloadModel.getDownloadUrl();
			Uri download = Uri.parse(urlStr);

			DownloadManager.Request req = new DownloadManager.Request(download);

			req.setDescription(fileDownloadModel.getDisplayName());
			req.setTitle(String.format("%s (%s)",
					fileDownloadModel.getDisplayName(),
					fileDownloadModel.getSize()));
			// The media scanner and the visible notification are set only from Honeycomb on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				req.allowScanningByMediaScanner();
				req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			}

			String fileLoc = new File(urlStr).getName();
			req.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, fileLoc);

			final File existingFile = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					fileLoc);
			// An earlier file of the same name is deleted first, so the path opened after success
			// points at this download's result.
			if (existingFile.exists()) {
				existingFile.delete();
			}

			final DownloadManager manager = (DownloadManager) mainActivity
					.getSystemService(Context.DOWNLOAD_SERVICE);
			// The returned id is the only link the polling thread has to this download.
			final long downloadId = manager.enqueue(req);
			// Polls the download status every 500 ms. The loop ends when the status is successful or
			// failed, or when the download is gone (removed from its notification).
			Thread open = new Thread(new Runnable() {
				@Override
				@TargetApi(Build.VERSION_CODES.GINGERBREAD)
				public void run() {
					boolean downloading = true;
					while (downloading) {
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(downloadId);

						Cursor cursor = manager.query(query);
						// moveToFirst returns false once the download has no row, and that counts
						// as failed.
						int status = cursor.moveToFirst() ? cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
						if (status == DownloadManager.STATUS_FAILED) {
							downloading = false;
						} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
							downloading = false;
							// The dialog has to be built on the UI thread. The Handler is created
							// there for the same reason.
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The Runnable posted is null, so the message has no callback,
									// and after 500 ms the Handler sends it to handleMessage,
									// where the dialog is built.
									new Handler() {
										@Override
										public void handleMessage(Message msg) {
											DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													switch (which) {
													case DialogInterface.BUTTON_POSITIVE:
														try {
															// The dialog click already runs on the UI thread, so
															// runOnUiThread runs this Runnable at once.
															mainActivity
																	.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				Intent intent = new Intent();
																				intent.setAction(android.content.Intent.ACTION_VIEW);

																				// The extension is everything after the last dot, so
																				// "guide.pdf" gives index 5 + 1, which is "pdf". A
																				// name with no dot gives -1 + 1 = 0, and so the
																				// whole name.
																				String ext = existingFile
																						.getName()
																						.substring(
																								existingFile.getName()
																										.lastIndexOf(
																												".")
																										+ ".".length());

																				String mime = MimeTypeMap
																						.getSingleton()
																						.getMimeTypeFromExtension(
																								ext);

																				intent.setDataAndType(
																						Uri.fromFile(existingFile),
																						mime);

																				// Any failure to open, such as no app for the type,
																				// is swallowed in silence.
																				startActivity(intent);
																			} catch (Exception e) {
																			}
																		}
																	});
														} catch (Exception e) {
															e.printStackTrace();
														}
														break;

													case DialogInterface.BUTTON_NEGATIVE:
														dialog.dismiss();
														break;
													}
												}
											};

											new AlertDialog.Builder(mainActivity)
													.setMessage(
															"Would you like to open the file?")
													.setPositiveButton("Yes",
															dialogClickListener)
													.setNegativeButton("No",
															dialogClickListener)
													.show();
										}
									}.postDelayed(null, 500);
								}
							});

						}
						// The cursor is closed on every pass. The thread sleeps only while the
						// download is still running, and an interrupt ends the thread.
						cursor.close();
						if (downloading) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}
			});
			// onClick returns at once, and the polling runs on this thread until the download
			// ends.
			open.start();

		}
	}

	/**
	 * onResume registers it only as a click listener. All three callbacks toggle the text, and
	 * onTouch and onLongClick return false so the event is not consumed.
	 */
	private class OnPageTitleClickListener implements View.OnClickListener,
			View.OnTouchListener, View.OnLongClickListener {

		public OnPageTitleClickListener() {
		}

		@Override
		public void onClick(View v) {
			togglePageText();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			togglePageText();
			return false;
		}

		@Override
		public boolean onLongClick(View v) {
			togglePageText();
			return false;
		}

	}

	// The video controls.
	private VideoControllerView controller;

	/**
	 * The preference is read on every call, so a quality stored by setVideoQuality applies to the
	 * next URI.
	 */
	protected Uri getVideoURI(Video video) {
		return Uri.parse(PreferencesManagerFactory.getSharedInstance()
				.getBoolean(RetrievePref.QUALITY_HD,
						AbstractVideoPlayerFragment.this.getActivity()) ? video
				.getHdUrl() : video.getSdUrl());
	}

	protected View getVideoContainer() {
		return getActivity().findViewById(R.id.page_video_container);
	}

	/**
	 * Everything is set up on the first call only. The controller exists from then on, and
	 * onPrepared reaches it through this method. A touch on the video shows the controls.
	 */
	protected VideoView getVideoView() {
		if (null == videoView) {
			videoView = (VideoView) getActivity()
					.findViewById(R.id.page_videoview);
			videoView.setOnPreparedListener(this);

			controller = new VideoControllerView(getActivity(), true);

			videoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent motionEvent) {
					controller.show();
					return false;
				}
			});
			// Captions are hidden while the controls are on screen. When the controls hide,
			// captions come back only if the user has turned them on.
			controller.setOnShowCallback(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (null != getCaptionsHelper()) {
						getCaptionsHelper().hide();
					}
				}
			});
			controller.setOnHideCallback(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (null != getCaptionsHelper()
							&& getCaptionsHelper().getCaptionsEnabled()) {
						getCaptionsHelper().show();
					}
				}
			});
		}

		// Create the EVM helper once, for the current video view.
		if(null == evmHelper) {
			evmHelper = new EvmHelper(getMainActivity(), videoView);
		}

		return videoView;
	}

	public CaptionsHelper getCaptionsHelper() {
		return captionsHelper;
	}

	/**
	 * Starts the video after the given delay, 50ms by default.
	 */
	protected void startVideoView(int... delayMs) {
		// Only the first argument is used. startVideoView() waits 50 ms and startVideoView(200)
		// waits 200 ms. As in the download dialog, a null Runnable sends the message to
		// handleMessage.
		int delay = delayMs.length == 0 ? 50 : delayMs[0];
		// Run it.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				getVideoView().start();
				// Runs after start, and clears the activity's working state.
				getMainActivity().working(false);
			}
		}.postDelayed(null,delay);

	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		View video_loading = getActivity()
				.findViewById(R.id.page_video_loading);
		if (null != video_loading) {
			video_loading.setVisibility(View.GONE);
		}
		setMediaPlayer(mediaPlayer);
		ViewGroup mainView = (ViewGroup) getVideoView().getParent();
		controller.setMediaPlayer(this);
		controller.setAnchorView(mainView);
		if (!getCurrentVideo().getBookmarks().isEmpty()) {
			controller.setPrevNextListeners(new OnClickNext(),
					new OnClickPrevious());
		}

		if (null != captionsHelper) {
			captionsHelper.start(mediaPlayer);
		}

		if (null != evmHelper) {
			getEvmHelper().start();
		}

		if (null != video_loading) {
			video_loading.setVisibility(View.GONE);
		}

		afterVideoStarted();

	}

	/**
	 * Hook called after the video has started.
	 */
	protected void afterVideoStarted(){
		// Do nothing for base one.
	}


	/**
	 * Only the visible children of the list are searched, and the loop stops one short of the last
	 * child so that j + 1 stays in range. With four children and child 1 active, the video seeks
	 * to child 2's seconds × 1000. When no child matches, no seek happens, and the highlight is
	 * then refreshed straight away.
	 */
	class OnClickNext implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int i = -1;
			for (int j = 0; j < bookmarksListView.getChildCount() - 1; j++) {
				if (bookmarksListView.getChildAt(j).getTag()
						.equals(activeBookmark)) {
					i = j + 1;
				}
			}
			if (i > -1) {
				BookmarkViewHolder o = (BookmarkViewHolder) bookmarksListView
						.getChildAt(i).getTag();
				getVideoView().seekTo((int) (o.getSeconds() * 1000));
			}
			new AbstractVideoPlayerFragment.ActiveBookmarkRunnable().run();
		}
	}

	/**
	 * If child 2 is active, the video seeks to child 1. If child 0 is active, i becomes -1 and
	 * nothing seeks.
	 */
	class OnClickPrevious implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int i = -1;
			for (int j = 0; j < bookmarksListView.getChildCount(); j++) {
				if (bookmarksListView.getChildAt(j).getTag()
						.equals(activeBookmark)) {
					i = j - 1;
				}
			}
			if (i > -1) {
				BookmarkViewHolder o = (BookmarkViewHolder) bookmarksListView
						.getChildAt(i).getTag();
				getVideoView().seekTo((int) (o.getSeconds() * 1000));
			}
			new AbstractVideoPlayerFragment.ActiveBookmarkRunnable().run();
		}
	}

	/**
	 * Load the bookmarks into the list.
	 */
	protected void loadBookmarks() {
		bookmarksListView = (ListView) getActivity().findViewById(
				R.id.page_bookmarks);
		// Load bookmarks if we have some.
		if (!getCurrentVideo().getBookmarks().isEmpty()) {
			// The shared Beginning bookmark is inserted at index 0 only when the first bookmark is
			// later than zero seconds. The video's own list is changed in place, and the adapter
			// is built on that same list.
			if (getCurrentVideo().getBookmarks().get(0).getSeconds() > 0D) {
				getCurrentVideo().getBookmarks().add(0, BOOKMARK_AT_ZERO);
			}
			BookmarkAdapter adapter = new BookmarkAdapter(getActivity(),
					R.layout.list_item_bookmark, getCurrentVideo()
							.getBookmarks());
			bookmarksListView.setAdapter(adapter);
			bookmarksListView.setOnItemClickListener(new OnBookmarkClickListener());
			new PeriodicalExecutor(new ActiveBookmarkRunnable(), 2500)
					.startUpdates();
		}
	}

	/**
	 * Every enum value is either HD or SD, so a non-null quality always enters the branch. The
	 * position is read before the new URI is set and then sought again. getCurrentPosition gives 0
	 * when no player is stored yet.
	 */
	public void setVideoQuality(VideoQuality quality) {
		boolean switchedToHD = quality.equals(VideoQuality.HD);
		boolean switchedToSD = quality.equals(VideoQuality.SD);
		if (switchedToHD || switchedToSD) {
			View video_loading = getActivity().findViewById(
					R.id.page_video_loading);
			if (null != video_loading) {
				video_loading.setVisibility(View.VISIBLE);
			}

			PreferencesManagerFactory
					.getSharedInstance()
					.put(RetrievePref.QUALITY_HD,
							quality.equals(VideoQuality.HD), getActivity());
			int currentPostion = getCurrentPosition();
			videoView.setVideoURI(getVideoURI(getCurrentVideo()));
			videoView.seekTo(currentPostion);
		}
	}

	/**
	 * The video seeks and starts if paused. Every visible row's eye is cleared, and only the
	 * clicked row's eye is shown.
	 */
	class OnBookmarkClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			BookmarkViewHolder pageBookmark = (BookmarkViewHolder) view.getTag();
			activeBookmark = pageBookmark;
			// Multiplied before the cast, so a bookmark at 12.7 s seeks to 12700 ms, as Next and
			// Previous do.
			videoView.seekTo((int) (pageBookmark.getSeconds() * 1000));
			if (!videoView.isPlaying()) {
				videoView.start();
			}
			for (int i = 0; i < bookmarksListView.getChildCount(); i++) {
				((BookmarkViewHolder) bookmarksListView.getChildAt(i).getTag())
						.setInactive();
			}
			pageBookmark.setActive();
		}
	}

	/**
	 * Walks the visible rows from last to first and marks the first one whose seconds are at or
	 * below the current whole second. That row becomes active and every other row becomes
	 * inactive. With rows at 0, 30 and 90 s and a position of 45900 ms, the time is 45: the 90 row
	 * is inactive, the 30 row active and the 0 row inactive.
	 */
	class ActiveBookmarkRunnable implements Runnable {

		@Override
		public void run() {
			try {
				if (null == videoView) {
					videoView = (VideoView) getActivity().findViewById(
							R.id.page_videoview);
				}
				if (null == videoView
						|| bookmarksListView == null)
					return;
			} catch(Exception e){
				// getActivity() might be null.
				return;
			}
			// Integer division drops the part below a second.
			int currentTimeInSeconds = videoView.getCurrentPosition() / 1000;
			boolean alreadyFoundOne = false;
			int i = bookmarksListView.getChildCount() - 1;
			while (i >= 0) {
				BookmarkViewHolder pageBookmark = (BookmarkViewHolder) bookmarksListView
						.getChildAt(i).getTag();
				if (alreadyFoundOne) {
					pageBookmark.setInactive();
				} else if (!alreadyFoundOne
						&& currentTimeInSeconds >= pageBookmark.getSeconds()) {
					pageBookmark.setActive();
					activeBookmark = pageBookmark;
					alreadyFoundOne = true;
				} else {
					pageBookmark.setInactive();
				}
				i--;
			}
		}
	}

	public EvmHelper getEvmHelper() {
		return evmHelper;
	}

	/**
	 * Equality and hash depend on seconds alone, so two bookmarks at the same time count as equal.
	 * A new holder always starts with its eye hidden.
	 */
	class BookmarkViewHolder implements Comparable<BookmarkViewHolder> {
		private View view;
		private TextView label = null, time = null;
		private double seconds = 0D;
		private ImageView eye = null;

		public BookmarkViewHolder(View view, Bookmark bookmark) {
			this(view);
			update(bookmark);
		}

		public BookmarkViewHolder(View view) {
			this.view = view;
			eye = (ImageView) view.findViewById(R.id.video_bookmark_current);
			setInactive();
		}

		public TextView getLabel() {
			if (label == null) {
				label = (TextView) view.findViewById(R.id.video_bookmark_label);
			}
			return label;
		}

		public TextView getTime() {
			if (time == null) {
				time = (TextView) view.findViewById(R.id.video_bookmark_time);
			}
			return time;
		}

		double getSeconds() {
			return seconds;
		}

		void setSeconds(double seconds) {
			this.seconds = seconds;
		}

		void setActive() {
			eye.setVisibility(View.VISIBLE);
		}

		void setInactive() {
			eye.setVisibility(View.GONE);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// No bookmark is active yet when Next or Previous pass null.
			if (!(o instanceof BookmarkViewHolder)) {
				return false;
			}
			BookmarkViewHolder that = (BookmarkViewHolder) o;
			return (Double.compare(that.seconds, seconds) == 0);
		}

		@Override
		public int hashCode() {
			// Uses the same folding as Double.hashCode, so it agrees with the Double.compare
			// equality above.
			long temp = Double.doubleToLongBits(seconds);
			return (int) (temp ^ (temp >>> 32));
		}

		@Override
		public int compareTo(BookmarkViewHolder bookmarkViewHolder) {
			// The difference is cast to int, so gaps under a second give 0. For example, 12.7
			// against 12.2 gives 0.
			return (int) (seconds - bookmarkViewHolder.seconds);
		}

		public void update(Bookmark bookmark) {
			getLabel().setText(bookmark.getLabel());
			getTime().setText(bookmark.getTime());
			setSeconds(bookmark.getSeconds());
		}

		public View getView() {
			return view;
		}
	}

	/**
	 * Each call tags the view with a new holder, even for a reused view, so the tag always matches
	 * the item at this position. A rebuilt row's eye starts hidden until the next refresh or
	 * click.
	 */
	class BookmarkAdapter extends ArrayAdapter<Bookmark> {

		BookmarkAdapter(Context context, int textViewResourceId,
				List<Bookmark> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (null == view) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_bookmark, null);
			}

			view.setTag(new BookmarkViewHolder(view, getItem(position)));
			return view;
		}

	}

	/**
	 * Start the media player.
	 */
	@Override
	public void start() {
		// The methods from here to canSeekForward serve the controller. An IllegalStateException
		// from a player in the wrong state is swallowed.
		if (null != mediaPlayer) {
			try {
				mediaPlayer.start();
			} catch (IllegalStateException e) {

			}
		}
	}

	@Override
	public void pause() {
		if (null != mediaPlayer) {
			try {
				mediaPlayer.pause();
			} catch (IllegalStateException e) {
			}
		}
	}

	@Override
	public int getDuration() {
		int duration = 0;
		try {
			if (mediaPlayer != null) {
				duration = mediaPlayer.getDuration();
			}
		} catch(Exception e){
		}
		return duration;
	}

	@Override
	public int getCurrentPosition() {
		int position = 0;
		try {
			if (mediaPlayer != null) {
				position = videoView.getCurrentPosition();
			}
		} catch(Exception e){
		}
		return position;
	}

	@Override
	public void seekTo(int pos) {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.seekTo(pos);
			} catch (IllegalStateException e) {
			}
		}

	}

	@Override
	public boolean isPlaying() {
		boolean playing = false;
		try {
			if (mediaPlayer != null) {
				playing = mediaPlayer.isPlaying();
			}
		} catch(Exception e){

		}
		return playing;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public boolean canFullScreen() {
		return false;
	}

	@Override
	public boolean isFullScreen() {
		// Counts as full screen only when landscape has been requested. toggleFullScreen requests
		// landscape on every call.
		return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	@Override
	public void toggleFullScreen() {
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	}

	@Override
	public void onPause() {
		// The stored time is for the current guide in KnowledgeApp.
		try {
			// Integer division stores 12999 ms as 12 s.
			// Any failure is ignored so that super.onPause always runs.
			int seconds = getVideoView().getCurrentPosition() / 1000;
			KnowledgeApp.getInstance(getMainActivity())
					.putLastTimeViewedForCurrentGuide(seconds);
		} catch (Exception e) {

		}
		super.onPause();
	}

	@Override
	protected MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	@Override
	public abstract void onCompletion(MediaPlayer mp);

	public AbstractVideoPlayerFragment setMediaPlayer(
			MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
		// This is where onCompletion gets hooked up.
		this.mediaPlayer.setOnCompletionListener(this);
		return this;
	}

	@Override
	public void onTutorialDismissed() {
		getVideoView().start();
	}

	/**
	 * Starts true, which matches the collapsed state the layout starts in. expandPageText and
	 * collapsePageText set it.
	 */
	private boolean pageTextCollapsed = true;

	protected void collapsePageText() {
		if (null != expandedPageText) {
			expandedPageText.setSingleLine(false);
			expandedPageText.setVisibility(View.GONE);
			// The downloads container is hidden together with the expanded text.
			fileDownloadsContainer.setVisibility(View.GONE);
		}
		if (null != collapsedPageText) {
			collapsedPageText.setVisibility(View.VISIBLE);
		}
		pageTextCollapsed = true;
		pageTextTouchTip.setImageResource(R.drawable.expand_down);
	}

	protected void expandPageText() {
		if (null != expandedPageText) {
			expandedPageText.setSingleLine(false);
			expandedPageText.setSelected(true);
			expandedPageText.setVisibility(View.VISIBLE);
			// The downloads container is shown only when it holds at least one row.
			if (fileDownloadsContainer.getChildCount() > 0) {
				fileDownloadsContainer.setVisibility(View.VISIBLE);
			}
		}
		if (null != collapsedPageText) {
			collapsedPageText.setVisibility(View.GONE);
		}
		pageTextCollapsed = false;
		pageTextTouchTip.setImageResource(R.drawable.collapse_up);
	}

	protected void togglePageText() {
		// Text-only pages set the flag, so toggling does nothing on them.
		if (!shouldIgnorePageTextTouch) {
			if (pageTextCollapsed) {
				expandPageText();
			} else {
				collapsePageText();
			}
		}
	}

}
