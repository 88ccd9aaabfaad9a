package net.velrinix.scenemap;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SceneActivity extends AppCompatActivity {
    public static final String TAG = "XDY";
    /**
     * Signed-in user, or null when nobody is signed in; it is read in onCreate and onResume, and
     * its uid goes with the config request.
     */
    private AGConnectUser userInfo;

    private WebView webview;
    //javascript的循环执行
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);

        TextView tvNavigationTitle = findViewById(R.id.navigation_title);
        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources inside https pages; the setting exists only from API 21.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            webview.loadUrl(url);

            String name = intent.getStringExtra("name");
            if (name != null) {
                tvNavigationTitle.setText(name);
            }
        }

        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // Runs with the user read just above, so uid is empty when nobody is signed in at
        // creation.
        requestConfig();
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    // At full progress the hide script is scheduled 500 ms out; onPageFinished
                    // schedules it too, and each post starts its own repeating chain.
                    mHandler.postDelayed(jsRunnable, 500);
                }
            }
        };
        webview.setWebChromeClient(wvcc);
        webview.setWebViewClient(new WebViewClient() {
            public String readValueFromUrlStrByParamName(String urlStr, String keyName) {
                if (urlStr != null && urlStr.length() > 0) {
                    int iFirst = urlStr.indexOf("?");
                    if (iFirst >= 0) {
                        iFirst = iFirst + 1;
                        urlStr = urlStr.substring(iFirst);
                    }
                    String[] paramArray = urlStr.split("&");
                    if (paramArray != null && paramArray.length > 0) {
                        String sKeyName = keyName+"=";
                        for (String sParam:paramArray) {
                            if (sParam.indexOf(sKeyName) == 0) {
                                return sParam.substring(sKeyName.length());
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mHandler.postDelayed(jsRunnable, 300);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The dialer opens with the number filled in, and the page is reloaded instead of
                // navigating to the tel: URL.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                }
                // Search results open StreetActivity; lat and lng go through
                // CommonUtils.convertToDouble with 0.0 as the second argument, and name is
                // URL-decoded as UTF-8.
                if (url.startsWith("velrinix://searchResult")) {
                    String lng = readValueFromUrlStrByParamName(url, "lng");
                    String lat = readValueFromUrlStrByParamName(url, "lat");
                    String name = readValueFromUrlStrByParamName(url, "name");

                    Intent intent = new Intent(view.getContext(), StreetActivity.class);
                    intent.putExtra("lat", CommonUtils.convertToDouble(lat, 0.0));
                    intent.putExtra("lon", CommonUtils.convertToDouble(lng, 0.0));
                    // decode declares a checked UnsupportedEncodingException; if it is thrown, the
                    // name extra is not set but the activity still starts.
                    try {
                        intent.putExtra("name", name == null ? null : URLDecoder.decode(name, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    return true;
                }
                // Shows a toast saying this area has no street view data, then closes this screen.
                if (url.startsWith("velrinix://noSceneData")) {
                    showToast("暂无此区域街景数据");
                    finish();
                    return true;
                }
                // Opens a new SceneActivity for the "url" parameter, which is passed undecoded,
                // while name is decoded.
                if (url.startsWith("velrinix://toSceneView")) {
                    String name = readValueFromUrlStrByParamName(url, "name");

                    Intent intent = new Intent(view.getContext(), SceneActivity.class);
                    intent.putExtra("url", readValueFromUrlStrByParamName(url, "url"));
                    try {
                        intent.putExtra("name", name == null ? null : URLDecoder.decode(name, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    return true;
                }
                if (url.startsWith("bdapi://")) {
                    return true;
                }

                view.loadUrl(url);
                return true;
            }
        });

      mHandler = new Handler();
    }


    //使用runnable，制造循环任务
    Runnable jsRunnable = new Runnable() {
        @Override
        public void run() {
            // Builds one javascript: URL that hides the first 'bullet-button' and
            // 'right-bar-wrapper' elements and every 'message-wrapper' element. It repeats every
            // 300 ms, so elements the page adds later are hidden as well. If a class has no match,
            // indexing [0] throws in the page script and ends that run.
            String javaScript = "var script = document.createElement(\"script\");";
            String item;
            // 去除图例
            item = "document.getElementsByClassName('bullet-button')[0].style.display='none';";
            javaScript += item;
            // 去除取消左右图例
            item = "document.getElementsByClassName('right-bar-wrapper')[0].style.display='none';";
            javaScript += item;
            // 去除底部操作提示
            item = "var toolBar = document.getElementsByClassName('message-wrapper');" +
                    "for(var i = 0; i < toolBar.length; i++) " +
                    "{toolBar[i].style.display='none';};;";
            javaScript += item;
            // 插入DOM中
            javaScript += "document.body.appendChild(script);";

            webview.loadUrl("javascript:" + javaScript);
            mHandler.postDelayed(this, 300);
        }
    };

    /**
     * Sends uid, version name and channel name asynchronously; only a body with a non-null config
     * replaces the app-wide BaseApplication.config, while a failure just logs.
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

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Returns "1.0" if the package lookup throws.
     */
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

    public void onDestroy() {
        super.onDestroy();
        // 停止javascript的循环执行
        if (mHandler != null) {
            // removeCallbacks drops every pending post of jsRunnable, which ends all repeating
            // chains.
            mHandler.removeCallbacks(jsRunnable);
        }
    }

    public void onResume() {
        super.onResume();
        // The refreshed user only affects later requestConfig calls, since the first one already
        // ran in onCreate.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void showToast(String message) {
        Toast.makeText(SceneActivity.this, message, Toast.LENGTH_SHORT).show();
    }
}
