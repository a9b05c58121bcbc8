/*
 * Builds store and social-page links from fixed strings; the two store links use the app's package
 * name.
 */
package se.talbevex.sprinttimer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class ShareLinks {
    /**
     * The market scheme opens the store app directly; playStoreUrl is the web form of the same
     * page.
     */
    public static String marketUrl(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    public static String playStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Starts from the new-version link and switches to the page-id link only below API 30, when
     * the installed app's version code is under the fixed threshold. If the package is not found,
     * the exception is ignored and the new-version link stays.
     */
    public static String facebookUrl(Context context) {
        final String addressWhenFacebookNotInstalledOrNewVersion = "fb://facewebmodal/f?href=https://www.facebook.com/examplepage/";
        final String addressWhenFacebookInstalledAndOldVersion = "fb://page/0000000000000000";
        boolean facebookIsNewVersion = true;
        // First check with packageManager if it's a new enough version by querying the version code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            final int FACEBOOK_VERSION_CONTAINING_FEATURE_WE_WANT_TO_USE = 3002850;
            PackageManager packageManager = context.getPackageManager();
            try {
                int version = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
                if (version < FACEBOOK_VERSION_CONTAINING_FEATURE_WE_WANT_TO_USE) {
                    facebookIsNewVersion = false;
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return facebookIsNewVersion ? addressWhenFacebookNotInstalledOrNewVersion : addressWhenFacebookInstalledAndOldVersion;
    }
}
