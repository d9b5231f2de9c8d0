package com.welnera.radioworld.utils;

import android.content.Context;

import com.welnera.radioworld.R;

/**
 * Base URL of the backend. The first attempt of every call goes to the primary domain, the
 * retries to the backup one; both are settings (R.string.api_domain, R.string.api_domain_backup).
 * The domain in use is recorded so that failure events can name it.
 */
public class DomainHelper {

    public static String getDomain(Context context, boolean useBackup) {
        String domain = useBackup ? "backup" : "primary";
        // setDefaultDomain writes to disk at once; only a switch needs the write.
        if (!domain.equals(PreferenceHelper.getDefaultDomain(context)))
            PreferenceHelper.setDefaultDomain(context, domain);
        return context.getString(useBackup ? R.string.api_domain_backup : R.string.api_domain);
    }
}
