// Stand-in for Huawei AGConnect Auth, a sign-in service that no registry serves: accounts live in
// memory. Only the members that the app calls are here.
package com.huawei.agconnect.auth;

import android.util.Log;

import com.huawei.hmf.tasks.Task;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Phone accounts in memory. Its SMS is the log: requestVerifyCode writes the code there. */
public class AGConnectAuth {
    private static final AGConnectAuth INSTANCE = new AGConnectAuth();

    /**
     * Accounts are keyed by the local number alone, so the country code plays no part in finding
     * one, unlike AGConnect Auth, which tells phone numbers apart by country code.
     */
    private final Map<String, AGConnectUser> accounts = new HashMap<>(); // by local phone number
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private AGConnectUser currentUser;

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    public synchronized AGConnectUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The returned task is already complete and its listeners run inside this call, unlike
     * AGConnect Auth, whose sign-in completes later, after a server round trip.
     */
    public synchronized Task<SignInResult> signIn(AGConnectAuthCredential credential) {
        try {
            currentUser = check(credential);
            return Task.success(new SignInResult(currentUser));
        } catch (AGCAuthException e) {
            return Task.failure(e);
        }
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<Void> deleteUser() {
        if (currentUser == null) {
            return Task.failure(new AGCAuthException("not signed in", 2));
        }
        accounts.values().remove(currentUser);
        currentUser = null;
        return Task.success(null);
    }

    public synchronized Task<VerifyCodeResult> requestVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings) {
        if (!validPhone(phoneNumber)) {
            return Task.failure(new AGCAuthException("invalid phone", AGCAuthException.INVALID_PHONE));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(phoneNumber, code);
        Log.i("AGConnectAuth", "SMS to +" + countryCode + "-" + phoneNumber + ": " + code);
        return Task.success(new VerifyCodeResult());
    }

    /** Creates the account and signs it in. */
    public synchronized Task<SignInResult> createUser(PhoneUser user) {
        try {
            if (!validPhone(user.phoneNumber)) {
                throw new AGCAuthException("invalid phone", AGCAuthException.INVALID_PHONE);
            }
            if (accounts.containsKey(user.phoneNumber)) {
                throw new AGCAuthException("phone already registered", AGCAuthException.USER_HAVE_BEEN_REGISTERED);
            }
            useVerifyCode(user.phoneNumber, user.verifyCode);
            String uid = UUID.randomUUID().toString().replace("-", "");
            currentUser = new AGConnectUser(uid, "+" + user.countryCode + "-" + user.phoneNumber, user.password);
            accounts.put(user.phoneNumber, currentUser);
            return Task.success(new SignInResult(currentUser));
        } catch (AGCAuthException e) {
            return Task.failure(e);
        }
    }

    public synchronized Task<Void> resetPassword(String countryCode, String phoneNumber, String newPassword, String verifyCode) {
        try {
            AGConnectUser user = accounts.get(phoneNumber);
            if (user == null) {
                throw new AGCAuthException("no such user", AGCAuthException.PASSWORD_VERIFY_CODE_ERROR);
            }
            useVerifyCode(phoneNumber, verifyCode);
            user.password = newPassword;
            return Task.success(null);
        } catch (AGCAuthException e) {
            return Task.failure(e);
        }
    }

    synchronized AGConnectUser check(AGConnectAuthCredential credential) throws AGCAuthException {
        if (!validPhone(credential.phoneNumber)) {
            throw new AGCAuthException("invalid phone", AGCAuthException.INVALID_PHONE);
        }
        AGConnectUser user = accounts.get(credential.phoneNumber);
        if (user == null || !user.password.equals(credential.password)) {
            throw new AGCAuthException("wrong phone or password", AGCAuthException.PASSWORD_VERIFY_CODE_ERROR);
        }
        return user;
    }

    private void useVerifyCode(String phoneNumber, String verifyCode) throws AGCAuthException {
        String expected = verifyCodes.get(phoneNumber);
        if (expected == null || !expected.equals(verifyCode)) {
            throw new AGCAuthException("wrong verify code", AGCAuthException.VERIFY_CODE_ERROR);
        }
        verifyCodes.remove(phoneNumber);
    }

    private static boolean validPhone(String phoneNumber) {
        return phoneNumber != null && phoneNumber.matches("\\d{11}");
    }
}
