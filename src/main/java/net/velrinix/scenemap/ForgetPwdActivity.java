/*
 * Reuses the registration form for password reset. initForm swaps in its own layout, title and
 * submit button, and the verify code is requested with the reset action. The reset call then sends
 * the phone, the new password and the code with country code 86, reusing the inherited checks and
 * error texts.
 */
package net.velrinix.scenemap;

import android.view.View;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.VerifyCodeSettings;

/**
 * 找回密码：手机号、验证码和新密码，表单与注册页相同
 */
public class ForgetPwdActivity extends RegisterActivity {

    @Override
    void initForm() {
        initForm(R.layout.activity_forget_pwd, "找回密码", R.id.btn_reset);
    }

    @Override
    public void onGetCodeClick(View v) {
        requestVerifyCode(VerifyCodeSettings.ACTION_RESET_PASSWORD);
    }

    public void onResetClick(View v) {
        if (!checkForm()) {
            return;
        }
        AGConnectAuth.getInstance().resetPassword("86", getPhoneNumber(), getPassword(), getCode())
                .addOnSuccessListener(result -> {
                    showToast("密码重置成功.");
                    finish();
                })
                .addOnFailureListener(e -> showToast(errorMessage(e, "重置密码失败:")));
    }
}
