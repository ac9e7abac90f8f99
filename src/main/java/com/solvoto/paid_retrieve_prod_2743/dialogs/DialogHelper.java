/*
 * Common contract for the app's dialog wrappers (show, initialize, hide, isShowing), plus a
 * default Close listener that only dismisses the dialog.
 */
package com.solvoto.paid_retrieve_prod_2743.dialogs;

import android.content.DialogInterface;

public interface DialogHelper {

    public static DialogInterface.OnClickListener DEFAULT_ONCLICK_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    public void show();
    public void initialize();
    public void hide();
    public boolean isShowing();

}
