/*
 * Base activity that shows a wait dialog at creation, sends titles to the action bar and replaces
 * the process-wide default uncaught exception handler. On a crash the handler posts a toast and,
 * if enabled, opens an email send intent holding the stack traces of the whole cause chain. It
 * then finishes the activity and passes the error to the handler that was the default before.
 * Subclasses toggle the wait dialog through working, and onDestroy dismisses it.
 */
package com.solvoto.paid_retrieve_prod_2743;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class AbstractMainActivity extends ExceptionHandlingFragmentActivity {

    /**
     * Read from the guide_use_email_error_handler string resource in each onCreate.
     */
    protected boolean useEmailErrorHandler;
    private Dialog progress;
    // The handler that was the default before any of these activities', chained after its own.
    private static final Thread.UncaughtExceptionHandler previousErrorHandler = Thread.getDefaultUncaughtExceptionHandler();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parseBoolean gives true only for the text true, in any letter case; any other text gives
        // false.
        useEmailErrorHandler = Boolean.parseBoolean(getString(R.string.guide_use_email_error_handler));
		// Each onCreate installs a new handler bound to this activity and replaces the one
		// installed earlier, so the most recently created activity handles crashes.
		setupErrorHandler();
        
        // progress belongs to the instance, so it is null here for every new activity and the
        // dialog is always built.
        if(progress == null) {
			//		Create and show a progress dialog
			progress = new ProgressDialog(this);
			progress.setCancelable(true);
			progress.show();
			// Called after show, so the custom wait layout replaces the layout the ProgressDialog
			// built when it was shown.
			progress.setContentView(R.layout.knowledge_app_wait);
			// The back button cancels the dialog; a touch outside it does not.
			progress.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams wmlp = progress.getWindow().getAttributes();
			wmlp.gravity = Gravity.TOP| Gravity.CENTER_HORIZONTAL;
			// A fraction of the screen height: 0.2 places the dialog about a fifth of the way down
			// from the top.
			wmlp.verticalMargin = 0.2f;
			progress.getWindow().setAttributes(wmlp);
		}
        // Any failure here, such as a missing action bar, is ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActionBar().setIcon(R.drawable.blank);
            }
        } catch (Exception e) {}
    }
    private CharSequence title;
    @Override
    public void setTitle(CharSequence title){
    	// super.setTitle is not called, so the title reaches only the action bar, and below API 11
    	// it is only stored.
    	this.title = title;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setTitle(this.title);
        }
    }

    protected void setupErrorHandler() {
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The toast must be shown on the UI thread, while the crash can come from any
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AbstractMainActivity.this, "Application has crashed.", Toast.LENGTH_LONG).show();
                    }
                });

                if(useEmailErrorHandler)
                {
                    try
                    {                        
                        // Example: an exception with one cause gives two entries, each its message
                        // followed by its full trace; the first trace already includes the cause
                        // under Caused by.
                        StringBuffer bugReport = new StringBuffer();
                        for(Throwable e = ex; e != null; e = e.getCause())
                        {
                            StringWriter result = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(result);
                            e.printStackTrace(printWriter);   
                            printWriter.flush();
                            printWriter.close();
                            String stacktrace = result.getBuffer().toString();
                            bugReport.append("\r\n" + e.getMessage() + " : " + stacktrace);
                        }
                        
                           // Any failure while building or launching this intent is ignored, so
                           // the handler still finishes the activity and chains to the previous
                           // handler.
                           Intent sendIntent = new Intent(Intent.ACTION_SEND);
                           sendIntent.setType("plain/text");
                           sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
                           sendIntent.putExtra(Intent.EXTRA_SUBJECT, "android slider error: ");
                           sendIntent.putExtra(Intent.EXTRA_TEXT, bugReport.toString());                        
                           startActivity(sendIntent);
                    }
                    catch(Exception e)
                    {
                    }                    
                }
                finish();
                // The previous handler ends the process, whose main looper may have died.
                if (previousErrorHandler != null) {
                    previousErrorHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
	@Override
	protected void onDestroy() {
		// onCreate always sets progress, so it is present here.
		progress.dismiss();
		super.onDestroy();
	}

	/**
	 * true shows the progress dialog and false hides it. Hiding keeps the dialog for reuse until
	 * onDestroy dismisses it, and errors are only printed.
	 */
	public void working(boolean enter){
		if(enter){
			try {
				progress.show();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if(!enter) {
			try {
				progress.hide();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
