// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

public class PhoneUser {
    final String countryCode;
    final String phoneNumber;
    final String verifyCode;
    final String password;

    private PhoneUser(Builder b) {
        countryCode = b.countryCode;
        phoneNumber = b.phoneNumber;
        verifyCode = b.verifyCode;
        password = b.password;
    }

    public static class Builder {
        private String countryCode;
        private String phoneNumber;
        private String verifyCode;
        private String password;

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setVerifyCode(String verifyCode) {
            this.verifyCode = verifyCode;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public PhoneUser build() {
            return new PhoneUser(this);
        }
    }
}
