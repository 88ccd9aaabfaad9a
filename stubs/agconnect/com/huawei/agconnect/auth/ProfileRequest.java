// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

public class ProfileRequest {
    final String displayName;

    private ProfileRequest(String displayName) {
        this.displayName = displayName;
    }

    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public ProfileRequest build() {
            return new ProfileRequest(displayName);
        }
    }
}
