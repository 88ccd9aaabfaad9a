// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

public class VerifyCodeSettings {
    public static final int ACTION_REGISTER_LOGIN = 1001;
    public static final int ACTION_RESET_PASSWORD = 1002;

    final int action;

    private VerifyCodeSettings(int action) {
        this.action = action;
    }

    public static class Builder {
        private int action = ACTION_REGISTER_LOGIN;

        public Builder action(int action) {
            this.action = action;
            return this;
        }

        public VerifyCodeSettings build() {
            return new VerifyCodeSettings(action);
        }
    }
}
