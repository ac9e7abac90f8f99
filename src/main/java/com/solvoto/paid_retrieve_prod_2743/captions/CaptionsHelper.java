package com.solvoto.paid_retrieve_prod_2743.captions;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.helper.BundleBuilder;
import com.solvoto.paid_retrieve_prod_2743.helper.IOUtil;
import com.solvoto.paid_retrieve_prod_2743.helper.PeriodicalExecutor;
import com.solvoto.paid_retrieve_prod_2743.model.Video;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the captions of a video in the chosen language in page_caption_text, in time with the
 * player. The chosen language is stored beside the app's other preferences, so every helper shares
 * it.
 */
public class CaptionsHelper {

    // How often the caption text follows the player.
    private static final int UPDATE_INTERVAL = 250;

    private final Video video;
    private final Activity activity;

    // The lines of the loaded caption file, in file order.
    private List<Caption> captions = new ArrayList<Caption>();

    private MediaPlayer mediaPlayer;
    private PeriodicalExecutor captionsExecutor;

    /**
     * Gets the fetched caption file on the UI thread, key "xml".
     */
    private final Handler captionsLoadedCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            String url = message.getData().getString("url");
            try {
                captions = parse(message.getData().getString("xml"));
            } catch (Exception e) {
                Log.e(CaptionsHelper.class.getSimpleName(), "Unable to read captions " + url, e);
                return;
            }
            updateCaptionText();
            show();
        }
    };

    /**
     * @param video the video whose caption files are used; null when there is none, and then only
     *              the stored language is read or changed.
     */
    public CaptionsHelper(Video video, Activity activity) {
        this.video = video;
        this.activity = activity;
    }

    /**
     * Captions are offered when the guide_captions_enabled setting is true.
     */
    public boolean areCaptionsSupported() {
        return Boolean.parseBoolean(activity.getString(R.string.guide_captions_enabled));
    }

    /**
     * The stored choice, OFF until one is chosen.
     */
    public Captions getCurrentLanguage() {
        return Captions.valueOf(PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.CAPTIONS_LANGUAGE, activity));
    }

    public CaptionsHelper setCaptionLanguage(Captions language) {
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.CAPTIONS_LANGUAGE, language.name(), activity);
        return this;
    }

    public boolean getCaptionsEnabled() {
        return areCaptionsSupported() && getCurrentLanguage() != Captions.OFF;
    }

    /**
     * Follows the player: loads the captions of the current language and keeps the caption text in
     * time with the player's position.
     */
    public void start(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        refresh();
        if (null != captionsExecutor) {
            captionsExecutor.stopUpdates();
        }
        captionsExecutor = new PeriodicalExecutor(new Runnable() {
            @Override
            public void run() {
                updateCaptionText();
            }
        }, UPDATE_INTERVAL);
        captionsExecutor.startUpdates();
    }

    /**
     * Drops the loaded captions and fetches the caption file of the current language. With captions
     * off, or no file for this video, the captions are hidden.
     */
    public void refresh() {
        captions = new ArrayList<Caption>();
        setCaptionText("");
        final String url = getCaptionsEnabled() && null != video ? getCurrentLanguage().getCaptionsUrl(video) : null;
        if (null == url || url.length() == 0) {
            hide();
            return;
        }

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String xml;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    xml = IOUtil.slurp(connection.getInputStream());
                } catch (Exception e) {
                    // Without its caption file the video plays without captions.
                    Log.e(CaptionsHelper.class.getSimpleName(), "Unable to fetch captions " + url, e);
                    return false;
                }

                Message responseMessage = new Message();
                responseMessage.setData(new BundleBuilder().withString("url", url).withString("xml", xml).getBundle());
                captionsLoadedCallback.sendMessage(responseMessage);

                return null;
            }

            // A failed fetch leaves no captions to show.
            @Override
            protected void onPostExecute(Object failed) {
                if (null != failed) {
                    hide();
                }
            }
        }

        final Connection con = new Connection();
        con.execute();
    }

    public void show() {
        setCaptionsVisibility(View.VISIBLE);
    }

    public void hide() {
        setCaptionsVisibility(View.GONE);
    }

    private void setCaptionsVisibility(int visibility) {
        // Screens without the captions views are left alone.
        View container = activity.findViewById(R.id.page_captions_container);
        if (null != container) {
            container.setVisibility(visibility);
        }
    }

    private void setCaptionText(String text) {
        TextView captionText = (TextView) activity.findViewById(R.id.page_caption_text);
        if (null != captionText && !text.contentEquals(captionText.getText())) {
            captionText.setText(text);
        }
    }

    /**
     * Shows the line whose time holds the player's position, or nothing between lines.
     */
    private void updateCaptionText() {
        if (null == mediaPlayer) {
            return;
        }
        int position;
        try {
            position = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            // The player is not in a state to tell its position.
            return;
        }
        String text = "";
        for (Caption caption : captions) {
            if (position >= caption.begin && position < caption.end) {
                text = caption.text;
                break;
            }
        }
        setCaptionText(text);
    }

    /**
     * Reads a timed-text file: each &lt;p begin="00:00:01.000" end="00:00:04.000"&gt; is one line,
     * and a &lt;br/&gt; inside it starts a new row.
     */
    private static List<Caption> parse(String xml) throws Exception {
        List<Caption> result = new ArrayList<Caption>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml.trim()));
        Caption caption = null;
        StringBuilder text = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                caption = new Caption(toMillis(parser.getAttributeValue(null, "begin")),
                        toMillis(parser.getAttributeValue(null, "end")));
                text = new StringBuilder();
            } else if (event == XmlPullParser.START_TAG && "br".equals(parser.getName()) && null != text) {
                text.append('\n');
            } else if (event == XmlPullParser.TEXT && null != text) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && "p".equals(parser.getName()) && null != caption) {
                caption.text = text.toString().trim();
                result.add(caption);
                caption = null;
                text = null;
            }
            event = parser.next();
        }
        return result;
    }

    /**
     * "hh:mm:ss.mmm" in milliseconds, for example "00:01:02.500" gives 62500.
     */
    private static int toMillis(String time) {
        String[] parts = time.trim().split(":");
        double seconds = 0D;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return (int) Math.round(seconds * 1000);
    }

    /**
     * One line of a caption file.
     */
    private static class Caption {
        final int begin;
        final int end;
        String text = "";

        Caption(int begin, int end) {
            this.begin = begin;
            this.end = end;
        }
    }
}
