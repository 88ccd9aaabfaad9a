/*
 * Lets the signed-in user see their phone number, edit their nickname, log out, or open password
 * change and account deletion. The nickname flow runs in a fixed order. onModifyNickNameClick
 * checks the text, updateNickName saves it to the AGConnect profile, and on success updateUser
 * sends the uid, display name and phone to the app's server. The screen then closes whether or not
 * that server call succeeds. Logging out signs out of AGConnect and clears the cached
 * BaseApplication.config.
 */
package net.velrinix.scenemap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.ProfileRequest;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.BaseResp;
import net.velrinix.scenemap.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserActivity extends AppCompatActivity {

    private TextView txPhoneNumber;
    private EditText etNickName;
    private Button btnEditName;
    private AGConnectUser userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        TextView tvNavigationTitle = findViewById(R.id.navigation_title);
        tvNavigationTitle.setText("用户设置");
        txPhoneNumber = findViewById(R.id.tv_phoneNumber);
        etNickName = findViewById(R.id.et_nickName);
        btnEditName = findViewById(R.id.btn_modify_nickname);

        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // With nobody signed in, the phone and nickname fields keep their layout values.
        if (userInfo != null) {
            String phone = userInfo.getPhone();
            txPhoneNumber.setText(StringUtils.localPhone(phone));
            String displayName = StringUtils.userNickName(userInfo.getDisplayName(), phone);
            etNickName.setText(displayName);
        }
    }


    public void onLogOffClick(View view) {
        Intent intent = new Intent(view.getContext(), LogoffActivity.class);
        startActivity(intent);
    }

    public void onBackClick(View view) {
        finish();
    }

    //点击 退出登录
    public void onLogoutClick(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("提示");
        alert.setMessage("确定退出登录？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AGConnectAuth.getInstance().signOut();
                // Clearing the static config along with sign-out stops config fetched for this
                // user from being used afterwards.
                BaseApplication.config = null;
                finish();
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 取消点击事件
                System.out.println("点了取消");
            }
        });
        alert.show();
    }

    //修改昵称
    public void onModifyNickNameClick(View view) {
        // The trimmed text must be 2 to 6 UTF-16 chars: "  ab " trims to "ab" and passes, while
        // "a" or "abcdefg" only shows a toast. When the text passes, the field is locked before
        // the asynchronous update starts.
        String newNickName = etNickName.getText().toString().trim();
        if (newNickName.length() < 2 || newNickName.length() > 6) {
            Toast.makeText(UserActivity.this, "昵称长度2至6个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        btnEditName.setText("修改");
        etNickName.setEnabled(false);
        updateNickName(newNickName);
    }

    //修改密码
    public void onModifyPasswordClick(View view) {
        Intent intent = new Intent(view.getContext(), ChangePwdActivity.class);
        startActivity(intent);
    }

    //修改昵称的按钮逻辑
    public void updateNickName(String newNickName) {
        // Reads the user again if none is held; if there is still none, the screen closes with a
        // sign-in prompt instead of calling updateProfile.
        if (userInfo == null && AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if (userInfo == null) {
            Toast.makeText(this, "请先登录.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ProfileRequest request = new ProfileRequest.Builder()
                .setDisplayName(newNickName)
                .build();
        userInfo.updateProfile(request)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Toast.makeText(UserActivity.this, "修改成功.", Toast.LENGTH_SHORT).show();
                        updateUser();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                Toast.makeText(UserActivity.this, "修改昵称失败:"+ex, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the user again so the display name sent is the one just saved, with the phone passed
     * through StringUtils.localPhone as in onCreate. When no user is found, nothing is sent and
     * the screen stays open.
     */
    public void updateUser() {
        if(AGConnectAuth.getInstance() != null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if (userInfo != null) {
            String uid = userInfo.getUid();
            String displayName = userInfo.getDisplayName();
            String phone = StringUtils.localPhone(userInfo.getPhone());
            ApiService.getInstance().updateUser(uid, displayName, phone).enqueue(new Callback<BaseResp>() {
                @Override
                public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                    BaseResp resp = response.body();
                    if (resp != null) {
                        Log.d("XDY", "addUser" + resp.msg);
                    }
                    finish();
                }

                @Override
                public void onFailure(Call<BaseResp> call, Throwable t) {
                    t.printStackTrace();
                    finish();
                }
            });
        }
    }
}
