/*
 * Shows the result of a finished assessment and, for certifications, the state of its certificate.
 * On each resume, initialize hides every view and loadAssessment fetches the current assessment;
 * its callback then reveals the views that fit the state. While grading or certificate generation
 * is still pending, reload waits and replaces this screen with a fresh instance, whose own resume
 * checks the state again. The name prompt sends the certificate holder's name to the guide
 * service. The download button either saves the certificate through the system DownloadManager,
 * polling it on a background thread, or opens it in a web viewer; the share button sends the
 * certificate's link.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.guide;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.PromptDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.PutAssessmentCertificationAttributesRequest;
import com.solvoto.paid_retrieve_prod_2743.fragments.GuideFragment;
import com.solvoto.paid_retrieve_prod_2743.model.CertificationMediaStateEnum;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AssessmentSummaryFragment extends AbstractAssessmentFragment implements GuideFragment {

    /**
     * Built when the fragment object is constructed; only the full-name prompt uses it, to send
     * the display name.
     */
    private final GuideService guideService = GuideService.getInstance(getMainActivity());

    /**
     * All view fields are looked up again by initialize on every resume, because onResume rebuilds
     * the whole visible state from the current assessment.
     */
    private TextView headerTextView;
    private ProgressBar headerProgress;
    private TextView contentTitleTextView;
    private ProgressBar gradingProgress;
    private TextView gradingTextTextView;
    private TextView gradingPleaseWaitTextView;
    private TextView youAnsweredTextView;
    private TextView outOfTextView;
    private TextView questionsCorrectlyTextView;
    private ViewGroup certificateContainer;
    private Button downloadCertButton;
    private Button shareCertButton;
    private ProgressBar certificateGeneratingProgress;
    private TextView certificateGeneratingText;
    private TextView certificateGeneratingErrorText;
    private TextView certPassedText;
    private TextView certFailedText;
    private TextView certFailedDescriptionText;
    private ViewGroup footerContainer;
    private Button retakeButton;
    /**
     * Shown while a certificate download is being polled, and hidden with INVISIBLE rather than
     * GONE, so it keeps its space in the layout.
     */
    private ProgressBar downloadCertificateProgressBar;

    /**
     * Shares the certificate as a link, not as a local file: EXTRA_STREAM holds the remote URL
     * parsed as a Uri, and the text repeats it. A title T and a holder name N give the subject "T
     * for N".
     */
    class ShareCertOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MainGuideActivity mainGuideActivity = getMainActivity();
            KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainGuideActivity);
            final UserAssessment userAssessment = knowledgeApp.getCurrentUserAssessment();

            String generatedCertificateUrl = userAssessment.getGeneratedCertificateUrl();
            // Parsing here only tests the string, and the getFile result is dropped. A malformed
            // URL prints a stack trace, and the share still goes ahead with the raw string.
            try {
                URL url = new URL(generatedCertificateUrl);
                url.getFile();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("application/pdf");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, userAssessment.getAssessmentTitle() + " for " + userAssessment.getCertifiedUserDisplayName());
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(generatedCertificateUrl));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "The certificate can be downloaded from "+generatedCertificateUrl);
            startActivity(sharingIntent);
        }

        private File downloadPdf(String sourceUrl) throws Exception {
            URL url;
            HttpURLConnection connection;
            String filename;
            InputStream inputStream;
            FileOutputStream fileOutputStream;
            final String dirPath = Environment.getExternalStorageDirectory() + "/download/";

            url = new URL(sourceUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.connect();

            filename = url.getFile();

            File file = new File(dirPath,filename);
            // A file left from an earlier fetch at the same path is deleted before the new copy is
            // written.
            if (file.exists())
                file.delete();

            fileOutputStream = new FileOutputStream(file);
            inputStream = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // read returns -1 at end of stream, and the loop stops on any count that is not
            // positive. A 2500-byte body is copied in three chunks of 1024, 1024 and 452 bytes.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.close();
            return file;
        }
    }

    /**
     * The layout is inflated without attaching it to the container. Its views are looked up later
     * in onResume, through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assessment_summary, container, false);
    }

    /**
     * Asks for the full name when the certificate is waiting for required information; the answer
     * is stored as the assessment's certified display name.
     */
    class FullNamePrompt extends PromptDialog {

        private FullNamePrompt() {
            super(getMainActivity(), "Required Information", "Please enter your Full Name:");
        }

        @Override
        public boolean onOkClicked(String displayName) {
            boolean handled = false;
            // Null, empty or whitespace-only input such as "   " sends nothing and returns false.
            // A name that passes is sent as typed, without trimming.
            if (displayName != null && displayName.trim().length() != 0) {
                KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(getMainActivity());
                UserAssessment currentUserAssessment = knowledgeApp.getCurrentUserAssessment();
                // With no current assessment, nothing is sent and false is returned.
                if (currentUserAssessment != null) {
                    // On success the screen reloads after 100 ms, so the new certification state
                    // is shown.
                    PutAssessmentCertificationAttributesRequest putAssessmentCertificationAttributesRequest = new PutAssessmentCertificationAttributesRequest(getMainActivity())
                            .withUserAssessmentId(currentUserAssessment.getId())
                            .withDisplayName(displayName)
                            .withSuccessCallback(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    reload(100);
                                }
                            });
                    // The reload comes only from the success callback attached above.
                    guideService.putAssessmentCertificationAttributes(putAssessmentCertificationAttributesRequest);
                    handled = true;
                }
            }
            return handled;
        }

        /**
         * Cancelling also reloads after 100 ms. If the state is still
         * MISSING_REQUIRED_INFORMATION, the rebuilt screen shows this prompt again.
         */
        @Override
        public void onCancelClicked(android.content.DialogInterface dialog) {
            super.onCancelClicked(dialog);
            reload(100);
        }
    }

    /**
     * initialize must run first: both the load callback and the listener setup below use the view
     * fields it looks up.
     */
    @Override
    public void onResume() {
        super.onResume();
        initialize();
        loadAssessment(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The user may have left this screen while the assessment loaded.
                if (!isAdded()) {
                    return;
                }
                // No reload happens unless a branch below asks for one, and each branch that asks
                // sets its own delay.
                boolean reload = false;
                int reloadDelay = 3000;
                KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(getMainActivity());
                final UserAssessment userAssessment = knowledgeApp.getCurrentUserAssessment();
                headerTextView.setText(String.format("%s - Completed", getProgressTitle()));
                // The header bar is drawn full either way. Twelve questions give max 12 and
                // progress 12; with no questions it is 100 out of 100.
                if (!userAssessment.getQuestions().isEmpty()) {
                    headerProgress.setMax(userAssessment.getQuestions().size());
                    headerProgress.setProgress(userAssessment.getQuestions().size());
                } else {
                    headerProgress.setMax(100);
                    headerProgress.setProgress(100);
                }
                headerTextView.setVisibility(View.VISIBLE);
                headerProgress.setVisibility(View.VISIBLE);
                contentTitleTextView.setVisibility(View.VISIBLE);
                // Not yet submitted: show the grading indicator and poll every second until
                // grading is done.
                if (!userAssessment.hasBeenSubmitted()) {
                    gradingProgress.setVisibility(View.VISIBLE);
                    gradingTextTextView.setVisibility(View.VISIBLE);
                    gradingPleaseWaitTextView.setVisibility(View.VISIBLE);
                    youAnsweredTextView.setVisibility(View.GONE);
                    outOfTextView.setVisibility(View.GONE);
                    questionsCorrectlyTextView.setVisibility(View.GONE);
                    certificateContainer.setVisibility(View.GONE);
                    reload = true;
                    reloadDelay = 1000;
                } else if (userAssessment.hasBeenSubmitted() && userAssessment.isCertification() && userAssessment.hasSourceCertificateFile() &&
                        userAssessment.isUserPassed() &&
                        (CertificationMediaStateEnum.MISSING_REQUIRED_INFORMATION.matches(userAssessment.getCertificationState())
                                || CertificationMediaStateEnum.SUBMITTED_TO_JOB_SERVER.matches(userAssessment.getCertificationState())
                                || CertificationMediaStateEnum.FAILED.matches(userAssessment.getCertificationState()))) {
                    // Reached only for a submitted certification that has a source certificate, a
                    // passing user, and a state of missing information, submitted to job server,
                    // or failed. Any other submitted assessment falls through to the last branch.
                    if (!userAssessment.getQuestions().isEmpty()) {
                        youAnsweredTextView.setVisibility(View.VISIBLE);
                        // Math.round rounds half up, so a score of 87.5 is shown as "88%".
                        String resultMessage = Math.round(userAssessment.getScore()) + "%";
                        outOfTextView.setText(resultMessage);
                        outOfTextView.setVisibility(View.VISIBLE);
                        questionsCorrectlyTextView.setVisibility(View.VISIBLE);
                    }
                    certificateContainer.setVisibility(View.VISIBLE);
                    // Missing information opens the name prompt, whose buttons trigger the reload,
                    // and failure shows the error. Neither schedules polling here; a job still
                    // running is checked every 30 seconds.
                    if (CertificationMediaStateEnum.MISSING_REQUIRED_INFORMATION.matches(userAssessment.getCertificationState())) {
                        reload = false;
                        new FullNamePrompt().show();
                    } else if (CertificationMediaStateEnum.FAILED.matches(userAssessment.getCertificationState())) {
                        reload = false;
                        certificateGeneratingErrorText.setVisibility(View.VISIBLE);
                    } else if (CertificationMediaStateEnum.SUBMITTED_TO_JOB_SERVER.matches(userAssessment.getCertificationState())) {
                        certificateGeneratingProgress.setVisibility(View.VISIBLE);
                        certificateGeneratingText.setVisibility(View.VISIBLE);
                        reload = true;
                        reloadDelay = 30000;
                    }
                    // This branch's condition already requires isUserPassed, so the passed text is
                    // always shown here.
                    if (userAssessment.isUserPassed()) {
                        certPassedText.setVisibility(View.VISIBLE);
                    }
                    // The retake footer is shown only when the assessment allows retakes.
                    if (userAssessment.isOptionShouldAllowRetake()) {
                        footerContainer.setVisibility(View.VISIBLE);
                        retakeButton.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Covers every other submitted assessment, for example one that is not a
                    // certification, or a certification whose state is none of the three above.
                    if (!userAssessment.getQuestions().isEmpty()) {
                        youAnsweredTextView.setVisibility(View.VISIBLE);
                        String resultMessage = Math.round(userAssessment.getScore()) + "%";
                        outOfTextView.setText(resultMessage);
                        outOfTextView.setVisibility(View.VISIBLE);
                        questionsCorrectlyTextView.setVisibility(View.VISIBLE);
                    }
                    certificateContainer.setVisibility(View.VISIBLE);
                    // Only a pass offers the download and share buttons; a fail shows the minimum
                    // score needed instead.
                    if (userAssessment.isUserPassed()) {
                        certPassedText.setVisibility(View.VISIBLE);
                        downloadCertButton.setVisibility(View.VISIBLE);
                        shareCertButton.setVisibility(View.VISIBLE);
                    } else {
                        certFailedText.setVisibility(View.VISIBLE);
                        // %d takes the rounded minimum and %% prints a literal percent sign, so a
                        // minimum of 70.4 reads "at least a 70%".
                        certFailedDescriptionText.setText(String.format("This assessment required at least a %d%% in order to be certified.", Math.round(userAssessment.getCertificationMinimumScore())));
                        certFailedDescriptionText.setVisibility(View.VISIBLE);
                    }
                    if (userAssessment.isOptionShouldAllowRetake()) {
                        footerContainer.setVisibility(View.VISIBLE);
                        retakeButton.setVisibility(View.VISIBLE);
                    }
                }
                // Schedules the next check; the new fragment instance repeats this evaluation.
                if (reload) {
                    reload(reloadDelay);
                }
                // Passes the message on to the base Handler after the screen has been updated.
                super.handleMessage(msg);
            }
        });

        // Listeners are attached on every resume, because initialize looks up the buttons again
        // each time.
        retakeButton.setOnClickListener(new RetakeOnClickListener());
        downloadCertButton.setOnClickListener(new DownloadCertOnClickListener());
        shareCertButton.setOnClickListener(new ShareCertOnClickListener());

    }

    /**
     * Polls by rebuilding the screen: the assessment is loaded again, and after the given delay
     * this fragment is replaced by a new AssessmentSummaryFragment. The new instance's onResume
     * evaluates the state and may call reload again, so a pending state keeps repeating until it
     * settles.
     */
    private void reload(final int delay) {
        loadAssessment(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This Handler is bound to the looper of the thread that delivers the load
                // callback.
                Handler h = new Handler() {
                    public void handleMessage(Message msg) {
                        // Once the user has left this screen, the pending reload is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // A new instance is loaded rather than this one being refreshed, so every
                        // view and listener is rebuilt from scratch.
                        AssessmentSummaryFragment assessmentSummaryFragment = new AssessmentSummaryFragment();
                        getMainActivity().loadFragment(assessmentSummaryFragment);
                    };
                };
                // Posting with no runnable makes the Handler deliver the message to its own
                // handleMessage once the delay has passed.
                h.postDelayed(null, delay);
            }
        }, false, true);
    }

    /**
     * Looks views up through the activity, so this fragment's layout must already be in the
     * activity's view hierarchy, which holds by the time onResume runs. Every view starts hidden,
     * so each state branch reveals only the views it needs.
     */
    private void initialize() {
        MainGuideActivity mainActivity = getMainActivity();

        headerTextView = (TextView)mainActivity.findViewById(R.id.assessment_summary_header_text);
        headerProgress =  (ProgressBar)mainActivity.findViewById(R.id.assessment_summary_header_progress);
        contentTitleTextView = (TextView)mainActivity.findViewById(R.id.assessment_summary_content_title);
        gradingProgress =  (ProgressBar)mainActivity.findViewById(R.id.assessment_summary_grading_progress);
        gradingTextTextView = (TextView)mainActivity.findViewById(R.id.assessment_summary_grading_text);
        gradingPleaseWaitTextView = (TextView)mainActivity.findViewById(R.id.assessment_summary_grading_please_wait);
        youAnsweredTextView = (TextView)mainActivity.findViewById(R.id.assessment_summary_you_answered);
        outOfTextView = (TextView)mainActivity.findViewById(R.id.assessment_summary_out_of);
        questionsCorrectlyTextView = (TextView)mainActivity.findViewById(R.id.assessment_summary_questions_correctly);
        certificateContainer = (ViewGroup)mainActivity.findViewById(R.id.assessment_summary_certificate_container);
        downloadCertButton = (Button)mainActivity.findViewById(R.id.assessment_summary_download_cert_button);
        shareCertButton = (Button)mainActivity.findViewById(R.id.assessment_summary_share_cert_button);
        certificateGeneratingProgress = (ProgressBar)mainActivity.findViewById(R.id.assessment_summary_certificate_generating_progress);
        certificateGeneratingText = (TextView)mainActivity.findViewById(R.id.assessment_summary_certificate_generating);
        certificateGeneratingErrorText = (TextView)mainActivity.findViewById(R.id.assessment_summary_certificate_generating_error);
        certPassedText = (TextView)mainActivity.findViewById(R.id.assessment_summary_certificate_passed);
        certFailedText = (TextView)mainActivity.findViewById(R.id.assessment_summary_certificate_failed);
        certFailedDescriptionText = (TextView)mainActivity.findViewById(R.id.assessment_summary_certificate_failed_description);
        footerContainer = (ViewGroup)mainActivity.findViewById(R.id.assessment_summary_footer);
        retakeButton = (Button)mainActivity.findViewById(R.id.assessment_summary_retake);
        downloadCertificateProgressBar = (ProgressBar)mainActivity.findViewById(R.id.assessment_summary_download_cert_progress);

        headerTextView.setVisibility(View.GONE);
        headerProgress.setVisibility(View.GONE);
        contentTitleTextView.setVisibility(View.GONE);
        gradingProgress.setVisibility(View.GONE);
        gradingTextTextView.setVisibility(View.GONE);
        gradingPleaseWaitTextView.setVisibility(View.GONE);
        youAnsweredTextView.setVisibility(View.GONE);
        outOfTextView.setVisibility(View.GONE);
        questionsCorrectlyTextView.setVisibility(View.GONE);
        certificateContainer.setVisibility(View.GONE);
        certificateGeneratingErrorText.setVisibility(View.GONE);
        downloadCertButton.setVisibility(View.GONE);
        shareCertButton.setVisibility(View.GONE);
        certificateGeneratingProgress.setVisibility(View.GONE);
        certificateGeneratingText.setVisibility(View.GONE);
        certPassedText.setVisibility(View.GONE);
        certFailedText.setVisibility(View.GONE);
        certFailedDescriptionText.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);
        retakeButton.setVisibility(View.GONE);
        // INVISIBLE keeps the bar's space in the layout, so showing it later does not shift the
        // buttons around it.
        downloadCertificateProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // Back to Home
        getMainActivity().loadFragment(new HomeFragment());
        return true;
    }

    @Override
    public String getTitle() {
        return "Assessment Summary";
    }

    @Override
    public boolean shouldBeAddedToStack() {
        return true;
    }

    /**
     * Asks for confirmation before a retake. setCancelable(false) means only Yes or No can close
     * the dialog.
     */
    class RetakeOnClickListener implements View.OnClickListener {
        public void onClick(View v) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes marks the activity as working, reloads the assessment, and then
                            // opens the assessment home screen. The dialog is cancelled inside
                            // that callback, after the new screen is loaded.
                            getMainActivity().working(true);
                            loadAssessment(new Handler() {
                                public void handleMessage(final Message m) {
                                    AssessmentHomeFragment fragment = new AssessmentHomeFragment();
                                    getMainActivity().loadFragment(fragment);
                                    dialog.cancel();
                                }
                            }, true, false);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
            builder.setMessage("Are you sure you want to retake this assessment?").setCancelable(false)
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .create().show();
        }
    }

    class DownloadCertOnClickListener implements View.OnClickListener {

        /**
         * DownloadManager exists only from API 9 (Gingerbread), so older versions report false.
         * Otherwise it checks that the package manager can resolve the system Downloads list
         * activity. Any exception during the check also counts as unavailable.
         */
        private boolean isDownloadManagerAvailable(Context context) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                return list.size() > 0;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * The Gingerbread-level calls below run only after isDownloadManagerAvailable has
         * confirmed at least API 9; the Honeycomb-only calls have their own version check.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onClick(View v) {
            final MainGuideActivity mainGuideActivity = getMainActivity();
            KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainGuideActivity);
            final UserAssessment userAssessment = knowledgeApp.getCurrentUserAssessment();

            final String generatedCertificateUrl = userAssessment.getGeneratedCertificateUrl();
            String fileName = null;

            if (!isDownloadManagerAvailable(mainGuideActivity)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // Without the downloads UI the certificate is opened in the browser through the
                // viewer instead of being saved. The URL is encoded, so its own query stays in it.
                browserIntent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url="+Uri.encode(generatedCertificateUrl)), "text/html");
                startActivity(browserIntent);
            } else {
                final Uri uri = Uri.parse(generatedCertificateUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDescription("Certificate");
                request.setTitle("Certificate "+userAssessment.getAssessmentTitle());

                // allowScanningByMediaScanner and setNotificationVisibility need API 11, so older
                // devices get a request without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }

                File urlFile = new File(generatedCertificateUrl);
                fileName = urlFile.getName();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                // This is the same public Downloads path the request targets. An older file with
                // that name is removed, and this File is the one the view dialog later opens.
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                final File file = new File(path, fileName);
                if(file.exists())
                    file.delete();

                // The id returned by enqueue is the only link between the poller and this
                // download.
                final DownloadManager manager = (DownloadManager) mainGuideActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                final long id = manager.enqueue(request);

                downloadCertificateProgressBar.setVisibility(View.VISIBLE);

                // Poll the download manager every 500 ms until the certificate download has
                // completed, failed or been removed
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean finished = false;
                        // The loop runs on its own thread, so sleeping between polls does not
                        // block the UI thread. Work after it finishes is handed to the UI thread
                        // through runOnUiThread.
                        while (!finished) {
                            downloadCertificateProgressBar.setVisibility(View.VISIBLE);
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(id);
                            Cursor c = manager.query(query);

                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // An empty cursor means the download was removed, which ends the
                            // polling as a failure does: the bar hides and nothing is offered.
                            int status = c.moveToFirst() ? c.getInt(columnIndex) : DownloadManager.STATUS_FAILED;
                            // Failure, or a download that was removed, only hides the bar; no
                            // message is shown.
                            if (status == DownloadManager.STATUS_FAILED) {
                                finished = true;
                                mainGuideActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        downloadCertificateProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                finished = true;
                                // Each poll opens a cursor for the single enqueued id and closes
                                // it at the end of the pass.
                                mainGuideActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Created inside runOnUiThread, this Handler is bound to
                                        // the main looper. Posting with no runnable below calls
                                        // its handleMessage about 500 ms later.
                                        Handler h = new Handler() {
                                            public void handleMessage(Message msg) {
                                                downloadCertificateProgressBar.setVisibility(View.INVISIBLE);
                                                Toast.makeText(mainGuideActivity, "Certificate Downloaded", Toast.LENGTH_LONG).show();

                                                // Yes opens the downloaded file with ACTION_VIEW as
                                                // a PDF. Any exception from starting the viewer, for
                                                // example when no app handles PDFs, is printed and
                                                // ignored.
                                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                try {
                                                                    mainGuideActivity.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            try {
                                                                                Intent intent = new Intent();
                                                                                intent.setAction(Intent.ACTION_VIEW);
                                                                                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                                                                                startActivity(intent);
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                break;

                                                            case DialogInterface.BUTTON_NEGATIVE:
                                                                //No button clicked
                                                                dialog.dismiss();
                                                                break;
                                                        }
                                                    }
                                                };

                                                AlertDialog.Builder builder = new AlertDialog.Builder(mainGuideActivity);
                                                builder.setMessage("View the certificate now?").setPositiveButton("Yes", dialogClickListener)
                                                        .setNegativeButton("No", dialogClickListener).show();
                                            }
                                        };
                                        h.postDelayed(null, 500);
                                    }
                                });
                            }
                            c.close();
                            // Pending, running and paused downloads wait 500 ms and poll again. An
                            // interrupt ends the polling thread quietly.
                            if (!finished) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        }
                    }
                });
                // Starting the thread lets the click return at once while the progress bar stays
                // visible.
                thread.start();

            }
        }
    }


}
