/*
 * Reads this package's UMENG_CHANNEL manifest meta-data. A missing meta-data block, a missing key
 * or an unknown package each give an empty string, and an unknown package is also logged.
 */
package net.velrinix.scenemap.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ChannelUtil {

    // 渠道名取自清单的 UMENG_CHANNEL
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString("UMENG_CHANNEL", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("XDY", "getChannel", e);
        }
        return "";
    }
}
