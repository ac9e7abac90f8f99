/*
 * Logs an error and then shows it in a dialog built from the error layout, for whatever activity
 * the helper holds. The two-argument show wraps the message in a RuntimeException and passes it to
 * the three-argument form. That form fills a title, a short message taken from the throwable and
 * the long message, and shows a stack trace only when a string resource turns it on. The Dismiss
 * button casts the activity to MainGuideActivity, so the activity must be one.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ErrorDialogHelper {

    private final Activity activity;

    public ErrorDialogHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * With this overload the short and long texts in the dialog are the same, because the
	 * generated exception carries the message.
	 */
	public void show(String title, String message) {
        show(title, message, new RuntimeException(message));
	}

    public void show(String title, String message, Throwable t) {
        // No cause given: show the dialog with a generated exception instead.
        if (t == null) {
            show(title, message);
            return;
        }

        // For logging purposes.
        Log.e(MainGuideActivity.class.getSimpleName(), message);
        if (t != null) {
            Log.e(MainGuideActivity.class.getSimpleName(), t.getMessage(), t);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_error, null);
        builder.setView(dialogView)
               .setNeutralButton("Quit",
                                 new DialogInterface.OnClickListener() {

                                     public void onClick(DialogInterface dialog, int id) {
                                         dialog.cancel();
                                         ApplicationHelper.quit();
                                     }
                                 }
                        )
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The app-wide flag picks which screen is rebuilt after dismissal: the
                        // library view when acting as a library, otherwise the guide.
                        if( KnowledgeApp.getInstance(activity).isActAsLibrary() ) {
                            ((MainGuideActivity) activity).loadLibrary();
                        }
                        else {
                            ((MainGuideActivity) activity).loadGuide();
                        }

                    }
                });
        AlertDialog dialog = builder.create();
        // Boolean.parseBoolean gives true only for the text "true" in any letter case, so any
        // other resource value hides the stack trace.
        boolean shouldShowStacktrace = Boolean.parseBoolean(activity.getString(R.string.show_stack_in_error_dialog));
        if(shouldShowStacktrace) {
            // Stretches the window to fill the screen so the trace has room; the copied attributes
            // are applied right after a first show.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = .2f;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }

        dialog.show();
        // The views are looked up only after show, because the dialog's content is not in place
        // before it is shown and these lookups would return null.
        TextView shortErrorMessage = (TextView) dialog.findViewById(R.id.short_error_message);
        TextView errorTitle = (TextView) dialog.findViewById(R.id.error_title);
        TextView longErrorMessage = (TextView) dialog.findViewById(R.id.long_error_message);
        shortErrorMessage.setText(t.getMessage());
        errorTitle.setText(title);
        longErrorMessage.setText(message);

        ViewGroup stacktraceContainer = (ViewGroup) dialog.findViewById(R.id.error_stacktrace_container);
        stacktraceContainer.setVisibility(shouldShowStacktrace ? View.VISIBLE : View.GONE);

        if(shouldShowStacktrace) {
            // printStackTrace writes the full trace, including causes, into the in-memory writer,
            // and that text then fills the trace view.
            Writer writer = new StringWriter();
            t.printStackTrace(new PrintWriter(writer));
            ((TextView) dialog.findViewById(R.id.error_stacktrace)).setText(writer.toString());
        }
    }
}
