/*
 * Shows the user agreement on the first launch and holds entry until the user accepts it. onCreate
 * checks a SharedPreferences flag. On a first launch it shows the agree button and panel and
 * waits. Otherwise it initializes AGConnect, registers the WeChat app id, pre-initializes UMeng
 * and goes straight to MasterActivity. Continuing stores the flag and runs the same start-up,
 * while refusing opens a dialog that either continues or ends the process.
 */
package net.velrinix.scenemap;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.AGConnectInstance;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Method;

import net.velrinix.scenemap.utils.ChannelUtil;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "XDY-SplashActivity";
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    /**
     * Reads the internal Window styleable array and ActivityInfo.isTranslucentOrFloating by
     * reflection; any exception is caught and reported as false, so the caller then locks
     * portrait.
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Android 8.0 throws when a translucent or floating activity requests a fixed orientation,
        // so only that case skips the portrait lock.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            // 8.0系统的透明或浮动窗口不设置屏幕方向
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制竖屏
        }


        setContentView(R.layout.activity_splash);

        Button btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setTextColor(Color.WHITE);
        View layoutView = findViewById(R.id.layoutView);
        // Returning users see neither the button nor the panel and leave at once, with the same
        // start-up order as onBtnContinueClick.
        if (isFirstLaunch()) {
            Log.d("XDY", "isFirstLaunch");
            btnContinue.setVisibility(View.VISIBLE); // 显示
            layoutView.setVisibility(View.VISIBLE);
        } else {
            Log.d("XDY", "notFirstLaunch");
            btnContinue.setVisibility(View.GONE); // 隐藏
            layoutView.setVisibility(View.GONE);
            // Initializes only when no AGConnect instance exists yet.
            if (AGConnectInstance.getInstance() == null) {
                AGConnectInstance.initialize(getApplicationContext());
            }
            registerWeChatPay();
            initUMeng();
            goToMainActivity();
        }
    }

    private void initUMeng() {
        String channel = ChannelUtil.getChannel(this);
        UMConfigure.preInit(getApplicationContext(), AppConfig.UMENG_APPKEY, channel);
    }

    private void registerWeChatPay() {
        // 微信支付 平台注册AppId
        api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
        api.registerApp(WECHAT_APP_ID);
        // 监听微信启动广播，重新注册到微信
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(WECHAT_APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void goToMainActivity() {
        Intent intent = new Intent(this, MasterActivity.class);
        startActivity(intent);
        finish();
    }

    //用户协议与隐私保护，的链接
    public void onBtnProtolClick(View view) {
        String url = AppConfig.PROTOCOL_PAGE_URL;
        showWebView(url, "用户协议");
    }

    //用户协议与隐私保护，的链接
    public void onBtnPrivacyClick(View view) {
        String url = AppConfig.PRIVACY_PAGE_URL;

        showWebView(url, "隐私政策");
    }

    // 拒绝时再次提示用户同意协议，否则退出应用
    public void onBtnRefuseClick(View view) {
        // Agreeing reuses onBtnContinueClick with the same view; exiting calls System.exit(0),
        // which ends the whole process, not only this activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("提示");
        alert.setMessage("为了更好地保护您的合法权益，请您阅读并同意用户协议和隐私政策。");
        alert.setPositiveButton("同意并进入应用", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onBtnContinueClick(view);
            }
        });
        alert.setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 取消点击事件
                System.out.println("点了取消");
                System.exit(0);
            }
        });
        alert.show();
    }

    public void onBtnContinueClick(View view) {
        // 确定按钮后，记住状态  跳转到主页
        setNotFirstLaunch();
        if (AGConnectInstance.getInstance() == null) {
            AGConnectInstance.initialize(getApplicationContext());
        }
        registerWeChatPay();
        initUMeng();
        Intent intent = new Intent(this, MasterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 做一个标识，记录当前运行状态
     */
    public void setNotFirstLaunch() {
        // apply writes asynchronously to the same "data" file and key that isFirstLaunch reads.
        getSharedPreferences("data", MODE_PRIVATE).edit().putString("first_launch", "no").apply();
    }

    /**
     * Only the exact value "no" means an earlier launch; a missing key reads as "" and so counts
     * as a first launch.
     */
    public boolean isFirstLaunch() {
        String firstLaunch = getSharedPreferences("data", MODE_PRIVATE).getString(
                "first_launch", "");
        Log.d("XDY", "firstLaunch=" + firstLaunch);
        return !firstLaunch.equals("no");
    }

    public void showWebView(String url, String name) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    /**
     * The back key is consumed, so this screen can only be left through its buttons or the
     * automatic start-up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
