/*
 * Exercises the account screens end to end against the server from AppTestBase, using the same
 * fields, buttons and dialogs a user touches. It checks toasts, the AGConnect current user,
 * BaseApplication.config and names stored on the server. logIn and submitWithCode are shared
 * steps. logIn always starts signed out and returns the resulting toast, so a null current user
 * afterwards shows that a failed login left no session.
 */
package net.velrinix.scenemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneAuthProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.ConfigResp;

/** Log in, register, forgotten and changed password, user settings, account deletion. */
public class AccountTest extends AppTestBase {
    /** Logs in through LoginActivity with the agreement ticked; answers the toast it shows. */
    private static String logIn(String phone, String password) {
        // Signing out first makes every call start from the same state, whichever test ran before.
        AGConnectAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_phoneNumber, phone);
        type(login, R.id.et_password, password);
        ((RadioGroup) login.findViewById(R.id.radioGroup)).check(R.id.agreeRadio);
        click(login, R.id.btn_login);
        return toast();
    }

    /** Fills a phone-and-code form with the code that the SMS sent, and submits it. */
    private static void submitWithCode(RegisterActivity form, String phone, String password, int submit) {
        type(form, R.id.et_phoneNumber, phone);
        // The code is requested before smsCode reads it for this phone.
        click(form, R.id.btn_get_code);
        type(form, R.id.et_code, smsCode(phone));
        type(form, R.id.et_password, password);
        click(form, submit);
    }

    @Test
    public void loginChecksItsRulesAndTheAgreementThenSignsInRefreshesConfigAndCloses() throws Exception {
        String phone = newPhone();
        signUp(phone, "abcd1234");
        AGConnectAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        assertEquals("登录", text(login.getWindow().getDecorView(), R.id.navigation_title));
        type(login, R.id.et_phoneNumber, phone);
        // 'abcd123' has only seven characters, so the button stays grey; one more digit makes it
        // valid.
        type(login, R.id.et_password, "abcd123");
        assertEquals(R.drawable.grey_button, backgroundId(login.findViewById(R.id.btn_login)));
        type(login, R.id.et_password, "abcd1234");
        assertEquals(R.drawable.shape_button, backgroundId(login.findViewById(R.id.btn_login)));
        login.onBtnVipProtolClick(null);
        assertEquals(AppConfig.VIP_PROTOCOL_PAGE_URL, nextIntent(WebViewActivity.class).getStringExtra("url"));

        // The agreement radio is not ticked here, so login first asks for consent; pressing the
        // positive button continues the login.
        click(login, R.id.btn_login);
        AlertDialog agree = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了更好地保护您的合法权益，请您阅读并同意页面下方的用户协议、隐私政策和VIP会员协议。", shadowOf(agree).getMessage());
        press(agree, DialogInterface.BUTTON_POSITIVE);
        assertEquals("登录成功.", toast());
        assertNotNull(AGConnectAuth.getInstance().getCurrentUser());
        await(login::isFinishing);
        // A non-null config shows that a successful login also fetched the server config.
        assertNotNull(BaseApplication.config);

        // A wrong password and a malformed phone give the same toast, and no user is signed in
        // afterwards.
        assertEquals("请输入正确的手机号和密码.", logIn(phone, "abcd9999"));
        assertEquals("请输入正确的手机号和密码.", logIn("12345", "abcd1234"));
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
    }

    @Test
    public void registerNeedsTheRightCodeAndANewPhoneThenTellsTheServer() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.onRegisterClick(login.findViewById(R.id.btn_login));
        RegisterActivity register = next(RegisterActivity.class);
        String phone = newPhone();
        type(register, R.id.et_phoneNumber, phone);
        click(register, R.id.btn_get_code);
        assertEquals("验证码已发送.", toast());
        String code = smsCode(phone);
        type(register, R.id.et_password, "abcd1234");
        // Picks a code sure to differ from the real one: '111111' if the real code is '000000',
        // otherwise '000000'.
        type(register, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.btn_register);
        assertEquals("验证码错误.", toast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());

        type(register, R.id.et_code, code);
        click(register, R.id.btn_register);
        assertEquals("注册成功.", toast());
        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
        await(register::isFinishing);
        // The account has no display name, so the server gets the phone with its fourth to seventh
        // digits masked, as userNickName builds it.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), server.userName(user.getUid()));

        // A second registration of the same phone fails, and the first password still logs in.
        submitWithCode(start(RegisterActivity.class), phone, "abcd1234", R.id.btn_register);
        assertEquals("该手机号已注册.", toast());
        assertEquals("登录成功.", logIn(phone, "abcd1234"));
    }

    @Test
    public void forgottenPasswordIsResetByCode() {
        String phone = newPhone();
        signUp(phone, "abcd1234");
        AGConnectAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);
        login.onForgetPwdClick(login.findViewById(R.id.btn_login));
        ForgetPwdActivity forget = next(ForgetPwdActivity.class);
        submitWithCode(forget, phone, "efgh5678", R.id.btn_reset);
        assertEquals("密码重置成功.", toast());
        // The reset screen closes as soon as the reset succeeds, and only the new password works
        // afterwards.
        assertTrue(forget.isFinishing());
        assertEquals("请输入正确的手机号和密码.", logIn(phone, "abcd1234"));
        assertEquals("登录成功.", logIn(phone, "efgh5678"));
    }

    @Test
    public void passwordChangesOnlyWithTheCurrentOne() {
        String phone = newPhone();
        signUp(phone, "abcd1234");
        UserActivity user = start(UserActivity.class);
        user.onModifyPasswordClick(user.findViewById(R.id.et_nickName));
        ChangePwdActivity change = next(ChangePwdActivity.class);
        // The wrong current password is refused by reauthentication, and the screen stays open for
        // a retry with the right one.
        type(change, R.id.et_old_password, "wrong1234");
        type(change, R.id.et_password, "efgh5678");
        click(change, R.id.btn_change);
        assertEquals("密码错误", toast());
        type(change, R.id.et_old_password, "abcd1234");
        click(change, R.id.btn_change);
        assertEquals("密码修改成功.", toast());
        assertTrue(change.isFinishing());
        assertEquals("请输入正确的手机号和密码.", logIn(phone, "abcd1234"));
        assertEquals("登录成功.", logIn(phone, "efgh5678"));
    }

    @Test
    public void userSettingsSaveTheNicknameToProfileAndServerAndLogOut() throws Exception {
        String phone = newPhone();
        AGConnectUser account = signUp(phone, "abcd1234");
        // Creates the server record synchronously under the name 'old', so the later check shows
        // the name was changed.
        ApiService.getInstance().addUser(account.getUid(), "old", phone).execute();
        UserActivity user = start(UserActivity.class);
        assertEquals(phone, text(user.getWindow().getDecorView(), R.id.tv_phoneNumber));
        // One character is under the two-to-six limit; '小明同学' has four and is saved to both the
        // profile and the server.
        type(user, R.id.et_nickName, "小");
        click(user, R.id.btn_modify_nickname);
        assertEquals("昵称长度2至6个字符", toast());
        type(user, R.id.et_nickName, "小明同学");
        click(user, R.id.btn_modify_nickname);
        assertEquals("修改成功.", toast());
        assertEquals("小明同学", account.getDisplayName());
        await(user::isFinishing);
        assertEquals("小明同学", server.userName(account.getUid()));

        // config is set beforehand so that its clearing on logout can be observed.
        BaseApplication.config = new ConfigResp.Config();
        UserActivity again = start(UserActivity.class);
        again.onLogoutClick(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出登录？", shadowOf(ask).getMessage());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        assertNull(BaseApplication.config);
        assertTrue(again.isFinishing());
    }

    @Test
    public void deletingTheAccountNeedsItsPasswordAndAConfirmation() {
        String phone = newPhone();
        signUp(phone, "abcd1234");
        UserActivity user = start(UserActivity.class);
        user.onLogOffClick(user.findViewById(R.id.et_nickName));
        LogoffActivity logoff = next(LogoffActivity.class);
        assertEquals(phone, text(logoff.getWindow().getDecorView(), R.id.tv_phoneNumber));
        // 'abc' fails the local password rule; 'wrong1234' passes it and is refused by the account
        // check.
        type(logoff, R.id.et_password, "abc");
        click(logoff, R.id.btn_logoff);
        assertEquals("请输入正确的密码.", toast());
        type(logoff, R.id.et_password, "wrong1234");
        click(logoff, R.id.btn_logoff);
        assertEquals("密码错误", toast());

        BaseApplication.config = new ConfigResp.Config();
        type(logoff, R.id.et_password, "abcd1234");
        click(logoff, R.id.btn_logoff);
        // Signing out between the click and the confirmation makes the deletion fail, which must
        // keep config and start no screen.
        AGConnectAuth.getInstance().signOut();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("注销失败", toast());
        assertNotNull(BaseApplication.config);
        assertNull(nextIntent());

        // Signed in again, the same password now leads to a confirmation dialog and a successful
        // deletion.
        AGConnectAuth.getInstance().signIn(PhoneAuthProvider.credentialWithPassword("86", phone, "abcd1234"));
        click(logoff, R.id.btn_logoff);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除账户？", shadowOf(confirm).getTitle());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("注销成功", toast());
        assertNull(BaseApplication.config);
        // The main looper is advanced by one second before the MasterActivity intent is checked,
        // and that intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent master = nextIntent(MasterActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, master.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The deleted account can no longer log in with its old password.
        assertEquals("请输入正确的手机号和密码.", logIn(phone, "abcd1234"));
    }
}
