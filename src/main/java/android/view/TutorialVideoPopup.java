/*
 * Video popup for one Video item. onCreate builds the dialog from the video_dialog layout and
 * wires a play/pause toggle and a stop button. About 300 ms later it configures the player from
 * getMediaPlayer with the video's SD URL and prepares it asynchronously. The stop button and
 * playback completion both end by dismissing the dialog, which lets the parent's onStop release
 * the player. Rotation handling from the parent is started at the end of onCreate.
 */
package android.view;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.model.Video;

import java.io.IOException;

public class TutorialVideoPopup extends RotatableVideoDialog implements SurfaceHolder.Callback {
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	boolean pausing = false;

	Video video;

	public TutorialVideoPopup(MainGuideActivity context, Video video) {
			super(context);
			this.video = video;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		positionDialog();

		// Window features must be requested before setContentView, or Android rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.video_dialog);
	    setTitle(video.getTitle());
	    
	    // Kept for the listeners, where this would refer to the anonymous class rather than the
	    // dialog.
	    final Dialog dialog = this;
	    
	    final ImageButton buttonStartVideo = (ImageButton) findViewById(R.id.start_button);
		ImageButton buttonStopVideo = (ImageButton) findViewById(R.id.end_button);
		
	    getWindow().setFormat(PixelFormat.UNKNOWN);
	    surfaceView = (SurfaceView) findViewById(R.id.video);
	    // Places the video surface above the dialog's own window so the window does not cover it.
	    surfaceView.setZOrderOnTop(true);
	    surfaceHolder = surfaceView.getHolder();
	    surfaceHolder.addCallback(this);
	    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    
	    buttonStartVideo.setOnClickListener(new View.OnClickListener() 
	    {
	         public void onClick(View v) {
	             // The icon shows the action a tap will take next: a play icon while paused, a
	             // pause icon while playing.
	             if(getMediaPlayer().isPlaying())
	             {
		            getMediaPlayer().pause();
		            buttonStartVideo.setImageResource(R.drawable.ic_action_av_play_blue);	
	             }
	             else
	             {
	            	 getMediaPlayer().start();
		             buttonStartVideo.setImageResource(R.drawable.ic_action_av_pause_blue);	            	 
	             }
	             pausing = false;
	         } 
	     });
	    buttonStopVideo.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) {
	            // Dismissing after the stop runs the parent's onStop, which releases the player.
	            getMediaPlayer().stop();
	            dialog.dismiss();
			} 
		});
		
	    Handler startVideo = new Handler() {
			@Override
	        public void handleMessage(Message message) {
	            // A dialog closed before this runs has released its player; nothing plays.
	            if (!isShowing()) {
	                return;
	            }
	            buttonStartVideo.setImageResource(R.drawable.ic_action_av_pause_blue);
	            
		        getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);		        	
	            getMediaPlayer().setDisplay(surfaceHolder);
		        
	            // Prepared off the UI thread, and started only once prepared. A source that cannot
	            // be set is printed and nothing starts; one that fails to prepare reports an error,
	            // which ends in the completion listener below and closes the dialog.
	            getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
	            try {
					getMediaPlayer().setDataSource(video.getSdUrl());
					getMediaPlayer().prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// A null Runnable delivers a message with no callback, so handleMessage above runs about
		// 300 ms later on the UI thread.
		startVideo.postDelayed(null, 300);
		
		 // Registered on the same lazily created player that the delayed handler configures later,
		 // before that handler runs.
		 getMediaPlayer().setOnCompletionListener(
				new MediaPlayer.OnCompletionListener() {
					
					public void onCompletion(MediaPlayer mp) {
						dialog.dismiss();
					}
				});
		 
		 startObservingRotate();
	 }
	private void positionDialog() {
		getWindow();
	}
	/**
	 * The surface callbacks do nothing; the display is attached in the delayed start, not when the
	 * surface is created.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height)
	{
		
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{

	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{

	}
}
