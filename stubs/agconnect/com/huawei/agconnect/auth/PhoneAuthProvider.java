// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

public class PhoneAuthProvider {
    public static AGConnectAuthCredential credentialWithPassword(String countryCode, String phoneNumber, String password) {
        return new AGConnectAuthCredential(countryCode, phoneNumber, password);
    }
}
