/*
 * Static helpers. The version, channel and free-count helpers read BaseApplication's context and
 * need its onCreate to have run. Transaction ids share one atomic counter across threads, and the
 * free-use count lives in the 'data' preferences.
 */
package net.velrinix.scenemap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicLong;

import net.velrinix.scenemap.BaseApplication;

public class CommonUtils {

    private static final AtomicLong lastTransaction = new AtomicLong();

    public static String getVersion() {
        Context context = BaseApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getChannelName() {
        return ChannelUtil.getChannel(BaseApplication.getContext());
    }

    /**
     * null or unparsable text gives defaultValue: '2.5' gives 2.5, and 'abc' gives the default.
     */
    public static double convertToDouble(String number, double defaultValue) {
        if (number == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * PNG is lossless, so the quality argument has no effect. With needRecycle set, the bitmap
     * cannot be used after this call.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    // 微信请求的唯一标识：类型加当前时间
    public static String buildTransaction(String type) {
        long now = System.currentTimeMillis();
        // Each id is at least one more than the previous one, so two calls in the same millisecond
        // stay distinct. With last 1000 and now 1000 the result is 1001; a later now of 1005 gives
        // 1005.
        long time = lastTransaction.updateAndGet(last -> Math.max(last + 1, now));
        return type + time;
    }

    /**
     * 免费试用次数：返回此前已用的次数，并记下这一次。VIP会员不占用次数。
     */
    public static int getFreeCount() {
        SharedPreferences sp = BaseApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        int used = sp.getInt("free_count", 0);
        if (!BaseApplication.isVip()) {
            // The counter grows only for non-VIP users; the first non-VIP call returns 0 and
            // stores 1.
            sp.edit().putInt("free_count", used + 1).apply();
        }
        return used;
    }
}
