/*
 * Lets the signed-in account holder delete their account after re-entering the password. A text
 * watcher re-checks the password on each edit and keeps the validePassword flag and the button
 * background in step. A click goes ahead only when that flag is set and a current user exists. The
 * user is first re-authenticated with a phone-and-password credential. Only then is a confirmation
 * dialog shown, and confirming it calls deleteUser. A successful delete clears the shared config
 * and, after a short delay, restarts MasterActivity.
 */
package net.velrinix.scenemap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class LogoffActivity extends AppCompatActivity {

    private TextView tvPhoneNumber;
    private EditText etPassword;
    private Button btnLogoff;
    /**
     * Written only by the text watcher. It blocks onLogoffClick before any network call while the
     * typed password fails StringUtils.validePassword.
     */
    private boolean validePassword=false;
    /**
     * Re-read in onCreate, onResume and on each click, so it follows sign-ins and sign-outs that
     * happen while this screen is in the background. It is null when nobody is signed in.
     */
    private AGConnectUser userInfo;
    public static final String TAG = "XDY";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logoff);
        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("注销");
        if(AGConnectAuth.getInstance()!=null){
            userInfo=AGConnectAuth.getInstance().getCurrentUser();
        }
        this.btnLogoff=findViewById(R.id.btn_logoff);
        this.tvPhoneNumber=findViewById(R.id.tv_phoneNumber);
        if(userInfo!=null){
            String phone = userInfo.getPhone();
            tvPhoneNumber.setText(StringUtils.localPhone(phone));
        }
        etPassword = findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trimmed text is re-checked on every edit. The flag and the background always
                // change together, so a grey button means a click will only show the "enter a
                // correct password" toast.
                if(StringUtils.validePassword(s.toString().trim())){
                    validePassword = true;
                    btnLogoff.setBackgroundResource(R.drawable.shape_button);
                }else{
                    validePassword = false;
                    btnLogoff.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        if(AGConnectAuth.getInstance()!=null){
            userInfo=AGConnectAuth.getInstance().getCurrentUser();
        }
    }

    public void onBackClick(View view) {
        finish();
    }
    public void onLogoffClick(View view) {
        if(this.validePassword){
            if(AGConnectAuth.getInstance()!=null){
                // The current user is fetched again just before acting, so a sign-out since
                // onResume ends here with a toast and finish() instead of a failed call.
                userInfo=AGConnectAuth.getInstance().getCurrentUser();
            }
            if(userInfo==null){
                Toast.makeText(this,"请先登录.",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            String localPhone = StringUtils.localPhone(userInfo.getPhone());
            // If localPhone gives null or an empty string, the number shown on screen is used
            // instead. That label is only filled when a user existed in onCreate.
            if(localPhone==null||localPhone.length()==0) {
                localPhone = tvPhoneNumber.getText().toString().trim();
            }
            // "86" fills the country-code argument of credentialWithPassword. The dialog is
            // reached only if reauthenticate succeeds, so a wrong password never gets as far as
            // deleteUser.
            AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithPassword("86",localPhone,etPassword.getText().toString().trim());
            userInfo.reauthenticate(credential)
                    .addOnSuccessListener(result -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("确定删除账户？");
                        builder.setMessage("注销账户以后您将无法登录，同时VIP会员功能，支付记录等权益都将不可恢复!!!");
                        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Once the delete succeeds, config is cleared and the jump to
                                // MasterActivity follows 1000 ms later, after the toast has
                                // appeared. A failed delete only shows a toast.
                                AGConnectAuth.getInstance().deleteUser().addOnSuccessListener(deleted -> {
                                    // Drops the config that requestConfig fetched with the deleted
                                    // user's uid, so it is not reused.
                                    BaseApplication.config=null;
                                    Toast.makeText(view.getContext(), "注销成功", Toast.LENGTH_SHORT).show();
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(view.getContext(),  MasterActivity.class);
                                            // CLEAR_TOP finishes any activities above an existing
                                            // MasterActivity in the task, this screen among them.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                        }, 1000);
                                }).addOnFailureListener(e -> {
                                    Log.e(TAG, "deleteUser failure", e);
                                    Toast.makeText(view.getContext(), "注销失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel only logs, and the account is left untouched.
                                System.out.println("点了取消");
                            }
                        });
                        builder.show();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "reauthenticate failure", e);
                        Toast.makeText(this, "密码错误",Toast.LENGTH_SHORT).show();
                    });
        }else{
            Toast.makeText(this,"请输入正确的密码.",Toast.LENGTH_SHORT).show();
        }

    }
}
