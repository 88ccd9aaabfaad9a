// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
    private static AGConnectInstance instance;

    private AGConnectInstance() {
    }

    public static AGConnectInstance getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AGConnectInstance();
        }
    }
}
