package com.solvoto.paid_retrieve_prod_2743.fragments.guide;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetAssessmentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractVideoPlayerFragment;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;

import org.json.JSONObject;

/**
 * Base of the assessment screens: loads the current guide's user assessment into KnowledgeApp
 * before the screen's callback runs, titles the screen, and plays a question's video.
 */
public abstract class AbstractAssessmentFragment extends AbstractVideoPlayerFragment {

    /**
     * Reads the assessment without resetting or submitting it.
     */
    protected void loadAssessment(Handler callback) {
        loadAssessment(callback, false, false);
    }

    /**
     * Reads, resets or submits the assessment, stores it as the current user assessment, then sends
     * the callback the server's message. A failure goes to the request's default failed callback.
     */
    protected void loadAssessment(final Handler callback, boolean reset, boolean submit) {
        final MainGuideActivity mainActivity = getMainActivity();
        GetAssessmentRequest getAssessmentRequest = new GetAssessmentRequest(mainActivity)
                .withResetAssessment(reset)
                .withSubmitAssessment(submit)
                .withSuccessCallback(new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        try {
                            String jsonString = message.getData().getSerializable("json").toString();
                            UserAssessment userAssessment = UserAssessment.fromJson(new JSONObject(jsonString));
                            KnowledgeApp.getInstance(mainActivity).setCurrentUserAssessment(userAssessment);
                        } catch (Exception e) {
                            mainActivity.onException("Unable to read the Assessment", e);
                            return;
                        }
                        callback.sendMessage(Message.obtain(message));
                    }
                });
        GuideService.getInstance(mainActivity).getAssessment(getAssessmentRequest);
    }

    /**
     * The screen's title, as the assessment's other screens give theirs.
     */
    @Override
    public String getTitle() {
        return "Assessment";
    }

    /**
     * The assessment's title, which heads the progress line of each screen.
     */
    protected String getProgressTitle() {
        UserAssessment userAssessment = KnowledgeApp.getInstance(getMainActivity()).getCurrentUserAssessment();
        return userAssessment.getAssessmentTitle();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A question's video ends where it is; the answers stay on screen.
    }
}
