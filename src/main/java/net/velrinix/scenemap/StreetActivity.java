/*
 * Shows the street view screen and checks payment status each time it becomes visible. onCreate
 * locks portrait, sets the title, reads the signed-in user and refreshes BaseApplication.config
 * from the server. onResume reads the user again and, when someone is signed in, queries the pay
 * status. An unpaid status opens PayActivity, limited by the per-minute stamp in
 * canCheckPayStatus.
 */
package net.velrinix.scenemap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.model.PayStatusResp;
import net.velrinix.scenemap.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StreetActivity extends AppCompatActivity {
    public static final String TAG = "XDY";
    private AGConnectUser userInfo;
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制竖屏
        setContentView(R.layout.activity_street);

        TextView tvNavigationTitle = findViewById(R.id.navigation_title);
        tvNavigationTitle.setText("街景");

        if(AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        initBMapManager();

        requestConfig();
    }
    public void onBackClick(View view) {
        finish();
    }

    /**
     * uid stays empty when nobody is signed in; only a non-null config overwrites the app-wide
     * BaseApplication.config.
     */
    public void requestConfig() {
        String versioName = CommonUtils.getVersion();
        String channelName = CommonUtils.getChannelName();
        String uid = "";
        if (userInfo != null) {
            uid = userInfo.getUid();
        }
        ApiService.getInstance().getConfig(uid, versioName, channelName).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                ConfigResp resp = response.body();
                if (resp != null && resp.config != null) {
                    BaseApplication.config = resp.config;
                }
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "接口报错");
            }
        });
    }

    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "1.0";
        }
    }

    private void initBMapManager() {
        BaseApplication app = (BaseApplication) getApplication();
    }

    /**
     * A null body, such as from a Retrofit error response, ends the callback quietly. Because of
     * the &&, canCheckPayStatus is only called, and its stamp only written, when the status is 0.
     */
    public void getPayStatus(String uid) {
        ApiService.getInstance().getPayStatus(uid).enqueue(new Callback<PayStatusResp>() {
            @Override
            public void onResponse(Call<PayStatusResp> call, Response<PayStatusResp> response) {
                PayStatusResp payStatusResp = response.body();
                if (payStatusResp == null) {
                    return;
                }
                if (payStatusResp.status == 0 && canCheckPayStatus()) {
                    goPayActivity();
                }
                Log.d(TAG, "payStatusResp.status=" + payStatusResp.status);
            }

            @Override
            public void onFailure(Call<PayStatusResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public void goPayActivity() {
        startActivity(new Intent(StreetActivity.this, PayActivity.class));
    }

    /**
     * Limits the pay prompt to once per minute. It formats the current time to the minute, always
     * saves that stamp, and returns true only when the stamp differs from the one saved before.
     * Example: a check at 10:05 after one at 10:05 gets the same stamp and returns false, while a
     * check at 10:06 returns true. A missing key reads as "", which never equals a stamp, so the
     * first check returns true.
     */
    public boolean canCheckPayStatus() {
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        String naviTime = sp.getString("street_can_checked_pay_status", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
        String str = format.format(new Date(System.currentTimeMillis()));
        Log.d(TAG, "canCheckPayStatus:" + str);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("street_can_checked_pay_status", str);
        editor.apply();
        return !naviTime.equals(str);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        if(AGConnectAuth.getInstance() != null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // Runs on every resume, including the first one after onCreate, so coming back from
        // PayActivity queries the status again.
        if (userInfo != null) {
            getPayStatus(userInfo.getUid());
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

}
