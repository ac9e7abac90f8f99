/*
 * Turns a guide item's JSON into a Video model. getVideo reads the title and the html description.
 * When the media array has at least one entry, it takes the bookmarks and every video and caption
 * URL, the URLs from the first media entry, through the other three methods. It then adds one
 * FileDownload for each element of fileDownloads. Quality and caption suffixes come from the
 * activity's string resources.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.model.Bookmark;
import com.solvoto.paid_retrieve_prod_2743.model.FileDownload;
import com.solvoto.paid_retrieve_prod_2743.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

  private final MainGuideActivity mainGuideActivity;

  public JsonHelper(MainGuideActivity mainGuideActivity) {
    this.mainGuideActivity = mainGuideActivity;
  }

  public Video getVideo(JSONObject jsonObject) throws JSONException {
    Video video = new Video();
    // Author is always blank, and a missing title or html becomes an empty string rather than an
    // exception.
    video.withAuthor("")
         .withTitle(jsonObject.has("title") ? jsonObject.getString("title") : "")
         .withDescription(jsonObject.has("html") ? jsonObject.getString("html") : "");

    if (jsonObject.has("media")) {
      // An empty media array is skipped here because the URL builders read element 0 and would
      // throw.
      boolean theresMedia = jsonObject.getJSONArray("media").length() > 0;
      if (theresMedia) {
        video.withBookmarks(getBookmarks(jsonObject))
             .withSDUrl(getMediaUrl(jsonObject, mainGuideActivity.getString(R.string.video_sd)))
             .withHDUrl(getMediaUrl(jsonObject, mainGuideActivity.getString(R.string.video_hd)))
             .withEnglishCaptionsUrl(getCaptionFileUrl(jsonObject, mainGuideActivity.getString(R.string.english_caption_suffix)))
             .withSpanishCaptionsUrl(getCaptionFileUrl(jsonObject, mainGuideActivity.getString(R.string.spanish_caption_suffix)))
             .withGermanCaptionsUrl(getCaptionFileUrl(jsonObject, mainGuideActivity.getString(R.string.german_caption_suffix)))
             .withFrenchCaptionsUrl(getCaptionFileUrl(jsonObject, mainGuideActivity.getString(R.string.french_caption_suffix)));
      }
    }

    if (jsonObject.has("fileDownloads")) {
      JSONArray fileDownloadsArray = jsonObject.getJSONArray("fileDownloads");
      for (int i = 0; i < fileDownloadsArray.length(); i++) {
        JSONObject fileDownloadJson = fileDownloadsArray.getJSONObject(i);

        // Each download entry needs all four keys; a single missing key throws JSONException out
        // of getVideo, and no Video is returned.
        video.withFileDownload(new FileDownload().withMediaId(fileDownloadJson.getInt("mediaId"))
                                                 .withDisplayName(fileDownloadJson.getString("displayName"))
                                                 .withSize(fileDownloadJson.getString("displaySize"))
                                                 .withDownloadUrl(fileDownloadJson.getString("downloadDomainUrl")));
      }
    }

    return video;
  }

  public String getMediaUrl(JSONObject jsonObject, String mediaQuality) throws JSONException {
    JSONObject mediaJson = jsonObject.getJSONArray("media").getJSONObject(0);
    // The host is downloadDomain, followed by the object key, a hyphen, the quality text and .mp4;
    // unlike caption URLs, the quality is joined with a hyphen.
    return String.format("http://%s/%s-%s.mp4",
                         mediaJson.getString("downloadDomain"),
                         mediaJson.getString("objectKeyWithoutExtension"),
                         mediaQuality);
  }

  public String getCaptionFileUrl(JSONObject jsonObject, String captionFileSuffix) throws JSONException {
    JSONObject mediaJson = jsonObject.getJSONArray("media").getJSONObject(0);
    // The host is the bucket name with the S3 domain appended, and the suffix is joined straight
    // onto the key with no separator.
    return String.format("http://%s/%s%s",
                         mediaJson.getString("bucketName") + ".s3.amazonaws.com",
                         mediaJson.getString("objectKeyWithoutExtension"),
                         captionFileSuffix);
  }

  public List<Bookmark> getBookmarks(JSONObject jsonObject) {
    List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    // A malformed bookmark ends the loop: entries before it are kept, it and later ones are
    // dropped, and no exception reaches the caller.
    try {
      if (jsonObject.has("bookmarks")) {
        JSONArray jsonArray = jsonObject.getJSONArray("bookmarks");

        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject bookmarkJson = jsonArray.getJSONObject(i);
          bookmarks.add(new Bookmark().withLabel(bookmarkJson.getString("label"))
                                      .withSeconds(bookmarkJson.getDouble("seconds"))
                                      .withTime(bookmarkJson.getString("time")));
        }
      }
    } catch (JSONException e) {
    }

    return bookmarks;
  }
}
