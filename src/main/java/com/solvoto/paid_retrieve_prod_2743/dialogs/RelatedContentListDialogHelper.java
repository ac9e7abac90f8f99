/*
 * Shows a dialog that lists all related guides. initialize requests the list from GuideService
 * without extended details, parses each array entry into a RelatedContent, sorts the entries by
 * title and binds them to the dialog's ListView through an inline adapter. Tapping a row opens a
 * RelatedContentDialogHelper for that guide and closes this list. Once the reply is handled, a
 * finally block hides the spinner and clears the activity's working indicator, and a malformed
 * reply is reported through ErrorDialogHelper.
 */
package com.solvoto.paid_retrieve_prod_2743.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.helper.ErrorDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.model.RelatedContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RelatedContentListDialogHelper implements DialogHelper {

    public static final int LAYOUT = R.layout.dialog_related_content_list;

    private final Dialog dialog;
    private final View rootView;
    private final MainGuideActivity activity;
    private boolean initialized = false;

    /**
     * As in the other helpers, the layout is inflated without a parent, the listener backs the
     * Close button, and dismissal clears working.
     */
    public RelatedContentListDialogHelper(final MainGuideActivity activity, DialogInterface.OnClickListener onCloseClickListener) {
        this.activity = activity;

        rootView = activity.getLayoutInflater().inflate(LAYOUT, null);


        dialog = new AlertDialog.Builder(activity).setView(rootView).setNeutralButton("Close", onCloseClickListener).create();
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.working(false);
            }
        });
    }

    public RelatedContentListDialogHelper(MainGuideActivity activity) {
        this(activity, DialogHelper.DEFAULT_ONCLICK_LISTENER);
    }

    @Override
    public void show() {
        dialog.show();
        if (!initialized) {
            initialize();
        }
    }

    @Override
    public void initialize() {
        activity.working(true);

        // Spinner for this layout; the finally block of the success handler hides it.
        final View progressBar = rootView.findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);

        try {
            dialog.setTitle(activity.getString(R.string.related_knowledge));
        } catch (Exception ex) {
            // silently do nothing
        }

        // withExtended(false) requests the summary records. RelatedContentDialogHelper fetches
        // details again for a tapped entry only when that entry has no pages.
        final GetAllRelatedContentRequest getAllRelatedContentRequest = new GetAllRelatedContentRequest(activity)
                .withExtended(false).withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The reply is a JSON array. Each element is read back as a string and parsed
                    // on its own by RelatedContent.fromJson.
                    String responseString = msg.getData().getSerializable("json").toString();
                    JSONArray json = new JSONArray(responseString);

                    // Looked up through the dialog, which holds rootView because show has already
                    // displayed it before initialize runs.
                    ListView list = (ListView) dialog.findViewById(android.R.id.list);
                    final LayoutInflater layoutInflater = activity.getLayoutInflater();
                    final List<RelatedContent> relatedContentList = new ArrayList<RelatedContent>();
                    for (int i = 0; i < json.length(); i++) {
                        RelatedContent relatedContent = RelatedContent.fromJson(json.getString(i), activity);
                        relatedContentList.add(relatedContent);
                    }

                    // The sort uses String.compareTo, which is case-sensitive: "Zebra" comes
                    // before "apple" because uppercase letters have lower code points.
                    Collections.sort(relatedContentList, new Comparator<RelatedContent>() {
                        @Override
                        public int compare(RelatedContent lhs, RelatedContent rhs) {
                            return lhs.getTitle().compareTo(rhs.getTitle());
                        }
                    });

                    BaseAdapter adapter = new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return relatedContentList.size();
                        }

                        @Override
                        public Object getItem(int i) {
                            return relatedContentList.get(i);
                        }

                        @Override
                        public long getItemId(int i) {
                            // The guide id serves as the row id.
                            return relatedContentList.get(i).getGuideId();
                        }

                        @Override
                        public View getView(final int i, View view, ViewGroup viewGroup) {
                            RelatedContent c = (RelatedContent) getItem(i);

                            view = layoutInflater.inflate(R.layout.related_content_item_for_home, null);

                            ImageView icon = (ImageView) view.findViewById(R.id.icon);
                            // The blank drawable is set first and stays as the placeholder while
                            // the cover loads; WEEK_IN_MILLIS is passed as the cache duration for
                            // the downloaded image.
                            icon.setImageResource(R.drawable.blank);
                            UrlImageViewHelper.setUrlDrawable(icon, c.getCoverImageUrl(), R.drawable.blank, DateUtils.WEEK_IN_MILLIS);

                            TextView title = (TextView) view.findViewById(R.id.title);
                            title.setText(c.getTitle());

                            // Each row carries its RelatedContent as its tag, and the click
                            // handler reads the tag back instead of capturing the index.
                            view.setTag(c);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RelatedContent relatedContent = (RelatedContent) v.getTag();
                                    // Opens the detail dialog for the tapped guide, then closes
                                    // this list.
                                    new RelatedContentDialogHelper(relatedContent, activity).show();
                                    hide();
                                }
                            });

                            return view;
                        }
                    };

                    list.setAdapter(adapter);
                    list.setVisibility(View.VISIBLE);
                } catch (JSONException ex) {
                    // A malformed reply is shown in an error dialog with the exception message,
                    // and the list stays hidden.
                    new ErrorDialogHelper(activity).show("Failed to load related content", ex.getMessage(), ex);
                } finally {
                    // Runs whether parsing succeeded or failed.
                    progressBar.setVisibility(View.GONE);
                    activity.working(false);
                }
            }
        });
        GuideService.getInstance(activity).getAllRelatedContent(getAllRelatedContentRequest);
    }

    @Override
    public void hide() {
        // hide runs before dismiss, and any exception from dismiss is swallowed; dismissal fires
        // the listener that clears working.
        dialog.hide();

        try {
            dialog.dismiss();
        } catch (Exception ex) {
            // silently do nothing
        }
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }
}
