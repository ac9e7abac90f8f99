/*
 * Shows the guide's cover screen under the "Table of Contents" title. Each onResume sends a cover
 * request through GuideService; its success handler stores the guide title, then either shows a
 * logo image or builds a coloured header with title, subtitle and author, may reveal an assessment
 * button, and finally uses two delayed handlers to reveal the cover and clear the working state.
 * onResume also shows a tutorial once, refreshes the options menu and asks for related content to
 * decide whether to reveal that button. The helpers look views up in the hosting activity, so they
 * only work while the fragment is attached.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.guide;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.android.UrlImageView;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetCoverRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.dialogs.TutorialDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractVideoPlayerFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.GuideFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.model.AssessmentTypeEnum;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManager;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends AbstractGuideFragment implements GuideFragment {

    /**
     * Shared service that carries the cover request. addRelatedContent fetches its own instance
     * instead.
     */
    private final GuideService guideService = GuideService.getInstance(getMainActivity());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final MainGuideActivity mainActivity = getMainActivity();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
        final GetCoverRequest getCoverRequest = new GetCoverRequest(mainActivity);
        mainActivity.setTitle("Table of Contents");
        
        // Runs for each cover reply. The payload arrives as a serializable "json" bundle entry and
        // is turned into text before it is checked.
        getCoverRequest.withSuccessCallback(new Handler() {
            public void handleMessage(Message message) {
                try {
                    String jsonString = message.getData().getSerializable("json").toString();
                    // The raw text is checked before parsing. A reply containing this phrase makes
                    // the activity reload the guide, and nothing on the cover is touched.
                    if (jsonString.contains("no longer exists")) {
                        mainActivity.loadGuide(true);
                    } else {
                        JSONObject json = new JSONObject(jsonString);
                        // Only the title comes from the reply. Id, control code, library prefix
                        // and username are passed back unchanged.
                        knowledgeApp.setGuide(knowledgeApp.getGuideId(), json.getString("title"), knowledgeApp.getGuideControlCode(), knowledgeApp.getRemoteLibUrlPrefix(), knowledgeApp.getRemoteUsername());

                        // A non-empty logoUrl replaces the whole text header with an image.
                        // Colour, title, subtitle and author are applied only when there is no
                        // logo.
                        if (json.has("logoUrl") && json.getString("logoUrl").length() > 0) {
                            setGraphic(json.getString("logoUrl"));
                        } else {
                            setDefaultLogo();

                            setColor(json);
                            setTitle(json);
                            setSubtitle(json);
                            setAuthor(json);
                        }
                        
                        // The feature flag is a string resource: only "true", in any letter case,
                        // parses as true.
                        if (Boolean.parseBoolean(getString(R.string.guide_include_assessment)) && json.has("assessment")) {
                            setAssessment(json.getJSONObject("assessment"));
                        }
                        
                        // A Handler posted with a null Runnable dispatches to its own
                        // handleMessage after the delay. The working state is cleared at 500 ms,
                        // after the cover has been revealed at 250 ms.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                mainActivity.working(false);
                            }
                        }.postDelayed(null, 500);

                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try {
                                    if (mainActivity != null) {
                                        try {
                                            View coverLayout = mainActivity.findViewById(R.id.cover_layout);
                                            if (coverLayout != null) {
                                                coverLayout.setVisibility(View.VISIBLE);
                                            }
                                            mainActivity.displayStartOrResumeBlock();
                                        } finally {
                                            if (mainActivity != null) {
                                                mainActivity.findViewById(R.id.cover_resume_loading).setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                } catch (Throwable ignored) { }
                            }
                        }.postDelayed(null, 250);
                    }
                } catch (Exception e) {
                    // Any parse or view failure, including an IllegalArgumentException from an
                    // unparsable colour, is sent on as an exception message so it takes the failed
                    // handler's reporting path.
                    getCoverRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
                }
            }
        });

        getCoverRequest.withFailedCallback(new Handler() {
            public void handleMessage(Message message) {
                if (mainActivity != null) {
                    Throwable exception = null;
                    if (message.getData().containsKey("exception")) {
                        exception = (Throwable) message.getData().getSerializable("exception");
                    }
                    // A NullPointerException is not reported. A message with no "exception" key
                    // leaves exception null, and null is not an instance of anything, so
                    // onException is called with null.
                    if (!(exception instanceof NullPointerException)) {
                        mainActivity.onException("Unable to get Cover", exception);
                    }
                }
            }
        });

        guideService.getCover(getCoverRequest);
        
        final PreferencesManager<RetrievePref> preferencesManager = PreferencesManagerFactory.getSharedInstance();
        // The flag is stored right after the first showing, so the tutorial appears once per
        // preferences store, not on every resume.
        if (!preferencesManager.getBoolean(RetrievePref.HAS_SEEN_HOME_TUTORIAL, getActivity())) {
            new TutorialDialogHelper(mainActivity).show();
            preferencesManager.put(RetrievePref.HAS_SEEN_HOME_TUTORIAL, true, mainActivity);
        }

        // Makes the menu be prepared again, so onPrepareOptionsMenu re-evaluates the
        // return-to-library item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainActivity.invalidateOptionsMenu();
        }
        
        addRelatedContent();
    }

    /**
     * The assessment button stays hidden when "active" is missing, not a boolean, or false. A
     * missing type or title only leaves that text view unchanged and still shows the button.
     */
    private void setAssessment(JSONObject assessment) {
        View assessmentLayout = getActivity().findViewById(R.id.button_assessment);
        
        try {
            if (!assessment.getBoolean("active")) {
                return;
            }
        } catch (JSONException expected) {
            return;
        }
        
        try {
            TextView assessmentTypeTextView = (TextView) getActivity().findViewById(R.id.assessment_type_title);
            int assessmentType = assessment.getInt("assessmentType");
            // Only the certification id gets "Certification". Every other integer, unknown ones
            // included, is shown as "Assessment".
            if (assessmentType == AssessmentTypeEnum.CERTIFICATION.getId()) {
                assessmentTypeTextView.setText("Certification");
            } else {
                assessmentTypeTextView.setText("Assessment");
            }
        } catch (JSONException expected) { }
        
        try {
            TextView assessmentTitleTextView = (TextView) getActivity().findViewById(R.id.assessment_title);
            assessmentTitleTextView.setText(assessment.getString("assessmentTitle"));
        } catch (JSONException expected) { }
        
        assessmentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the text header and loads the image from the URL. A malformed URL or any other
     * Throwable hides the image instead.
     */
    private void setGraphic(String url) {
        final UrlImageView urlImageView = (UrlImageView) getActivity().findViewById(R.id.cover_graphic);
        try {
            getActivity().findViewById(R.id.cover_header_layout).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cover_header_title).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cover_header_subtitle).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cover_header_author).setVisibility(View.GONE);

            URL imageUrl = new URL(url);
            urlImageView.setImageURL(imageUrl);
            urlImageView.setVisibility(View.VISIBLE);
            // Posted so it runs after layout, when getWidth returns the measured width. The
            // minimum height becomes that width, and the width layout parameter is copied into
            // height.
            urlImageView.post(new Runnable() {
                @Override
                public void run() {
                    urlImageView.setMinimumHeight(urlImageView.getWidth());
                    ViewGroup.LayoutParams layoutParams = urlImageView.getLayoutParams();
                    layoutParams.height = layoutParams.width;
                    urlImageView.setLayoutParams(layoutParams);
                }
            });
        } catch (Throwable expected) {
            urlImageView.setVisibility(View.GONE);
        }
    }

    private void setDefaultLogo() {
        View logoImageView = getActivity().findViewById(R.id.cover_header_logo_knowledge_app);
        logoImageView.setVisibility(View.VISIBLE);
    }

    /**
     * A missing or empty authorName hides the view. For example, "Guide Team" is shown as "with
     * Guide Team".
     */
    private void setAuthor(JSONObject json) throws JSONException {
        TextView authorView = (TextView) getActivity().findViewById(R.id.cover_header_author);
        if (!json.has("authorName")) {
            authorView.setVisibility(View.GONE);
        } else {
            String authorName = json.getString("authorName");
            if (authorName == null || authorName.length() == 0) {
                authorView.setVisibility(View.GONE);
            } else {
                authorView.setText("with " + authorName);
                authorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The related-content button is shown only when the reply is a JSON array with at least one
     * entry. A reply that is not an array is ignored, and the button keeps its current visibility.
     */
    private void addRelatedContent() {
        if (Boolean.parseBoolean(getString(R.string.guide_include_related_content))) {
            GetAllRelatedContentRequest getAllRelatedContentRequest = new GetAllRelatedContentRequest(getMainActivity()).withExtended(false).withSuccessCallback(new Handler() {
                @Override
                @SuppressWarnings("unchecked")
                public void handleMessage(Message message) {
                    try {
                        String jsonString = message.getData().getSerializable("json").toString();
                        JSONArray relatedContentJsonList = new JSONArray(jsonString);
                        if (relatedContentJsonList.length() > 0) {
                            View relatedContentBtn = getMainActivity().findViewById(R.id.button_related_content);
                            if (relatedContentBtn != null) {
                                relatedContentBtn.setVisibility(View.VISIBLE);
                            }
                        } 
                    } catch (JSONException expected) { }
                }
            });
            GuideService.getInstance(getMainActivity()).getAllRelatedContent(getAllRelatedContentRequest);
        }
    }

    private void setTitle(JSONObject json) throws JSONException {
        TextView titleView = (TextView) getActivity().findViewById(R.id.cover_header_title);
        // Only a missing key hides the title, as for the subtitle.
        if (!json.has("title")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(json.getString("title"));
            titleView.setVisibility(View.VISIBLE);
        }
    }

    private void setSubtitle(JSONObject json) throws JSONException {
        TextView subtitleView = (TextView) getActivity().findViewById(R.id.cover_header_subtitle);
        if (!json.has("subtitle")) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(json.getString("subtitle"));
            subtitleView.setVisibility(View.VISIBLE);
        }

    }

    private void setLogo(JSONObject json) throws JSONException {
        View logoImageView = getActivity().findViewById(R.id.cover_header_logo_knowledge_app);
        logoImageView.setVisibility(View.VISIBLE);
    }

    /**
     * A missing "color" key leaves the default backgrounds. For example, "1A2B3C" becomes
     * "#1A2B3C" and tints the header fill and the outer border.
     */
    private void setColor(JSONObject json) throws JSONException {
        int color;
        try {
            color = Color.parseColor("#" + json.get("color"));
        } catch (JSONException e) {
            return;
        }

        View headerView = getActivity().findViewById(R.id.cover_header_layout);
        GradientDrawable headerShape = (GradientDrawable) getResources().getDrawable(R.drawable.cover_rounded_shape);
        headerShape.setColor(color);
        //noinspection deprecation
        headerView.setBackgroundDrawable(headerShape);

        View borderView = getActivity().findViewById(R.id.home_outer_container);
        GradientDrawable borderShape = (GradientDrawable) getResources().getDrawable(R.drawable.home_shape);
        // The border is drawn as a 4-pixel stroke in the guide colour.
        borderShape.setStroke(4, color);
        //noinspection deprecation
        borderView.setBackgroundDrawable(borderShape);
    }

    @Override
    public int getMenuId() {
        return R.menu.home;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu, final DrawerLayout drawerLayout) {
        super.onPrepareOptionsMenu(menu, drawerLayout);

        MenuItem returnToLibraryItem = menu.findItem(R.id.menu_return_to_library);
        if (returnToLibraryItem != null) {
            // The return-to-library item is visible only when the app acts as a library.
            returnToLibraryItem.setVisible(KnowledgeApp.getInstance(getMainActivity()).isActAsLibrary());
        }
    }

    @Override
    public boolean shouldShowNavDrawer() {
        return true;
    }

    @Override
    public boolean shouldShowSearchAutoComplete() {
        return true;
    }

    @Override 
    public String getTitle() { 
        // Matches the title that onResume sets on the activity.
        return "Table of Contents";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
    }

    /**
     * Writes the HD preference only when the request differs from what is stored. For example,
     * stored HD true with SD requested writes false, and a repeated request writes nothing.
     */
    protected void setVideoQuality(final AbstractVideoPlayerFragment.VideoQuality videoQuality) {
        boolean isHDActive = PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.QUALITY_HD, getActivity());
        boolean sdtoHD = !isHDActive && videoQuality.equals(AbstractVideoPlayerFragment.VideoQuality.HD);
        boolean hdtoSD = isHDActive && videoQuality.equals(AbstractVideoPlayerFragment.VideoQuality.SD);
        if (sdtoHD || hdtoSD) {
            PreferencesManagerFactory.getSharedInstance().put(RetrievePref.QUALITY_HD, videoQuality.equals(AbstractVideoPlayerFragment.VideoQuality.HD), getActivity());
        }
    }
}
