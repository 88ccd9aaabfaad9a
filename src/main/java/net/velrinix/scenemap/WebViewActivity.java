package net.velrinix.scenemap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class WebViewActivity extends AppCompatActivity {

    private WebView webview;
    public static final String TAG = "XDY";
    /**
     * Null when nobody is signed in; the link handlers check it before opening street or scene
     * screens, and requestConfig takes the uid from it.
     */
    private AGConnectUser userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        TextView titleText=this.findViewById(R.id.navigation_title);

        // The instance is null-checked before use; userInfo then stays null and every gated link
        // shows the login prompt instead.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        webview = this.findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();

        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, so older devices keep the WebView
            // default; from 21 on, http resources inside an https page are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        Intent intent=getIntent();
        if(intent!=null){
          String urlVal=intent.getStringExtra("url");
          // A missing or empty url closes the activity; the return stops onCreate from loading
          // anything or setting the title on a finishing activity.
          if(urlVal==null||urlVal.length()==0){
              finish();
              return;
          }
          // Plain substring checks: any URL containing "protocol" or "privacy" anywhere skips the
          // config request, while every other page triggers it.
          if(!urlVal.contains("protocol") && !urlVal.contains("privacy")){
              requestConfig();
          }

            webview.loadUrl(urlVal);
            String nameVal=intent.getStringExtra("name");
            if(nameVal!=null){
                titleText.setText(nameVal);
            }
        }


        // HelloWebViewClient.shouldOverrideUrlLoading returns true on every path, so page
        // navigation never proceeds on the WebView's own.
        webview.setWebViewClient(new HelloWebViewClient());

    }

    /**
     * Sends uid (empty string when signed out), version and channel asynchronously; only a
     * non-null body with a non-null config replaces BaseApplication.config, so a failed call or
     * empty reply keeps the previous value.
     */
    public void requestConfig(){

        String version = CommonUtils.getVersion();

        String channelName = CommonUtils.getChannelName();

        String uid = "";
        if(userInfo!= null){
            uid = userInfo.getUid();
        }

        ApiService.getInstance().getConfig(uid, version, channelName).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                ConfigResp resp = response.body();
                if(resp!=null && resp.config!=null){
                    BaseApplication.config = resp.config;
                }
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                // A failure is only logged; nothing is shown to the user and no retry is made.
                t.printStackTrace();
                Log.d(TAG, "接口报错");
            }
        });

    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Reads versionName from the package manager; any exception, such as the package not being
     * found, yields "1.0".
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so a login finished in LoginActivity is seen when the user comes
        // back to this page.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class HelloWebViewClient extends WebViewClient {

        public String readValueFromUrlStrByParamName(String urlStr, String key)
        {
            String ret = null;
            if(urlStr != null && urlStr.length() > 0)
            {
                int index = urlStr.indexOf("?");
                if(index >= 0)
                {
                    urlStr = urlStr.substring(index+1);
                }
                String [] paramArr = urlStr.split("&");
                key=key+"=";
                for(String param : paramArr)
                {

                    if(param.indexOf(key)==0) {
                        ret = param.substring(key.length());
                        break;
                    }
                }
           }
            return ret;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //如果url是电话号码
            if(url.startsWith("tel:"))
            {
                //打开拨号界面
                Intent intent = new  Intent(Intent. ACTION_DIAL ,  Uri. parse(url) );
                startActivity(intent) ;
                view.reload();  //刷新网页
                return true;
            }else if(url.startsWith("velrinix://searchResult")){
                // Street view needs a signed-in user; otherwise only the login dialog is shown.
                if(userInfo!= null){
                    String lng = readValueFromUrlStrByParamName(url, "lng");
                    String lat = readValueFromUrlStrByParamName(url, "lat");
                    String nameVal=readValueFromUrlStrByParamName(url,"name");
                    Intent intent = new Intent(view.getContext(), StreetActivity.class);
                    // Missing or non-numeric coordinates are converted with 0.0 as the fallback.
                    // Note that the page parameter "lng" is passed on under the extra key "lon".
                    intent.putExtra("lat", CommonUtils.convertToDouble(lat, 0.0));
                    intent.putExtra("lon", CommonUtils.convertToDouble(lng, 0.0));
                    try {
                        // Only name is URL-decoded; lat, lng and the scene url are passed as read.
                        // The UTF-8 charset is always supported in Java, so the catch does not
                        // fire in practice.
                        intent.putExtra("name", nameVal == null ? null : URLDecoder.decode(nameVal, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }else{
                    showLoginAlert(view);
                }
                return true;
            }else if(url.startsWith("velrinix://noSceneData")){
                showToast("暂无此区域街景数据");
                // The toast is shown first, then this page closes, returning the user to the
                // previous screen.
                finish();
                return true;
            }else if(url.startsWith("velrinix://toSceneView")){
                if(userInfo != null){
                    // Read up front but only consulted for non-VIP users.
                    int freeCount = CommonUtils.getFreeCount();
                    if(BaseApplication.isVip()){
                        String nameVal=readValueFromUrlStrByParamName(url,"name");
                        Intent intent = new Intent(view.getContext(), SceneActivity.class);
                        // The scene url parameter is passed without URL-decoding, unlike name.
                        intent.putExtra("url", readValueFromUrlStrByParamName(url, "url"));
                        try {
                            intent.putExtra("name", nameVal == null ? null : URLDecoder.decode(nameVal, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }else{
                        // Non-VIP users get a trial while the count is 0, 1 or 2; at 3 or more
                        // they go to PayActivity. The count is not changed in this class.
                        if(freeCount<3){
                            showToast("免费试用");
                            String nameVal=readValueFromUrlStrByParamName(url,"name");
                            Intent intent = new Intent(view.getContext(), SceneActivity.class);
                            intent.putExtra("url", readValueFromUrlStrByParamName(url, "url"));
                            try {
                                intent.putExtra("name", nameVal == null ? null : URLDecoder.decode(nameVal, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }else{
                            goPayActivity();
                        }
                    }
                }else{
                    showLoginAlert(view);
                }
                return true;

            }

            view.loadUrl(url);
            return true;
        }
    }

    public  void showToast(String msg) {
        Toast.makeText(WebViewActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog has only a confirm button leading to LoginActivity; dismissing it leaves the user
     * on the current page.
     */
    public void showLoginAlert(WebView view){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                view.getContext());
        alertDialog.setTitle("登录提示");
        alertDialog.setMessage("登录以后使用APP全部功能。");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goLoginActivity(view);
            }
        });
        alertDialog.show();
    }

    public void goLoginActivity(WebView view){
        startActivity(new Intent(view.getContext(), LoginActivity.class));
    }

    public void goPayActivity(){
        startActivity(new Intent(this, PayActivity.class));
    }

}
