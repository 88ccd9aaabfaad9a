// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

public class AGCAuthException extends Exception {
    public static final int INVALID_PHONE = 203817224;
    public static final int PASSWORD_VERIFY_CODE_ERROR = 203818032; // wrong phone or password
    public static final int VERIFY_CODE_ERROR = 203818129;
    public static final int USER_HAVE_BEEN_REGISTERED = 203818130;

    private final int code;

    public AGCAuthException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
