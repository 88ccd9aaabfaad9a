/*
 * Lets a signed-in phone user change their password. A watcher on the new-password field keeps the
 * validePassword flag and the button look in step. The click handler checks that flag, looks up
 * the current AGConnect user, and re-authenticates with the typed current password. Only after
 * that does it set the new password. Results are reported by toast, and a missing user or a
 * successful change closes the screen.
 */
package net.velrinix.scenemap;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneAuthProvider;

import net.velrinix.scenemap.utils.StringUtils;

/**
 * 修改密码：当前密码经重新认证通过后，才设置新密码
 */
public class ChangePwdActivity extends AppCompatActivity {

    public static final String TAG = "XDY";

    private EditText etOldPassword;
    private EditText etPassword;
    private Button btnChange;
    /**
     * Set only by the watcher on the new-password field; it starts false, so an untouched form is
     * refused.
     */
    private boolean validePassword = false;
    private AGConnectUser userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("修改密码");
        btnChange = findViewById(R.id.btn_change);
        etOldPassword = findViewById(R.id.et_old_password);
        etPassword = findViewById(R.id.et_password);
        // The current-password field has no watcher and is never checked locally; a wrong one is
        // caught only by reauthentication.
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as registration, applied to the trimmed text: 'abcd1234' switches the
                // button to shape_button, while 'abcd123' switches it to grey_button.
                if (StringUtils.validePassword(s.toString().trim())) {
                    validePassword = true;
                    btnChange.setBackgroundResource(R.drawable.shape_button);
                } else {
                    validePassword = false;
                    btnChange.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onChangeClick(View view) {
        if (!validePassword) {
            Toast.makeText(this, "请输入正确的密码.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if (userInfo == null) {
            Toast.makeText(this, "请先登录.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The account phone comes back in international form; localPhone turns '+86-13800138000'
        // into '13800138000' so it can be paired with country code 86 in the credential.
        String localPhone = StringUtils.localPhone(userInfo.getPhone());
        String newPassword = etPassword.getText().toString().trim();
        AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithPassword("86", localPhone, etOldPassword.getText().toString().trim());
        // updatePassword is chained inside the success listener, so the password changes only
        // after the current one has been verified. Any reauthentication failure is shown as a
        // wrong password.
        userInfo.reauthenticate(credential)
                .addOnSuccessListener(result -> userInfo.updatePassword(newPassword, null, AGConnectAuthCredential.Phone_Provider)
                        .addOnSuccessListener(v -> {
                            Toast.makeText(this, "密码修改成功.", Toast.LENGTH_SHORT).show();
                            finish();
                        })
                        .addOnFailureListener(e -> Toast.makeText(this, "密码修改失败:" + e, Toast.LENGTH_SHORT).show()))
                .addOnFailureListener(e -> {
                    Log.e(TAG, "reauthenticate failure", e);
                    Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
                });
    }
}
