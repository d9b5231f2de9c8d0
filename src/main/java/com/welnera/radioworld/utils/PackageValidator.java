/*
 * Checks media browser callers. isCallerAllowed accepts this app's uid and the system uid at once.
 * Any other caller must name one of the three companion packages, and that package must be among
 * those the PackageManager lists for the calling uid. A lookup failure is logged and treated as a
 * refusal.
 */
package com.welnera.radioworld.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.crashlytics.android.Crashlytics;

/**
 * Decides which media browser clients may browse the music service: this app, the system, and
 * the car, MirrorLink and wear companion packages when the package really belongs to the caller's
 * uid.
 */
public class PackageValidator {

    private static final String PACKAGE_CAR = "com.google.android.projection.gearhead";
    private static final String PACKAGE_MIRROR_LINK = "com.mirrorlink.android.service";
    private static final String PACKAGE_WEAR_COMPANION = "com.google.android.wearable.app";

    private final PackageManager mPackageManager;

    public PackageValidator(Context context) {
        mPackageManager = context.getPackageManager();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // For example, a call from uid 1000 passes here without any package check.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        if (!isValidCarPackage(callingPackage) && !isValidMirrorLinkPackage(callingPackage)
                && !isValidWearCompanionPackage(callingPackage)) {
            Logger.show("PackageValidator: not allowed " + callingPackage);
            return false;
        }
        try {
            // getPackagesForUid may return null for an unknown uid; the caller is then refused.
            String[] packages = mPackageManager.getPackagesForUid(callingUid);
            if (packages != null) {
                for (String packageName : packages) {
                    if (packageName.equals(callingPackage)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        Logger.show("PackageValidator: uid does not own " + callingPackage);
        return false;
    }

    public static boolean isValidCarPackage(String packageName) {
        return PACKAGE_CAR.equals(packageName);
    }

    public static boolean isValidMirrorLinkPackage(String packageName) {
        return PACKAGE_MIRROR_LINK.equals(packageName);
    }

    public static boolean isValidWearCompanionPackage(String packageName) {
        return PACKAGE_WEAR_COMPANION.equals(packageName);
    }
}
