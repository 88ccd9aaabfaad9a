/*
 * Drives phone registration and shares its form with ForgetPwdActivity. onCreate calls the
 * overridable initForm, which binds the fields and a watcher that keeps two validity flags and the
 * submit button's look current. The code button requests an SMS code. The submit handler checks
 * the flags, creates the AGConnect user, then reports the new user to the server and closes the
 * screen whatever the server answers. errorMessage turns auth failures into the toasts shown on
 * both screens.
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

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.VerifyCodeSettings;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.BaseResp;
import net.velrinix.scenemap.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    public static final String TAG = "XDY";

    private EditText etPhoneNumber;
    private EditText etCode;
    private EditText etPassword;
    private Button btnSubmit;
    /**
     * Both flags are recomputed together on each change to the phone or password field and start
     * false, so checkForm refuses a form that was never typed into.
     */
    private boolean validePhoneNumber = false; // 手机号码是否验证通过
    private boolean validePassword = false; // 密码是否验证通过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initForm();
    }

    /**
     * Hook for subclasses: ForgetPwdActivity overrides it with its own layout, title and submit
     * id. Any layout used must contain et_code, et_phoneNumber, et_password and navigation_title.
     */
    void initForm() {
        initForm(R.layout.activity_register, "注册", R.id.btn_register);
    }

    /**
     * 注册和找回密码共用：标题，手机号、验证码、密码输入框，以及随输入变色的提交按钮
     */
    void initForm(int layoutId, String title, int submitButtonId) {
        setContentView(layoutId);
        TextView navigationTitle = findViewById(R.id.navigation_title);
        navigationTitle.setText(title);

        btnSubmit = findViewById(submitButtonId);
        etCode = findViewById(R.id.et_code);
        etPhoneNumber = findViewById(R.id.et_phoneNumber);
        etPassword = findViewById(R.id.et_password);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validePhoneNumber = StringUtils.isMobileNumber(getPhoneNumber());
                validePassword = StringUtils.validePassword(getPassword());
                if (validePhoneNumber && validePassword) {
                    btnSubmit.setBackgroundResource(R.drawable.shape_button);
                } else {
                    btnSubmit.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        // The code field has no watcher, so a wrong code is caught only by the auth call.
        etPhoneNumber.addTextChangedListener(watcher);
        etPassword.addTextChangedListener(watcher);
    }

    String getPhoneNumber() {
        return etPhoneNumber.getText().toString().trim();
    }

    String getCode() {
        return etCode.getText().toString().trim();
    }

    String getPassword() {
        return etPassword.getText().toString().trim();
    }

    // 手机号和密码是否符合规则，不符合时提示
    boolean checkForm() {
        if (!validePhoneNumber) {
            showToast("手机号码格式错误.");
            return false;
        }
        if (!validePassword) {
            showToast("密码需为8至20位，包含字母和数字.");
            return false;
        }
        return true;
    }

    public void onBackClick(View v) {
        finish();
    }

    public void onGetCodeClick(View v) {
        requestVerifyCode(VerifyCodeSettings.ACTION_REGISTER_LOGIN);
    }

    void requestVerifyCode(int action) {
        // Checks the phone directly instead of the flag, so a code can be requested before the
        // password is valid: '12345' is refused and '13800138000' passes.
        if (!StringUtils.isMobileNumber(getPhoneNumber())) {
            showToast("手机号码格式错误.");
            return;
        }
        VerifyCodeSettings settings = new VerifyCodeSettings.Builder().action(action).build();
        AGConnectAuth.getInstance().requestVerifyCode("86", getPhoneNumber(), settings)
                .addOnSuccessListener(result -> showToast("验证码已发送."))
                .addOnFailureListener(e -> showToast(errorMessage(e, "获取验证码失败:")));
    }

    public void onRegisterClick(View v) {
        if (!checkForm()) {
            return;
        }
        // The typed password and SMS code go to AGConnect together with country code 86. A wrong
        // code fails with VERIFY_CODE_ERROR and shows the code-error toast.
        PhoneUser phoneUser = new PhoneUser.Builder()
                .setCountryCode("86")
                .setPhoneNumber(getPhoneNumber())
                .setVerifyCode(getCode())
                .setPassword(getPassword())
                .build();
        AGConnectAuth.getInstance().createUser(phoneUser)
                .addOnSuccessListener(signInResult -> {
                    showToast("注册成功.");
                    addUser(signInResult.getUser());
                })
                .addOnFailureListener(e -> showToast(errorMessage(e, "注册失败:")));
    }

    // 告诉服务器新用户，然后关闭，登录页随后在 onResume 中关闭
    public void addUser(AGConnectUser user) {
        String phone = user.getPhone();
        // When the account has no display name, the server name is the masked phone:
        // '+86-13800138000' becomes '138****8000'.
        String name = StringUtils.userNickName(user.getDisplayName(), phone);
        ApiService.getInstance().addUser(user.getUid(), name, StringUtils.localPhone(phone)).enqueue(new Callback<BaseResp>() {
            @Override
            public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                BaseResp resp = response.body();
                if (resp != null) {
                    Log.d(TAG, "addUser" + resp.msg);
                }
                // finish runs on both success and failure, so registration never waits on the
                // server call's outcome.
                finish();
            }

            @Override
            public void onFailure(Call<BaseResp> call, Throwable t) {
                t.printStackTrace();
                finish();
            }
        });
    }

    static String errorMessage(Exception e, String failure) {
        // Anything that is not an AGCAuthException is shown as a network error.
        if (!(e instanceof AGCAuthException)) {
            return "网络错误.";
        }
        switch (((AGCAuthException) e).getCode()) {
            case AGCAuthException.INVALID_PHONE:
                return "手机号码格式错误.";
            case AGCAuthException.USER_HAVE_BEEN_REGISTERED:
                return "该手机号已注册.";
            case AGCAuthException.VERIFY_CODE_ERROR:
                return "验证码错误.";
            // Other auth codes keep the screen's own prefix, such as '注册失败:', followed by the
            // exception message.
            default:
                return failure + e.getMessage();
        }
    }

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
