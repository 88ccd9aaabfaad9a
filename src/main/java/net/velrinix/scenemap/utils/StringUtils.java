/*
 * Phone and password checks and phone formatting. Both regex checks use String.matches, so the
 * whole string must fit, and null gives false instead of an exception.
 */
package net.velrinix.scenemap.utils;

public class StringUtils {

    // 大陆手机号：11位，1开头，第二位3至9
    public static boolean isMobileNumber(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    // 密码：8至20位，至少含一个字母和一个数字
    public static boolean validePassword(String password) {
        return password != null && password.matches("(?=.*[A-Za-z])(?=.*\\d).{8,20}");
    }

    // "+86-13800138000" -> "13800138000"
    public static String localPhone(String phone) {
        if (phone != null && phone.startsWith("+") && phone.contains("-")) {
            // Keeps everything after the first dash. A phone without a plus or a dash, or null, is
            // returned unchanged.
            return phone.substring(phone.indexOf('-') + 1);
        }
        return phone;
    }

    // 有昵称用昵称，否则用隐藏中间四位的手机号："138****8000"
    public static String userNickName(String displayName, String phone) {
        if (displayName != null && displayName.trim().length() > 0) {
            return displayName;
        }
        String local = localPhone(phone);
        // Shorter numbers are returned unmasked; longer ones keep every character from index 7 on.
        if (local == null || local.length() < 11) {
            return local;
        }
        return local.substring(0, 3) + "****" + local.substring(7);
    }
}
