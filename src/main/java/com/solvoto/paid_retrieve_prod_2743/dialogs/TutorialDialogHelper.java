/*
 * Plays the tutorial video in a TutorialVideoPopup. show builds a Video from a URL fragment string
 * resource, adds suffixes for the HD and SD files and for the English, Spanish, German and French
 * caption files, and starts playback at position 0. The other DialogHelper methods do nothing, and
 * isShowing always returns false because no dialog is kept.
 */
package com.solvoto.paid_retrieve_prod_2743.dialogs;

import android.view.TutorialVideoPopup;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.model.Video;

public class TutorialDialogHelper implements DialogHelper {

    private MainGuideActivity activity;

    public TutorialDialogHelper(MainGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void show() {
        final String urlFragment = activity.getString(R.string.tutorial_video_url_fragment);

        // For a fragment f, the video URLs are f-800.mp4 (HD) and f-640.mp4 (SD), and the caption
        // URLs are f.xml, f_es.xml, f_de.xml and f_fr.xml.
        final Video v = new Video()
                .withTitle(activity.getString(R.string.tutorial_dialog_title))
                .withHDUrl(urlFragment + "-800.mp4")
                .withSDUrl(urlFragment + "-640.mp4")
                .withEnglishCaptionsUrl(urlFragment + ".xml")
                .withSpanishCaptionsUrl(urlFragment + "_es.xml")
                .withGermanCaptionsUrl(urlFragment + "_de.xml")
                .withFrenchCaptionsUrl(urlFragment + "_fr.xml")
                .withPosition(0);
        TutorialVideoPopup tutorialVideoPopup = new TutorialVideoPopup(activity, v);
        tutorialVideoPopup.show();
    }

    @Override
    public void initialize() {
        // do nothing
    }

    @Override
    public void hide() {
        // do nothing
    }

    @Override
    public boolean isShowing() {
        return false;
    }
}
