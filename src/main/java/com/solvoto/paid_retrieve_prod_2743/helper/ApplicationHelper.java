/*
 * Ends the app at once by killing its own process, skipping lifecycle callbacks.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

public class ApplicationHelper {

    public static void quit(){
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
