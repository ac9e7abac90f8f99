package com.solvoto.paid_retrieve_prod_2743.views;

import android.support.v4.app.FragmentActivity;

import com.solvoto.paid_retrieve_prod_2743.helper.ErrorDialogHelper;

/**
 * A FragmentActivity that shows failures to the user in the project's error dialog.
 */
public class ExceptionHandlingFragmentActivity extends FragmentActivity {

    public void onException(String message, Throwable t) {
        new ErrorDialogHelper(this).show("Error", message, t);
    }

    public void onException(Exception e) {
        onException(e.getMessage(), e);
    }
}
