/*
 * Reports whether a package is installed by asking the package manager for it; any exception
 * counts as not installed.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class IsAppInstalledHelper {

	public static boolean isPackageInstalled(String packagename, Context context) {
        boolean ret = true;
        try {
            context.getPackageManager().getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
	
}
