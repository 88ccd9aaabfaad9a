/*
 * Signs in with a phone number and password. Text watchers on the two fields keep validity flags
 * and set the login button's background. A radio group records agreement to the terms.
 * onLoginClick requires that agreement, or gets it through a dialog, before doLogin sends the
 * credential with country code 86. A successful sign-in fetches remote config and then closes the
 * screen whether or not that request succeeds. onResume also closes the screen as soon as a
 * signed-in user is found.
 */
package net.velrinix.scenemap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.utils.CommonUtils;
import net.velrinix.scenemap.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    public static final String TAG = "XDY";

    private EditText etPhoneNumber;
    /**
     * Recomputed from the trimmed text on every edit. doLogin sends a request only when both flags
     * are true; the background change is visual only and does not disable the button.
     */
    private boolean validePhoneNumber = false; // 手机号码是否验证通过

    private EditText etPassword;
    private boolean validePassword = false; // 密码是否验证通过

    /**
     * Set true by any change of the radio group's checked item or by the dialog's agree button;
     * nothing here sets it back to false.
     */
    private boolean hasAgreed = false; // 是否接受协议

    private Button btnLogin;
    private RadioGroup radGroup;
    private AGConnectUser userInfo; // 保存用户信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 标题设置
        TextView navigationTitle = findViewById(R.id.navigation_title);
        navigationTitle.setText("登录");

        if(AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        btnLogin = findViewById(R.id.btn_login);

        etPhoneNumber = findViewById(R.id.et_phoneNumber);
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // If the phone number becomes valid while the password is not, the flag turns true
                // but the button stays grey, because the active background is set only when both
                // are valid; either field turning invalid makes it grey again.
                if (StringUtils.isMobileNumber(charSequence.toString().trim())) {
                    validePhoneNumber = true;
                    // 看下密码是否输入了，是的话背景要变化
                    if (validePassword) {
                        btnLogin.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    validePhoneNumber = false;
                    btnLogin.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etPassword = findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (StringUtils.validePassword(charSequence.toString().trim())) {
                    validePassword = true;
                    // 看下手机号码输入了，是的话背景要变化
                    if (validePhoneNumber) {
                        btnLogin.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    validePassword = false;
                    btnLogin.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        radGroup = findViewById(R.id.radioGroup);
        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Any checked change counts as agreement, regardless of which radio button id is
                // passed.
                hasAgreed = true;
            }
        });
    }

    public void onForgetPwdClick(View v) {
        Intent intent = new Intent(v.getContext(), ForgetPwdActivity.class);
        startActivity(intent);
    }

    public void onBtnProtolClick(View v) {
        showWebView(AppConfig.PROTOCOL_PAGE_URL, "用户协议");
    }

    public void onBtnPrivacyClick(View v) {
        showWebView(AppConfig.PRIVACY_PAGE_URL, "隐私政策");
    }

    public void onBtnVipProtolClick(View v) {
        showWebView(AppConfig.VIP_PROTOCOL_PAGE_URL, "VIP会员协议");
    }

    /**
     * Uses the same "url" and "name" extras that HomeFragment passes to WebViewActivity.
     */
    public void showWebView(String url, String title)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", title);
        startActivity(intent);
    }

    @Override
    public void onResume(){
        super.onResume();
        // 刷新用户信息
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        if(userInfo != null) {
            // 已登录则关闭登录页
            finish();
        }
    }

    public void onBackClick(View v)
    {
        finish();
    }

    public void onRegisterClick(View v)
    {
        Intent intent = new Intent(v.getContext(), RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Checking agreeRadio from the dialog also fires the group listener, and hasAgreed is set
     * directly before doLogin runs; cancel only dismisses the dialog.
     */
    public void onLoginClick(View v)
    {
        if(hasAgreed) {
            doLogin();
        }
        else {
            // 未描述同意情况就弹个对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("为了更好地保护您的合法权益，请您阅读并同意页面下方的用户协议、隐私政策和VIP会员协议。");
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    radGroup.check(R.id.agreeRadio);
                    hasAgreed = true;
                    doLogin();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 关闭这个
                }
            });
            builder.show();
        }


    }

    /**
     * Mirrors HomeFragment's request but calls finish in both callbacks, so a completed sign-in
     * always closes the screen even if the config fetch fails. The parameter shadows the field of
     * the same name.
     */
    public void requestConfig(AGConnectUser userInfo)
    {
        String ver= CommonUtils.getVersion();
        String channel= CommonUtils.getChannelName();

        String uid = "";
        if(userInfo != null)
        {
            uid = userInfo.getUid();
        }

        Call<ConfigResp> call = ApiService.getInstance().getConfig(uid, ver, channel);
        call.enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                ConfigResp data = response.body();
                if(data != null && data.config != null) {
                    BaseApplication.config = data.config;
                }
                finish();
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "接口报错");
                finish();
            }
        });
    }




    /*
    实现登录代码
     */
    public void doLogin()
    {
        // Trimmed like the text the watchers validated, so the sent values match the flags'
        // checks.
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (validePhoneNumber && validePassword) {
            // The country code is fixed at 86; the trimmed number and password go into a password
            // credential.
            AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithPassword("86", phoneNumber, password);
            AGConnectAuth.getInstance().signIn(credential).addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                @Override
                public void onSuccess(SignInResult signInResult) {
                    // The user is read again from getCurrentUser rather than taken from the
                    // sign-in result; if it is null, no toast is shown, no config is requested,
                    // and the screen stays open.
                    if(AGConnectAuth.getInstance() != null) {
                        userInfo = AGConnectAuth.getInstance().getCurrentUser();
                    }

                    if(userInfo != null) {
                        Toast.makeText(LoginActivity.this, "登录成功.", Toast.LENGTH_SHORT).show();
                        requestConfig(userInfo);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    try {
                        // Any exception that is not an auth exception fails this cast, and the
                        // catch below shows the network-error toast. Invalid-phone and
                        // wrong-password codes get specific messages; other codes show the
                        // exception text.
                        AGCAuthException ex = (AGCAuthException) e;
                        if (ex.getCode() == AGCAuthException.INVALID_PHONE) {
                            Toast.makeText(LoginActivity.this, "手机号码格式错误.", Toast.LENGTH_SHORT).show();
                        } else if (ex.getCode() == AGCAuthException.PASSWORD_VERIFY_CODE_ERROR) {
                            Toast.makeText(LoginActivity.this, "请输入正确的手机号和密码.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, "登录失败:" + e, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch(Exception ex) {
                        Toast.makeText(LoginActivity.this, "网络错误.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            // Reached when either flag is false at click time; no sign-in request is sent.
            Toast.makeText(LoginActivity.this, "请输入正确的手机号和密码.", Toast.LENGTH_SHORT).show();
        }
    }
}
