/*
 * Runs one assessment question by question: on each resume it takes the current assessment from
 * KnowledgeApp, finds the first unanswered question and renders it, either as up to four
 * single-choice answer buttons or as a button that starts a video recording. Choosing an answer
 * enables Next, which sends the choice through GuideService; the success callback finds the next
 * unanswered question and renders it. When no unanswered question is left, the index becomes -1
 * and loadQuestion hands over to AssessmentSummaryFragment. The fields hold the widgets and the
 * assessment that loadQuestion, the click listeners and the callbacks all share, so onResume must
 * fill them before any of these run.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.guide;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.PutAssessmentAnswerRequest;
import com.solvoto.paid_retrieve_prod_2743.fragments.GuideFragment;
import com.solvoto.paid_retrieve_prod_2743.model.UserAnswer;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;
import com.solvoto.paid_retrieve_prod_2743.model.UserQuestion;
import com.solvoto.paid_retrieve_prod_2743.model.Video;

import java.io.IOException;
import java.util.List;

public class AssessmentFragment extends AbstractAssessmentFragment implements GuideFragment {
    private final GuideService guideService = GuideService.getInstance(getMainActivity());
    private Drawable deselectedBackground;
    private Drawable selectedBackground;
    /**
     * Index into assessment.getQuestions() of the question on screen, or -1 once every question
     * has been answered; each callback that advances the assessment sets it from
     * findNextUnansweredQuestionIndex.
     */
    private int currentQuestionIndex = 0;
    private UserAssessment assessment;
    /**
     * Fixed order of the four answer slots: answer i of a question is always shown on
     * answerButtons[i].
     */
    private Button[] answerButtons;
    private Button answer1Button;
    private Button answer2Button;
    private Button answer3Button;
    private Button answer4Button;
    private ProgressBar progressBar;
    private TextView headerText;
    private TextView questionText;
    private ViewGroup footer;
    private Button nextButton;
    private ScrollView questionScrollView;
    private LinearLayout answerWithVideoContainer;
    private LinearLayout multipleChoiceAnswersContainer;
    private ImageButton launchVideoRecorderButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is only inflated here; every widget is looked up later through the activity
        // in onResume, so those lookups depend on this view already being attached.
        final View rootView = inflater.inflate(R.layout.fragment_assessment, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The assessment is fetched again on each resume, so a question answered elsewhere is
        // skipped when the screen comes back.
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(getMainActivity());
        assessment = knowledgeApp.getCurrentUserAssessment();

        deselectedBackground = getMainActivity().getResources().getDrawable(R.drawable.assessment_answer);
        selectedBackground = getMainActivity().getResources().getDrawable(R.drawable.assessment_answer_pressed);
        questionScrollView = (ScrollView) getMainActivity().findViewById(R.id.assessment_question_container);
        footer = (ViewGroup) getMainActivity().findViewById(R.id.assessment_footer);
        headerText = (TextView) getMainActivity().findViewById(R.id.assessment_header_text);
        progressBar = (ProgressBar) getMainActivity().findViewById(R.id.assessment_header_progress);
        questionText = (TextView) getMainActivity().findViewById(R.id.assessment_question_text);
        answer1Button = (Button) getMainActivity().findViewById(R.id.assessment_answer_1_button);
        answer2Button = (Button) getMainActivity().findViewById(R.id.assessment_answer_2_button);
        answer3Button = (Button) getMainActivity().findViewById(R.id.assessment_answer_3_button);
        answer4Button = (Button) getMainActivity().findViewById(R.id.assessment_answer_4_button);
        answerButtons = new Button[] { answer1Button, answer2Button, answer3Button, answer4Button };

        launchVideoRecorderButton = (ImageButton) getMainActivity().findViewById(R.id.assessment_launch_video_recorder_button);
        multipleChoiceAnswersContainer = (LinearLayout) getMainActivity().findViewById(R.id.assessment_answers_multiple_choice_container);
        answerWithVideoContainer = (LinearLayout) getMainActivity().findViewById(R.id.assessment_answers_video_container);

        // Both answer areas start hidden, and loadQuestion shows exactly one of them for the
        // question it renders.
        multipleChoiceAnswersContainer.setVisibility(View.GONE);
        answerWithVideoContainer.setVisibility(View.GONE);

        footer.setVisibility(View.VISIBLE);
        nextButton = (Button) getMainActivity().findViewById(R.id.assessment_footer_next_button);

        AnswerOnClickListener answerOnClickListener = new AnswerOnClickListener();

        // One listener instance serves all four buttons, because it works on the clicked view and
        // clears the others itself.
        for (Button answerButton : answerButtons) {
            answerButton.setOnClickListener(answerOnClickListener);
        }

        nextButton.setOnClickListener(new NextOnClickListener());

        super.startUpdateThread();

        // For example, with answered flags [true, true, false] this gives 2 and renders the third
        // question; if every flag is true it gives -1 and loadQuestion opens the summary instead.
        currentQuestionIndex = findNextUnansweredQuestionIndex();

        loadQuestion(currentQuestionIndex);
    }

    /**
     * Any returning activity triggers this reload, whatever its requestCode or resultCode; the
     * handler runs once loadAssessment finishes, and it reads the assessment from KnowledgeApp
     * again so newly answered questions count when the next index is chosen.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // A recorded answer was uploaded: reload the assessment and go on as after a choice
        loadAssessment(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                assessment = KnowledgeApp.getInstance(getMainActivity()).getCurrentUserAssessment();
                currentQuestionIndex = findNextUnansweredQuestionIndex();
                loadQuestion(currentQuestionIndex);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadQuestion(final int questionIndex) {
        questionText.setVisibility(View.GONE);
        getVideoView().setVisibility(View.GONE);
        getVideoContainer().setVisibility(View.GONE);
        headerText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        questionText.setVisibility(View.INVISIBLE);
        questionText.setTag(null);
        nextButton.setEnabled(false);
        Drawable bg = getMainActivity().getResources().getDrawable(R.drawable.assessment_answer);

        // Clearing each tag and selected flag matters because NextOnClickListener takes the answer
        // from whichever button is selected and reads its UserAnswer from the tag.
        for (Button button : answerButtons) {
            button.setVisibility(View.GONE);
            button.setBackground(deselectedBackground);
            button.setText("");
            button.setSelected(false);
            button.setTag(null);
            button.setBackground(bg);
            button.invalidate();
        }

        // Each question starts scrolled to the top, even if the previous one was scrolled down.
        questionScrollView.fullScroll(View.FOCUS_UP);

        // The -1 from findNextUnansweredQuestionIndex ends up here and loads the summary; the
        // return keeps the code below from reading the question list with that index.
        if (questionIndex > assessment.getQuestions().size() || questionIndex < 0) {
            getMainActivity().loadFragment(new AssessmentSummaryFragment());
            return;
        }

        int totalQuestions = assessment.getQuestions().size();
        // For index 2 in a 10-question assessment this gives "<progress title> - Question 3 of
        // 10".
        String headerTitle = String.format("%s - Question %d of %d", getProgressTitle(), questionIndex + 1, totalQuestions);
        headerText.setText(headerTitle);
        headerText.setVisibility(View.VISIBLE);

        // The bar's maximum is the number of questions, so its progress is the count of questions
        // before the current one.
        progressBar.setMax(assessment.getQuestions().size());
        progressBar.setProgress(currentQuestionIndex);
        progressBar.setVisibility(View.VISIBLE);

        final UserQuestion currentQuestion = assessment.getQuestions().get(questionIndex);
        questionText.setText(currentQuestion.getText());
        // The tag carries the question object to NextOnClickListener, which reads the question id
        // from it for the request.
        questionText.setTag(currentQuestion);
        questionText.setVisibility(View.VISIBLE);

        // For a video question the video replaces the question text; the three calls below switch
        // the two views and the container together on the same hasVideo() test.
        questionText.setVisibility(currentQuestion.hasVideo() ? View.GONE : View.VISIBLE);
        getVideoView().setVisibility(currentQuestion.hasVideo() ? View.VISIBLE : View.GONE);
        getVideoContainer().setVisibility(currentQuestion.hasVideo() ? View.VISIBLE : View.GONE);

        // The video is set up and started in a handler that runs 300 ms later, after the
        // visibility changes above have been posted.
        if (currentQuestion.hasVideo()) {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Video video = currentQuestion.getVideo();
                    setCurrentVideo(video);
                    Uri videoURI = getVideoURI(video);
                    getVideoView().setVideoURI(videoURI);
                    startVideoView();
                }
            };

            // a null callback makes the handler run handleMessage after the delay
            handler.postDelayed(null, 300L);
        }

        // A video-answer question shows only the record button and gives it a listener bound to
        // this assessment and question; any other question shows the choice buttons.
        if (currentQuestion.isAnswerWithVideo()) {
            multipleChoiceAnswersContainer.setVisibility(View.GONE);
            answerWithVideoContainer.setVisibility(View.VISIBLE);
            launchVideoRecorderButton.setVisibility(View.VISIBLE);
            launchVideoRecorderButton.setOnClickListener(new RecordOnClickListener(assessment, currentQuestion));
        } else {
            List<UserAnswer> answers = currentQuestion.getAnswers();

            // Answer i goes to button i. An answer with null or empty text leaves its button
            // hidden, so for example answers ["Yes", "", "No"] show buttons 1 and 3.
            for (int i = 0; i < answers.size(); i++) {
                UserAnswer answer = answers.get(i);
                if (answer.getText() != null && answer.getText().length() > 0) {
                    answerButtons[i].invalidate();
                    answerButtons[i].setText(answer.getText());
                    answerButtons[i].setTag(answer);
                    answerButtons[i].setVisibility(View.VISIBLE);
                    answerButtons[i].setTextSize(18);
                    answerButtons[i].setBackground(bg);
                    answerButtons[i].invalidate();
                }
            }

            questionScrollView.invalidate();
            multipleChoiceAnswersContainer.setVisibility(View.VISIBLE);
            answerWithVideoContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Scans the questions in list order and returns the index of the first one not yet answered,
     * or -1 when all are answered or the list is empty.
     */
    public int findNextUnansweredQuestionIndex() {
        int result = -1;

        for (int i = 0; i < assessment.getQuestions().size(); i++) {
            if (!assessment.getQuestions().get(i).hasBeenAnswered()) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Surface view that shows the camera's live preview: it registers itself as the holder's
     * callback and starts the preview once the surface exists.
     */
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder surfaceHolder;
        private Camera camera;


        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.d(AssessmentFragment.class.getSimpleName(), "Error setting camera preview: " + e.getMessage());
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        /**
         * After a size or format change the preview is stopped and started again on the same
         * holder. The stop failure is ignored because the preview may not be running yet, and the
         * method returns early when there is no surface to draw on.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (surfaceHolder.getSurface() == null) {
                return;
            }

            try {
                camera.stopPreview();
            } catch (Exception e) {
            }

            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();

            } catch (Exception e) {
                Log.d(AssessmentFragment.class.getSimpleName(), "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    /**
     * Holds the assessment and question that were current when the button was set up and passes
     * them to the activity's video capture. Any exception goes to the activity's onException
     * instead of propagating out of the click.
     */
    class RecordOnClickListener implements View.OnClickListener {
        final UserQuestion currentQuestion;
        final UserAssessment assessment;

        public RecordOnClickListener(UserAssessment assessment, UserQuestion currentQuestion) {
            this.assessment = assessment;
            this.currentQuestion = currentQuestion;
        }

        @Override
        public void onClick(View v) {
            try {
                MainGuideActivity mainActivity = getMainActivity();
                mainActivity.captureVideoForAssessmentQuestion(this.assessment, this.currentQuestion);
            } catch (Exception e) {
                getMainActivity().onException(e);
            }
        }
    }

    /**
     * Reads the question from the question text's tag and the answer from the selected button's
     * tag, then sends the pair and advances once the server accepts it.
     */
    class NextOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The busy state set here is cleared only in the success callback below, after the
            // next question has been rendered.
            getMainActivity().working(true);

            final UserQuestion question = (UserQuestion) questionText.getTag();
            UserAnswer answer = null;

            // AnswerOnClickListener leaves at most one button selected, so this loop finds one
            // answer or none.
            for (Button answerButton : answerButtons) {
                if (answerButton.isSelected()) {
                    answer = (UserAnswer) answerButton.getTag();
                }
            }

            if (answer != null) {

                UserQuestion userQuestion = assessment.getQuestions().get(currentQuestionIndex);

                // Marks the chosen answer as selected in the local model by id and clears the rest
                // before sending, so the local question reflects the choice.
                for (UserAnswer userAnswer : userQuestion.getAnswers()) {
                    userAnswer.withSelected(userAnswer.getId() == answer.getId());
                }

                // The success handler recomputes the next unanswered question rather than adding
                // one to the index, so a question answered elsewhere is skipped.
                guideService.putAssessmentAnswer(new PutAssessmentAnswerRequest(getMainActivity())
                        .withUserAssessmentId(assessment.getId())
                        .withUserQuestionId(question.getId())
                        .withUserAnswerId(answer.getId())
                        .withSuccessCallback(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                currentQuestionIndex = findNextUnansweredQuestionIndex();
                                loadQuestion(currentQuestionIndex);
                                getMainActivity().working(false);
                            }
                        }));
            }
        }
    }

    /**
     * Single-choice selection: every button goes back to the unselected background and state, then
     * only the clicked one is marked selected. That is what enables Next.
     */
    class AnswerOnClickListener implements View.OnClickListener {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(View view) {
            for (Button answerButton : answerButtons) {
                answerButton.setBackground(deselectedBackground);
                answerButton.setSelected(false);
            }

            view.setBackground(selectedBackground);
            view.setSelected(true);
            nextButton.setEnabled(true);
        }
    }
}
