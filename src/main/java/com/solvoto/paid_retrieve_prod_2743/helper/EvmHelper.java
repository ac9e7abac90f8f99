/*
 * Counts playback of a video view and reports it to the guide service in batches. Once started, a
 * PeriodicalExecutor runs a tick every second that compares the current position with the one from
 * the previous tick. Ticks where the position moved are counted, and when the count passes the
 * threshold a PostEvmRequest is sent and the count is reset. The server's reply can cancel further
 * ticks or open a redirect URL.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.VideoView;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.PostEvmRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EvmHelper {

    private final MainGuideActivity mainActivity;
    private final VideoView videoView;
    /**
     * Position read on the previous tick, in the milliseconds the video view reports.
     */
    private int lastTime = 0;
    /**
     * Counts only ticks in which the position moved, so paused time never reaches the threshold.
     */
    private int timeSinceLastPost = 0;
    private static final int INTERVAL = 1000;
    // 10s
    private static final int THRESHOLD = 10;
    private PeriodicalExecutor periodicalExecutor;

    public EvmHelper(MainGuideActivity mainActivity, VideoView videoView) {
        this.mainActivity = mainActivity;
        this.videoView = videoView;
    }

    public void start() {
        periodicalExecutor = new PeriodicalExecutor(new Runnable() {
            @Override
            public void run() {
                if(videoView == null || mainActivity == null) {
                    periodicalExecutor.stopUpdates();
                    return;
                }
                final int current = Math.round(videoView.getCurrentPosition());
                // Example: during steady playback the count goes 1, 2 … 11 over eleven ticks, and
                // the eleventh passes 10, so a post follows about every eleven seconds of play.
                if (lastTime != current) timeSinceLastPost++;
                lastTime = current;
                if(timeSinceLastPost > THRESHOLD) {
                    timeSinceLastPost = 0;
                    // Reports the fixed THRESHOLD of 10 views, not the 11 ticks counted.
                    final PostEvmRequest postEvmRequest = new PostEvmRequest(mainActivity).withViews(THRESHOLD);
                    postEvmRequest.withSuccessCallback(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            String json = msg.getData().getSerializable("json")
                                    .toString();
                            System.out.println(json);
                            try {
                                JSONObject jsonOb = new JSONObject(json);
                                // A reply saying the views were not decremented cancels the
                                // pending tick. Otherwise, once no views remain and a redirect URL
                                // is given, the URL is opened with ACTION_VIEW and ticking is
                                // cancelled.
                                if(jsonOb.has("decremented") && !jsonOb.getBoolean("decremented")) {
                                    periodicalExecutor.stopUpdates();
                                } else if(jsonOb.has("remainingViews")) {
                                    if(jsonOb.getInt("remainingViews") <= 0) {
                                        if(jsonOb.has("redirectUrl")) {
                                            mainActivity.startActivity(
                                                new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(jsonOb.getString("redirectUrl"))));
                                            periodicalExecutor.stopUpdates();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                    GuideService.getInstance(mainActivity).postEvm(postEvmRequest);
                }
            }
        }, INTERVAL);
        periodicalExecutor.startUpdates();
    }

}
