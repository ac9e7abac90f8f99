package com.solvoto.paid_retrieve_prod_2743.fragments;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.helper.PeriodicalExecutor;
import com.solvoto.paid_retrieve_prod_2743.views.VideoControllerView;

/**
 * The fragment counterpart of RotatableVideoDialog: once the update thread runs, landscape gives
 * the video container the whole screen without the action bar, and portrait gives it back its own
 * height and the action bar.
 */
public abstract class AbstractRotatableVideoPlayerFragment extends
		AbstractGuideFragment implements MediaPlayer.OnPreparedListener,
		VideoControllerView.MediaPlayerControl {

	private PeriodicalExecutor updateThread;

	// The container's portrait height, kept while landscape fills the screen.
	private int portraitVideoHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private boolean landscapeLayout = false;

	protected abstract MediaPlayer getMediaPlayer();

	/**
	 * Checks the orientation every 500 ms on the UI thread. A new poller starts only if none runs.
	 */
	protected void startUpdateThread() {
		if (null == updateThread) {
			updateThread = new PeriodicalExecutor(new Runnable() {
				@Override
				public void run() {
					tryUpdateLayout();
				}
			}, 500);
			updateThread.startUpdates();
		}
	}

	@Override
	public void onPause() {
		// The poller stops with the screen; the next startUpdateThread starts a new one.
		if (null != updateThread) {
			updateThread.stopUpdates();
			updateThread = null;
		}
		super.onPause();
	}

	/**
	 * Swallowing exceptions keeps one failed relayout from stopping the repeating poll.
	 */
	protected void tryUpdateLayout() {
		try {
			updateLayout();
		} catch (Exception ignore) {
		}
	}

	protected void updateLayout() {
		int orientation = getResources().getConfiguration().orientation;
		View videoContainer = getActivity().findViewById(R.id.page_video_container);
		ViewGroup.LayoutParams videoParam = videoContainer.getLayoutParams();
		ActionBar actionBar = getActivity().getActionBar();
		// Only a change of orientation changes the layout.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && !landscapeLayout) {
			portraitVideoHeight = videoParam.height;
			videoParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			videoContainer.setLayoutParams(videoParam);
			if (actionBar != null)
				actionBar.hide();
			landscapeLayout = true;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT && landscapeLayout) {
			videoParam.height = portraitVideoHeight;
			videoContainer.setLayoutParams(videoParam);
			if (actionBar != null)
				actionBar.show();
			landscapeLayout = false;
		}
	}
}
