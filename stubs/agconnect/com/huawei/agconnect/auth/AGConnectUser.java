// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

import com.huawei.hmf.tasks.Task;

public class AGConnectUser {
    private final String uid;
    private final String phone; // "+86-13800138000"
    String password;
    private String displayName;

    AGConnectUser(String uid, String phone, String password) {
        this.uid = uid;
        this.phone = phone;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> updateProfile(ProfileRequest request) {
        displayName = request.displayName;
        return Task.success(null);
    }

    public Task<SignInResult> reauthenticate(AGConnectAuthCredential credential) {
        try {
            AGConnectUser user = AGConnectAuth.getInstance().check(credential);
            if (user != this) {
                throw new AGCAuthException("credential of another user", AGCAuthException.PASSWORD_VERIFY_CODE_ERROR);
            }
            return Task.success(new SignInResult(this));
        } catch (AGCAuthException e) {
            return Task.failure(e);
        }
    }

    /**
     * This stub ignores verifyCode and provider and checks only that this user is signed in,
     * unlike AGConnect Auth, which checks the verification code for a phone account.
     */
    public Task<Void> updatePassword(String newPassword, String verifyCode, int provider) {
        if (AGConnectAuth.getInstance().getCurrentUser() != this) {
            return Task.failure(new AGCAuthException("not signed in", 2));
        }
        password = newPassword;
        return Task.success(null);
    }
}
