/*
 * Drives the guide assessment from the library, through the guide home's assessment button, to its
 * question pages and summary, checking each screen and the content server's stored copy of the
 * user assessment. openAssessment leads to every test's start screen, and answer() steps through
 * questions by waiting for the next header. stored() and get() read the server over HTTP, so the
 * tests can check what the app sent as well as what it shows. The recording tests build
 * RecordAssessmentAnswerActivity from the intent the main activity started, play the camera's
 * result into it, and then pass its result back to the main activity.
 */
package com.solvoto.paid_retrieve_prod_2743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.paid_retrieve_prod_2743.model.CertificationMediaStateEnum;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;
import com.solvoto.paid_retrieve_prod_2743.model.UserQuestion;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.HomeFragment;

/**
 * The assessment jobs from the guide home's assessment button, acting as reader@main.test (who
 * has watched 101's required minute): requirements, questions, a recorded answer, and the
 * summary's grading, certificate name, download, share and retake.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentJobsTest extends AppTestSupport {

    /**
     * The same email and key that readerAccount stores, percent-encoded for query strings, so
     * server reads and view posts act on the account the app is using.
     */
    private static final String ACCOUNT = "email=reader%40main.test&authKey=key-reader-1";

    private MainGuideActivity activity;

    @Before
    public void readerAccount() {
        // Runs after the superclass's startServer has cleared the singletons, so the app picks
        // this account up when launch() starts it.
        useAccount("reader@main.test", "key-reader-1", 11);
    }

    @Test
    public void requirementsShowTheMinutesStillToWatch() {
        // Guide 102 has no views for this account, so its two-minute requirement is fully open and
        // the progress bar below reads 0.
        openAssessment(102);

        assertEquals("Lathe Basics Assessment", text(R.id.assessment_question_title));
        assertEquals("View 2 Minutes of Video", text(R.id.assessment_required_time));
        assertEquals("Watch at least 2 more minutes.", text(R.id.assessment_required_views_remaining_text));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.assessment_required_views_progress)).getProgress());
        assertEquals("Answer 50% of Questions Correctly", text(R.id.assessment_required_score));
        // Zero answered out of 2 shows that no answer has been recorded for guide 102 before the
        // assessment starts.
        assertEquals("You have answered 0 out of 2 questions.", text(R.id.assessment_questions_completed_text));
        assertTrue(activity.findViewById(R.id.button_get_started).isShown());
        // The start button stays hidden while the view requirement is unmet; Get Started, which
        // leads to the guide, is shown instead.
        assertFalse(activity.findViewById(R.id.start_assessment_button).isShown());
    }

    @Test
    public void questionsMarkTheChosenAnswerAndSendIt() throws Exception {
        openAssessment(101);
        // Guide 101's view requirement is already met for this account, so its met text and start
        // button show.
        assertTrue(activity.findViewById(R.id.assessment_required_views_met_text).isShown());
        activity.startAssessment(activity.findViewById(R.id.start_assessment_button));
        // The header carries the certification title before the question counter, so only its end
        // is matched here; the full form is checked after Next.
        settleUntil(() -> text(R.id.assessment_header_text).endsWith("Question 1 of 3"));
        assertEquals("What protects your eyes?", text(R.id.assessment_question_text));
        assertEquals("Assessment", activity.getActionBar().getTitle());
        Button next = (Button) activity.findViewById(R.id.assessment_footer_next_button);
        // Next stays disabled until an answer is chosen.
        assertFalse(next.isEnabled());

        // Two clicks in a row show the choice is exclusive: only the answer pressed last keeps its
        // selected state.
        activity.findViewById(R.id.assessment_answer_2_button).performClick();
        activity.findViewById(R.id.assessment_answer_1_button).performClick();
        assertTrue(activity.findViewById(R.id.assessment_answer_1_button).isSelected());
        assertFalse(activity.findViewById(R.id.assessment_answer_2_button).isSelected());
        next.performClick();

        assertTrue(settleUntil(() -> text(R.id.assessment_header_text).equals("Workshop Safety Certification - Question 2 of 3")));
        assertEquals("Where does the first aid kit hang?", text(R.id.assessment_question_text));
        // Read back from the server: answer 0 of question 0 is marked selected, which proves Next
        // sent the choice before it moved on.
        JSONObject goggles = stored(101).getJSONArray("questions").getJSONObject(0).getJSONArray("answers").getJSONObject(0);
        assertEquals("Goggles", goggles.getString("text"));
        assertTrue(goggles.getBoolean("selected"));
    }

    @Test
    public void videoQuestionThenRecordedAnswer() throws Exception {
        get("EvmJson.spr?bookId=102&views=120&" + ACCOUNT);
        openAssessment(102);
        activity.startAssessment(activity.findViewById(R.id.start_assessment_button));
        settleUntil(() -> text(R.id.assessment_header_text).endsWith("Question 1 of 2"));
        VideoView video = (VideoView) activity.findViewById(R.id.page_videoview);
        // Robolectric's VideoView does not report playing until the question's video is set and
        // started, so this waits for it.
        assertTrue(settleUntil(video::isPlaying));
        // The 640 file is the standard-quality variant that the app uses unless the HD preference
        // is set.
        assertEquals("http://127.0.0.1:8089/guide/media/q9201-640.mp4", shadowOf(video).getVideoURIString());
        // Answer 0 of question 1 is the correct one; question 2 takes a recorded video instead of
        // a button answer.
        answer(0, "Question 2 of 2");

        // The record button hands the question to the recording screen.
        activity.findViewById(R.id.assessment_launch_video_recorder_button).performClick();
        ShadowActivity.IntentForResult recording = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainGuideActivity.FOR_ACTIVITY_RECORD_ASSESSMENT_VIDEO, recording.requestCode);
        // The recording screen gets both the assessment and the question as serializable extras;
        // the title and question id 9202 show that the right question was passed.
        assertEquals("Lathe Basics Assessment", ((UserAssessment) recording.intent.getSerializableExtra("userAssessment")).getAssessmentTitle());
        assertEquals(9202, ((UserQuestion) recording.intent.getSerializableExtra("userQuestion")).getId());

        // The recording screen hands off to the camera app, whose result stands in here.
        RecordAssessmentAnswerActivity recorder = Robolectric.buildActivity(RecordAssessmentAnswerActivity.class, recording.intent).setup().get();
        assertEquals("Lathe Basics Assessment", ((TextView) recorder.findViewById(R.id.assessment_question_title)).getText().toString());
        ShadowActivity.IntentForResult camera = shadowOf(recorder).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to Movies/vid_<question id>__<digits>.mp4; the path is
        // printed if the match fails.
        assertTrue(output.getPath(), output.getPath().matches(".*/Movies/vid_9202__\\d+\\.mp4"));

        Files.write(new File(output.getPath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(recorder).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(output));
        // Right after a good result the upload progress shows and the camera wait view is hidden;
        // the upload itself finishes in the background.
        assertTrue(recorder.findViewById(R.id.assessment_record_upload_progress).isShown());
        assertFalse(recorder.findViewById(R.id.assessment_record_acquiring_camera).isShown());
        // The recorder finishes only after the upload returns, so this waits rather than checking
        // at once.
        assertTrue(settleUntil(recorder::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // The stand-in holds the upload for that question, and the assessment goes on to its summary.
        JSONObject recorded = stored(102).getJSONArray("questions").getJSONObject(1).getJSONArray("answers").getJSONObject(0);
        // The server stores a recorded answer as the file name plus its byte count, in the first
        // answer of question 2, marked selected.
        assertEquals(new File(output.getPath()).getName() + " (8 bytes)", recorded.getString("text"));
        assertTrue(recorded.getBoolean("selected"));
        // Passes the recorder's result intent to the main activity as the system would; the
        // activity then submits and moves to the summary, and two correct answers out of two give
        // 100%.
        shadowOf(activity).receiveResult(recording.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        assertTrue(settleUntil(() -> "100%".equals(text(R.id.assessment_summary_out_of))));
    }

    @Test
    public void allCorrectPassesAndCertifiesTheFullName() throws Exception {
        answerAllCorrect();
        assertEquals("100%", text(R.id.assessment_summary_out_of));
        assertTrue(activity.findViewById(R.id.assessment_summary_certificate_passed).isShown());
        // The download button stays hidden until a certificate has been generated, which needs the
        // full name asked for next.
        assertFalse(activity.findViewById(R.id.assessment_summary_download_cert_button).isShown());

        // An empty full name is refused: the prompt stays and nothing is stored.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        assertTrue(prompt.isShowing());
        // The server keeps the certificate state at MISSING_REQUIRED_INFORMATION while no name has
        // been given.
        assertEquals(CertificationMediaStateEnum.MISSING_REQUIRED_INFORMATION.getId(), stored(101).getInt("certificationState"));

        editText(prompt.getWindow().getDecorView()).setText("Ada Lovelace");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A non-empty name closes the prompt at once; generating the certificate and showing the
        // download button happen later.
        assertFalse(prompt.isShowing());
        assertTrue(settleUntil(() -> activity.findViewById(R.id.assessment_summary_download_cert_button).isShown()));
        JSONObject certified = stored(101);
        assertEquals("Ada Lovelace", certified.getString("certifiedUserDisplayName"));
        assertEquals(CertificationMediaStateEnum.GENERATED.getId(), certified.getInt("certificationState"));
        // The generated certificate's URL is what the share intent streams and what the
        // DownloadManager request fetches, so both are compared with it below.
        String certificate = certified.getJSONObject("generatedCertificateMedia").getString("originDomainUrl");

        activity.findViewById(R.id.assessment_summary_share_cert_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Workshop Safety Certification for Ada Lovelace", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse(certificate), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The device has the downloads app, so the certificate goes through the DownloadManager.
        ResolveInfo downloads = new ResolveInfo();
        downloads.activityInfo = new ActivityInfo();
        downloads.activityInfo.packageName = "com.android.providers.downloads.ui";
        downloads.activityInfo.name = "com.android.providers.downloads.ui.DownloadList";
        // Registers the downloads app's launcher activity under the explicit main/launcher intent
        // that names it, so a package-manager lookup for that component succeeds.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(downloads.activityInfo.packageName, downloads.activityInfo.name), downloads);
        activity.findViewById(R.id.assessment_summary_download_cert_button).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager numbers requests from 0, so the first download in this test
        // is request 0; the later ones are 1 and 2.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(certificate), shadowOf(request).getUri());
        // Marking the request successful lets the app's status polling find the finished download
        // and show its toast and open prompt.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(settleUntil(() -> "Certificate Downloaded".equals(ShadowToast.getTextOfLatestToast())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The file opened is named after the last path segment of the certificate URL, under the
        // Download directory.
        assertTrue(view.getData().getPath().endsWith("/Download/" + certificate.substring(certificate.lastIndexOf('/') + 1)));

        // A download that fails, or that is removed from its notification, hides the bar
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.assessment_summary_download_cert_progress);
        activity.findViewById(R.id.assessment_summary_download_cert_button).performClick();
        // The progress bar becomes visible as soon as a download is enqueued, before any status
        // arrives.
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(shadowOf(manager).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(settleUntil(() -> bar.getVisibility() == View.INVISIBLE));
        activity.findViewById(R.id.assessment_summary_download_cert_button).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Removing request 2 leaves the app's polling with no row for it, and the bar still has to
        // hide.
        manager.remove(2);
        assertTrue(settleUntil(() -> bar.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void twoOfThreeFailsAndRetakeClearsTheAnswers() throws Exception {
        openAssessment(101);
        activity.startAssessment(activity.findViewById(R.id.start_assessment_button));
        settleUntil(() -> text(R.id.assessment_header_text).endsWith("Question 1 of 3"));
        answer(0, "Question 2 of 3");
        answer(0, "Question 3 of 3");
        // A wrong answer on the last question gives 2 out of 3, which is 66.7% and shows as 67%,
        // under the 70% needed, so the failed panel shows.
        answer(1, null);

        assertTrue(settleUntil(() -> activity.findViewById(R.id.assessment_summary_certificate_failed).isShown()));
        assertEquals("67%", text(R.id.assessment_summary_out_of));
        assertEquals("This assessment required at least a 70% in order to be certified.", text(R.id.assessment_summary_certificate_failed_description));
        assertFalse(activity.findViewById(R.id.assessment_summary_certificate_passed).isShown());
        assertFalse(activity.findViewById(R.id.assessment_summary_download_cert_button).isShown());

        activity.findViewById(R.id.assessment_summary_retake).performClick();
        // Retake asks for confirmation first; the positive button clears the answers on the server
        // and reloads the assessment start screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settleUntil(() -> "You have answered 0 out of 3 questions.".equals(text(R.id.assessment_questions_completed_text))));
        assertTrue(activity.findViewById(R.id.start_assessment_button).isShown());
        JSONObject reset = stored(101);
        assertFalse(reset.getBoolean("hasBeenSubmitted"));
        JSONArray questions = reset.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            // A text search on the serialized answers: JSONArray.toString writes no spaces, so any
            // selected answer would show up as "selected":true.
            assertFalse(questions.getJSONObject(i).getJSONArray("answers").toString().contains("\"selected\":true"));
        }
    }

    /** Opens the guide from the library, then its assessment from the guide home's button. */
    private void openAssessment(int guideId) {
        // Each call launches the app afresh, so the library grid loads from the server every time.
        activity = launch(null);
        final ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
        settleUntil(() -> grid.getCount() > 0);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Guide) grid.getItemAtPosition(i)).getId() == guideId) {
                // Clicks the row whose Guide has the requested id; no row view is passed, only the
                // position.
                grid.performItemClick(null, i, 0);
            }
        }
        // The assessment button shows only after the guide has loaded into its home screen.
        assertTrue(settleUntil(() -> activity.findViewById(R.id.button_assessment).isShown()));
        // as a person would, let the guide's content index arrive before going on
        settleUntil(() -> ((ListView) activity.findViewById(R.id.list_drawer_index_listview)).getAdapter() != null);
        activity.onClickLoadAssessmentFragment(activity.findViewById(R.id.button_assessment));
        // The questions-completed text belongs to the assessment start screen, so its showing
        // means the assessment fragment has loaded.
        assertTrue(settleUntil(() -> activity.findViewById(R.id.assessment_questions_completed_text).isShown()));
    }

    /** Answers each question of guide 101 correctly and waits for the summary's name prompt. */
    private void answerAllCorrect() {
        openAssessment(101);
        activity.startAssessment(activity.findViewById(R.id.start_assessment_button));
        settleUntil(() -> text(R.id.assessment_header_text).endsWith("Question 1 of 3"));
        answer(0, "Question 2 of 3");
        answer(0, "Question 3 of 3");
        // Answer 0 is correct for every question of guide 101, so the last one leads to a passing
        // summary.
        answer(0, null);
        // The summary's name prompt is the latest dialog; waiting for it to show means the summary
        // has been built.
        assertTrue(settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Chooses the answer at the index, presses Next and waits for the header (null: the summary). */
    private void answer(int index, final String header) {
        int[] buttons = {R.id.assessment_answer_1_button, R.id.assessment_answer_2_button};
        activity.findViewById(buttons[index]).performClick();
        activity.findViewById(R.id.assessment_footer_next_button).performClick();
        // With no header to wait for, the test waits for the summary header view to exist, since
        // after the last question no question header follows.
        assertTrue(settleUntil(() -> header == null ? activity.findViewById(R.id.assessment_summary_header_text) != null
                : text(R.id.assessment_header_text).endsWith(header)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user assessment as the stand-in holds it. */
    private static JSONObject stored(int guideId) throws Exception {
        // Reads the user assessment through the same server endpoint the app uses, so the test
        // sees what the app stored.
        return new JSONObject(get("AssessmentUserAjax.spr?method=assessment&bookId=" + guideId + "&" + ACCOUNT));
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + PORT + "/guide/" + path).openStream()) {
            // The \A delimiter makes the whole stream one token, and ISO-8859-1 turns each byte
            // into one character; an empty body would make next() throw.
            return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        }
    }

    /**
     * Searches depth first and returns the first EditText found, or null; the prompt's input has
     * no id to look it up by.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Back while the summary's reload is pending stays on the guide home
    @Test
    public void backBeforeTheSummaryReloadsStaysOnTheGuideHome() throws Exception {
        answerAllCorrect();

        // Cancel on the name prompt reloads the summary shortly; Back leaves it first
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel on the prompt schedules a reload of the summary instead of reloading at once, and
        // Back is pressed before that reload runs.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        activity.onBackPressed();
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment));
        // Waits past the point where the pending reload would have run, to show it did not replace
        // the guide home with the summary.
        settle(1500);
        assertTrue(activity.getActiveFragment() instanceof HomeFragment);
    }

    @Test
    public void aCancelledRecordingClosesAndOneWithoutDataUploadsItsFile() throws Exception {
        get("EvmJson.spr?bookId=102&views=120&" + ACCOUNT);
        openAssessment(102);
        activity.startAssessment(activity.findViewById(R.id.start_assessment_button));
        settleUntil(() -> text(R.id.assessment_header_text).endsWith("Question 1 of 2"));
        answer(0, "Question 2 of 2");
        activity.findViewById(R.id.assessment_launch_video_recorder_button).performClick();
        ShadowActivity.IntentForResult recording = shadowOf(activity).getNextStartedActivityForResult();

        // Cancelling the camera closes the recording screen without an answer.
        RecordAssessmentAnswerActivity cancelled = Robolectric.buildActivity(RecordAssessmentAnswerActivity.class, recording.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(cancelled).getNextStartedActivityForResult();
        // A cancelled camera result with no data finishes the recorder at once, with no settling,
        // and hands back RESULT_CANCELED.
        shadowOf(cancelled).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // A camera app that wrote the file it was given and returns no intent: that file is uploaded.
        RecordAssessmentAnswerActivity recorder = Robolectric.buildActivity(RecordAssessmentAnswerActivity.class, recording.intent).setup().get();
        camera = shadowOf(recorder).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // No result intent is returned, so the only way to the recording is the EXTRA_OUTPUT file
        // that the recorder chose.
        shadowOf(recorder).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(settleUntil(recorder::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The upload is stored in the same place as in the recording test: the first answer of
        // question 2.
        JSONObject recorded = stored(102).getJSONArray("questions").getJSONObject(1).getJSONArray("answers").getJSONObject(0);
        assertEquals(new File(output.getPath()).getName() + " (8 bytes)", recorded.getString("text"));
    }
}
