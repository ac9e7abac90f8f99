/*
 * Dialog that plays a video and switches its layout by orientation: landscape hides the title and
 * button views and fills the screen, portrait shows them with a 480-pixel-high video.
 * startObservingRotate captures the configuration, then after a short delay applies the layout and
 * starts a poll that reapplies it every 500 ms while the dialog is showing. getMediaPlayer creates
 * the player lazily and onStop releases it, so the first use after a stop gets a fresh player.
 * Layout failures, such as ids missing from the subclass's content view, are swallowed.
 */
package android.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;

public class RotatableVideoDialog extends Dialog {
	private final Activity activity;
	private Configuration configuration;
	private Thread updateThread; 
	private MediaPlayer mediaPlayer;
	
	/**
	 * The activity is kept for its resources and its action bar.
	 */
	public RotatableVideoDialog(MainGuideActivity context) {
		super(context);
		activity = context;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// If the current content view has no view with this id, findViewById returns null and this
		// line throws.
		TextView text = (TextView)findViewById(R.id.video_dialog_title);
		text.setText(title);
		text.setTextColor(Color.parseColor("#00A2E0"));
		super.setTitle(title);
	}
	public void startObservingRotate()
	{
		// Captured once here. updateLayout reads this object, and until this runs it is null, so
		// every earlier layout attempt throws inside tryUpdateLayout and is ignored.
		configuration = activity.getResources().getConfiguration();
		
		Handler startUpdater = new Handler() {
			@Override
	        public void handleMessage(Message message) {
				tryUpdateLayout();
				startUpdateThread();
			}
		};
		// Posting a null Runnable sends a message with no callback, so handleMessage above runs
		// about 300 ms later on this thread's looper.
		startUpdater.postDelayed(null, 300);
	}

	public MediaPlayer getMediaPlayer() {
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
		}
		return mediaPlayer;
	}

	@Override
	protected void onStop() {
		// However the dialog closes (stop button, end of playback, back or cancel), its player is
		// released with it.
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onStop();
	}

	protected void startUpdateThread() {
		// At most one poll thread is started per dialog: a later call does nothing unless the
		// earlier thread is null or flagged interrupted.
		if(updateThread == null || updateThread.isInterrupted())
		{
			updateThread = new Thread(new Runnable() {
				// Built together with the Runnable, on the thread calling startUpdateThread. The
				// delayed re-posts therefore run on that thread's looper, and only the first run
				// happens on the new thread.
				private Handler handler = new Handler();

				@Override
				public void run() {
					// The poll ends once the dialog is dismissed.
					if (!isShowing()) {
						return;
					}
					// Scheduled before the update, so the 500 ms cycle keeps going whatever the
					// layout work does.
					handler.postDelayed(this, 500);
					tryUpdateLayout();
				}
			});
			updateThread.start();
		}
	}

	/**
	 * Swallows any exception, including one from a null configuration or a missing video view, so
	 * the poll and the delayed start never fail here.
	 */
	protected void tryUpdateLayout() {
		try
		{
			updateLayout();
		}
		catch (Exception ignore)
		{
		}
	}

	protected void updateLayout() {
			// Orientations other than landscape and portrait leave the layout unchanged.
			if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
				tryChangeViewVisibility(View.GONE, R.id.video_dialog_title, R.id.video_dialog_buttons);
				getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				VideoView videoView = (VideoView)findViewById(R.id.video);
				android.view.ViewGroup.LayoutParams videoParam = videoView.getLayoutParams();
				videoParam.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				videoParam.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				videoView.setLayoutParams(videoParam);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					ActionBar actionBar = activity.getActionBar();
					if(actionBar != null)
						actionBar.hide();
				}
			}
			else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)	
			{
				tryChangeViewVisibility(View.VISIBLE, R.id.video_dialog_title, R.id.video_dialog_buttons);
				getWindow().setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				VideoView videoView = (VideoView)findViewById(R.id.video);
				android.view.ViewGroup.LayoutParams videoParam = videoView.getLayoutParams();
				// Layout params are in pixels, so the portrait video is 480 px high whatever the
				// screen density.
				videoParam.height = 480;
				videoParam.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				videoView.setLayoutParams(videoParam);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					ActionBar actionBar = activity.getActionBar();
					if(actionBar != null)
						actionBar.show();

				}
			}	
	}

	private void tryChangeViewVisibility(int visibility, int... viewIds) {
		// Ids with no view are skipped. An exception on one id is printed and the remaining ids
		// are still changed.
		if(activity != null) {
			for (int viewId : viewIds) {
				try {
					View view = findViewById(viewId);
					if (view != null) {
						view.setVisibility(visibility);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
