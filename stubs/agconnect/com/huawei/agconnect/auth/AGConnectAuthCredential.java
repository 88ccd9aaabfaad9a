// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

public class AGConnectAuthCredential {
    public static final int Phone_Provider = 11;

    final String countryCode;
    final String phoneNumber;
    final String password;

    AGConnectAuthCredential(String countryCode, String phoneNumber, String password) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.password = password;
    }
}
