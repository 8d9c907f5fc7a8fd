package com.fenlerel.android

import android.app.Activity
import app.promo.PromoCallback
import app.utils.AssertHelper

/**
 * This interface defines method to obtain system permission for the application.
 * The intent is to outsource the functionality to the Main Activity class
 */
interface AppPermissions {

    /**
     * The function displays the Object or SystemDialog that aims
     * to check the availability of corresponding permission and,
     * if needed, obtain the permission from the user.
     * This function brings no UI at it self, although may
     * depending on implementation.
     *
     * @param permissions permission or permissions check
     */
    fun requestPermissions(callback: PromoCallback?, vararg permissions: String)


    /**
     * Here the static members are present.
     */
    companion object {
        /**
         * Static function to dispatch request to an activity implementing AppPermissions
         *
         * @param activity
         * @param permissions
         */
        @JvmStatic
        fun requestPermissionsFor(
            activity: Activity?,
            callback: PromoCallback?,
            vararg permissions: String
        ) {
            // A null activity turns the request into a silent no-op, and the callback is never
            // invoked.
            if (activity == null)
                return
            // An activity that does not implement AppPermissions fails this check and the request
            // is dropped. The cast below depends on this guard.
            if (!AssertHelper.check(activity is AppPermissions))
                return;
            (activity as AppPermissions).requestPermissions(callback, *permissions);
        }

        // Returns false for every activity, whatever act is.
        fun canRequestPermissions(act: Activity): Boolean {
            return false
        }
    }

}
