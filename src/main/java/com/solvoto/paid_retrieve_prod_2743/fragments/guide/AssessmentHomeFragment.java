/*
 * Shows the requirements screen for the current assessment before it starts. It hides every
 * requirement widget, then through loadAssessment waits for the assessment to load; an already
 * submitted assessment jumps straight to AssessmentSummaryFragment. Otherwise it reveals only the
 * title, score and viewing-time texts and progress bars that the assessment's minimum score and
 * minimum minutes call for. The start button and footer appear only when no viewing time is
 * required or it has been met. The remaining overrides set this screen's menu, title, drawer and
 * back-stack behaviour, and send Back to HomeFragment.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.guide;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.fragments.GuideFragment;
import com.solvoto.paid_retrieve_prod_2743.model.AssessmentTypeEnum;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;
import com.solvoto.paid_retrieve_prod_2743.model.UserQuestion;

public class AssessmentHomeFragment extends AbstractAssessmentFragment implements GuideFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assessment_home, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume hides these widgets again, so that only those the loaded assessment's
        // requirements call for show up afterwards.
        int[] elementsToStartHidden = new int[] {
                R.id.assessment_required_time,
                R.id.assessment_required_score,
                R.id.assessment_then_text,
                R.id.assessment_now_text,
                R.id.assessment_questions_completed_text,
                R.id.assessment_required_answers_progress,
                R.id.assessment_required_views_progress,
                R.id.assessment_required_views_remaining_text,
                R.id.assessment_required_views_met_text,
                R.id.start_or_resume_container,
                R.id.footer
        };

        final MainGuideActivity mainActivity = getMainActivity();

        for (int elementId : elementsToStartHidden) {
            mainActivity.findViewById(elementId).setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the start button's space in the layout while it is
        // hidden.
        mainActivity.findViewById(R.id.start_assessment_button).setVisibility(View.INVISIBLE);

        loadAssessment(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
                final UserAssessment currentUserAssessment = knowledgeApp.getCurrentUserAssessment();

                // A submitted assessment cannot be taken again here, so the summary replaces this
                // screen.
                if (currentUserAssessment.hasBeenSubmitted()) {
                    mainActivity.loadFragment(new AssessmentSummaryFragment());
                } else {
                    try {
                        if (mainActivity == null) return;

                        TextView titleTextView = (TextView) mainActivity.findViewById(R.id.assessment_question_title);
                        titleTextView.setText(getAssessmentTitle(mainActivity));
                        titleTextView.setVisibility(View.VISIBLE);

                        int scoreRequired = currentUserAssessment.getCertificationMinimumScore();
                        int minutesRequired = currentUserAssessment.getCertificationMinimumMinutesRequired();
                        int minutesViewed = currentUserAssessment.getMinutesActuallyViewed();

                        // The viewing-time block is shown only if minutes are required. For
                        // example, 5 required and 3 viewed gives "View 5 Minutes of Video", a bar
                        // at 3 of 5 and "Watch at least 2 more minutes.", and it also shows the
                        // start-or-resume block so the user can keep watching.
                        if (minutesRequired > 0) {
                            TextView requiredTimeTitleText = (TextView) mainActivity.findViewById(R.id.assessment_required_time);
                            String pluralSingular = minutesRequired == 1 ? "" : "s";
                            requiredTimeTitleText.setText(String.format("View %d Minute%s of Video", minutesRequired, pluralSingular));
                            requiredTimeTitleText.setVisibility(View.VISIBLE);

                            ProgressBar viewsProgressBar = (ProgressBar) mainActivity.findViewById(R.id.assessment_required_views_progress);
                            viewsProgressBar.setVisibility(View.VISIBLE);
                            viewsProgressBar.setMax(minutesRequired);
                            viewsProgressBar.setProgress(minutesViewed);

                            if (minutesViewed < minutesRequired) {
                                int remaining = Math.max(minutesRequired - minutesViewed, 0);
                                TextView requiredTimeRemainingText = (TextView) mainActivity.findViewById(R.id.assessment_required_views_remaining_text);
                                requiredTimeRemainingText.setVisibility(View.VISIBLE);
                                pluralSingular = remaining == 1 ? "" : "s";
                                requiredTimeRemainingText.setText(String.format("Watch at least %d more minute%s.", remaining, pluralSingular));
                                mainActivity.findViewById(R.id.start_or_resume_container).setVisibility(View.VISIBLE);
                                mainActivity.displayStartOrResumeBlock();
                            }
                        }

                        // When both a score and viewing time are required, the "then" text appears
                        // while viewing is unfinished, and the "met" and "now" texts appear once
                        // it is done.
                        if (scoreRequired > 0 && minutesRequired > 0) {
                            if (minutesViewed < minutesRequired) {
                                mainActivity.findViewById(R.id.assessment_then_text).setVisibility(View.VISIBLE);
                            } else {
                                mainActivity.findViewById(R.id.assessment_required_views_met_text).setVisibility(View.VISIBLE);
                                mainActivity.findViewById(R.id.assessment_now_text).setVisibility(View.VISIBLE);
                            }
                        }

                        if (scoreRequired > 0) {
                            TextView requiredScoreTextView = (TextView) mainActivity.findViewById(R.id.assessment_required_score);
                            // The doubled percent sign prints a literal %, so 80 gives "Answer 80%
                            // of Questions Correctly".
                            requiredScoreTextView.setText(String.format("Answer %d%% of Questions Correctly", scoreRequired));
                            requiredScoreTextView.setVisibility(View.VISIBLE);

                            mainActivity.findViewById(R.id.assessment_required_answers_progress).setVisibility(View.VISIBLE);

                            int totalQuestions = currentUserAssessment.getQuestions().size();
                            int totalAnsweredQuestions = getTotalAnsweredQuestions(currentUserAssessment);

                            TextView requiredQuestionsText = ((TextView) mainActivity.findViewById(R.id.assessment_questions_completed_text));
                            requiredQuestionsText.setText(String.format("You have answered %s out of %s questions.", totalAnsweredQuestions, totalQuestions));
                            requiredQuestionsText.setVisibility(View.VISIBLE);
                        }

                        // The start button and footer appear only when watching time is not
                        // required or is already met. For example, 5 required and 3 viewed keeps
                        // them hidden, while 5 viewed shows them.
                        if (minutesRequired == 0 || minutesViewed >= minutesRequired) {
                            mainActivity.findViewById(R.id.start_assessment_button).setVisibility(View.VISIBLE);
                            mainActivity.findViewById(R.id.footer).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // ignored
                    }

                    // The busy state is cleared after the UI block even when the block threw,
                    // because the catch above ignores the exception.
                    mainActivity.working(false);
                }
            }
        });
    }

    /**
     * Counts the questions for which hasBeenAnswered() is true; it gives 0 for an empty list.
     */
    private int getTotalAnsweredQuestions(UserAssessment currentUserAssessment) {
        int result = 0;

        for (UserQuestion question : currentUserAssessment.getQuestions()) {
            if (question.hasBeenAnswered()) {
                result++;
            }
        }

        return result;
    }

    /**
     * A certification-type assessment gets the suffix "Certification" and any other type
     * "Assessment", so a guide titled "Safety" gives "Safety Certification" or "Safety
     * Assessment".
     */
    private String getAssessmentTitle(MainGuideActivity mainActivity) {
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
        final UserAssessment userAssessment = knowledgeApp.getCurrentUserAssessment();
        String guideTitle = knowledgeApp.getCurrentGuideTitle();

        return userAssessment.getAssessmentType() == AssessmentTypeEnum.CERTIFICATION.getId() ?
                String.format("%s Certification", guideTitle) :
                String.format("%s Assessment", guideTitle);
    }

    @Override
    public int getMenuId() {
        return R.menu.home;
    }

    /**
     * The return-to-library item is found by id and skipped when the menu lacks it; when present,
     * it is visible only while the app acts as a library.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout) {
        super.onPrepareOptionsMenu(menu, drawerLayout);
        MenuItem returnToLibraryItem = menu.findItem(R.id.menu_return_to_library);
        if (null != returnToLibraryItem) {
            KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(getMainActivity());
            returnToLibraryItem.setVisible(knowledgeApp.isActAsLibrary());
        }
    }

    @Override
    public boolean shouldShowNavDrawer() {
        return false;
    }

    @Override
    public boolean shouldShowSearchAutoComplete() {
        return false;
    }

    @Override
    public String getTitle() {
        return "Assessment";
    }

    @Override
    public boolean shouldBeAddedToStack() {
        return true;
    }

/**
 * Back always opens HomeFragment, and returning true consumes the event.
 */
@Override
    public boolean onBackPressed() {
        getMainActivity().loadFragment(new HomeFragment());
        return true;
    }

}
