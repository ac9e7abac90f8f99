/*
 * Overlays media controls on a video. setAnchorView inflates the control layout and must run
 * before show can attach anything, and setMediaPlayer supplies the player that every button and
 * the seek bar act through. Showing adds this view at the bottom of the anchor and hiding removes
 * it. A main-looper handler carries two messages: one hides after the timeout, the other refreshes
 * the times and the seek bar about once a second while the controls show and the video plays. The
 * showing and dragging flags govern both, and a drag pauses refreshes so the thumb is not moved
 * under the user's finger.
 */
package com.solvoto.paid_retrieve_prod_2743.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.R;

import java.util.Locale;

/**
 * Media controller laid over the anchor view: play/pause, rewind, fast forward, previous and next,
 * a seek bar with the times, and full screen. It drives the player through MediaPlayerControl and
 * hides itself after a few seconds.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * What the controller needs from the player it drives.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();

        boolean canFullScreen();
    }

    /**
     * Milliseconds the controller stays up after each show, button press or touch.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Handler message codes: FADE_OUT hides the controller, SHOW_PROGRESS refreshes the times and
     * the bar.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private final Context context;
    /**
     * Fixed at construction; sets the rewind and fast forward buttons' visibility each time the
     * layout is inflated.
     */
    private final boolean useFastForward;
    private MediaPlayerControl player;
    private ViewGroup anchor;
    private View root;
    private SeekBar progress;
    private TextView endTime, currentTime;
    /**
     * True while this view is attached to the anchor.
     */
    private boolean showing;
    /**
     * True while the user holds the seek bar; setProgress does nothing meanwhile.
     */
    private boolean dragging;
    private ImageButton pauseButton, ffwdButton, rewButton, nextButton, prevButton, fullscreenButton;
    private View.OnClickListener nextListener, prevListener;
    /**
     * Each is sent an empty message on show or hide when set.
     */
    private Handler onShowCallback, onHideCallback;

    /**
     * Bound to the main looper, so hiding and refreshing run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    // Keeps the times and the seek bar moving while the controller shows and
                    // the video plays.
                    int pos = setProgress();
                    if (!dragging && showing && player != null && player.isPlaying()) {
                        // The delay lands the next refresh on the next whole second of playback:
                        // at 12300 ms it waits 700 ms.
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * @param useFastForward shows the rewind and fast forward buttons.
     */
    public VideoControllerView(Context context, boolean useFastForward) {
        super(context);
        this.context = context;
        this.useFastForward = useFastForward;
    }

    /**
     * The button images need the layout, so before setAnchorView these updates are skipped and
     * left to the next show.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
        updateFullScreen();
    }

    /**
     * The controller is shown at the bottom of this view, which is best a FrameLayout around the
     * video.
     */
    public void setAnchorView(ViewGroup view) {
        anchor = view;
        // Drops any earlier controller layout, so a second call rebuilds the controls.
        removeAllViews();
        root = LayoutInflater.from(context).inflate(R.layout.media_controller, null);
        initControllerView(root);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sent an empty message each time the controller shows.
     */
    public void setOnShowCallback(Handler onShowCallback) {
        this.onShowCallback = onShowCallback;
    }

    /**
     * Sent an empty message each time the controller hides.
     */
    public void setOnHideCallback(Handler onHideCallback) {
        this.onHideCallback = onHideCallback;
    }

    /**
     * The previous and next buttons show only once these are set.
     */
    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        nextListener = next;
        prevListener = prev;
        installPrevNextListeners();
    }

    private void initControllerView(View v) {
        pauseButton = (ImageButton) v.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each control restarts the three-second countdown to hiding.
                doPauseResume();
                show(DEFAULT_TIMEOUT);
            }
        });

        ffwdButton = (ImageButton) v.findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fast forward jumps 15 seconds.
                player.seekTo(player.getCurrentPosition() + 15000);
                setProgress();
                show(DEFAULT_TIMEOUT);
            }
        });
        ffwdButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);

        rewButton = (ImageButton) v.findViewById(R.id.rew);
        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewind jumps 5 seconds back.
                player.seekTo(Math.max(0, player.getCurrentPosition() - 5000));
                setProgress();
                show(DEFAULT_TIMEOUT);
            }
        });
        rewButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);

        nextButton = (ImageButton) v.findViewById(R.id.next);
        prevButton = (ImageButton) v.findViewById(R.id.prev);
        // Listeners set before the layout existed are applied here.
        installPrevNextListeners();

        fullscreenButton = (ImageButton) v.findViewById(R.id.fullscreen);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.toggleFullScreen();
                // After the toggle the fullscreen button's visibility follows the player's
                // canFullScreen again.
                updateFullScreen();
                show(DEFAULT_TIMEOUT);
            }
        });

        progress = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        // The bar's 1000 steps stand for fractions of the duration, whatever its length.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stays shown while the user drags.
                show(3600000);
                // show queued a refresh; removing SHOW_PROGRESS drops it and any pending one, so
                // the bar is not moved while dragging.
                dragging = true;
                handler.removeMessages(SHOW_PROGRESS);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Updates made by setProgress arrive with fromUser false and are ignored, so only
                // the user's drag seeks.
                if (player == null || !fromUser) {
                    return;
                }
                // The bar runs from 0 to 1000 over the duration.
                int newPosition = (int) ((player.getDuration() * (long) value) / 1000L);
                player.seekTo(newPosition);
                currentTime.setText(stringForTime(newPosition));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // Clearing dragging first lets setProgress run again; the empty message then
                // restarts the periodic refresh.
                setProgress();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
                handler.sendEmptyMessage(SHOW_PROGRESS);
            }
        });

        endTime = (TextView) v.findViewById(R.id.time);
        currentTime = (TextView) v.findViewById(R.id.time_current);
    }

    /**
     * Null buttons mean the layout is not yet inflated; a null listener hides its button.
     */
    private void installPrevNextListeners() {
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setVisibility(nextListener != null ? View.VISIBLE : View.GONE);
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            prevButton.setVisibility(prevListener != null ? View.VISIBLE : View.GONE);
        }
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controller for timeout ms, or until hide() when timeout is 0. Before an anchor is
     * set nothing shows.
     */
    public void show(int timeout) {
        // With no anchor or player nothing shows and no hide is scheduled.
        if (anchor == null || player == null) {
            return;
        }
        if (!showing) {
            setProgress();
            disableUnsupportedButtons();
            // Added only when not already showing, since adding a view that already has a parent
            // throws.
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
            if (onShowCallback != null) {
                onShowCallback.sendEmptyMessage(0);
            }
        }
        updatePausePlay();
        updateFullScreen();

        // Starts a refresh now; it reschedules itself while the video plays.
        handler.sendEmptyMessage(SHOW_PROGRESS);

        // Cancelling the pending hide makes each show restart the countdown: show(3000) at 0 ms
        // and again at 2000 ms hides at 5000 ms.
        handler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            handler.sendMessageDelayed(handler.obtainMessage(FADE_OUT), timeout);
        }
    }

    public void hide() {
        if (anchor == null || !showing) {
            return;
        }
        anchor.removeView(this);
        // Ends the refresh chain; hiding twice, or before an anchor is set, does nothing.
        handler.removeMessages(SHOW_PROGRESS);
        showing = false;
        if (onHideCallback != null) {
            onHideCallback.sendEmptyMessage(0);
        }
    }

    /**
     * Runs on each appearance so the buttons' enabled state follows the current player.
     */
    private void disableUnsupportedButtons() {
        pauseButton.setEnabled(player.canPause());
        rewButton.setEnabled(player.canSeekBackward());
        ffwdButton.setEnabled(player.canSeekForward());
    }

    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // For example, 75000 ms gives "01:15" and 3675000 ms gives "1:01:15".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private int setProgress() {
        // Returns 0 when it skips, which the refresh handler only uses for its delay.
        if (player == null || dragging || root == null) {
            return 0;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            // Position as thousandths of the duration: 30000 of 120000 ms gives 250; a zero or
            // negative duration leaves the bar where it was.
            progress.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage scaled to the bar's range: 40 percent becomes 400.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(position));
        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch keeps the controller up another three seconds and is consumed here.
        show(DEFAULT_TIMEOUT);
        return true;
    }

    private void updatePausePlay() {
        if (root == null || player == null) {
            return;
        }
        // The pause icon while playing and the play icon while paused, from the platform's
        // drawables.
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    private void updateFullScreen() {
        if (root == null || player == null) {
            return;
        }
        fullscreenButton.setVisibility(player.canFullScreen() ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles playback through the player, then redraws the button to match the new state.
     */
    private void doPauseResume() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }
}
