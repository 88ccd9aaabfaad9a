/*
 * Holds the application context and the server config as statics. getContext returns null until
 * onCreate has run, and isVip is true only when a config is present and its vip equals 1.
 */
package net.velrinix.scenemap;

import android.app.Application;
import android.content.Context;

import net.velrinix.scenemap.model.ConfigResp;

public class BaseApplication extends Application {

    // 服务器下发的配置，未取到时为null
    public static ConfigResp.Config config;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isVip() {
        return config != null && config.vip == 1;
    }
}
