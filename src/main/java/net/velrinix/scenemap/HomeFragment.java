/*
 * Shows the home web page in a WebView and turns its custom-scheme links into native screens.
 * Search and scene links are gated first by login and then by VIP status or a free-trial count of
 * 3; city links are not gated. The shared userInfo field is refreshed on view creation and on
 * every resume. It is read both by the link handler and by requestConfig, which posts the current
 * uid, version and channel and stores the returned config in BaseApplication.config. The back
 * button is shown only while the WebView has history, which onPageFinished re-checks after every
 * load.
 */
package net.velrinix.scenemap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    /**
     * Log tag used when the config request fails.
     */
    public static final String TAG = "XDY";

    private WebView webview;
    private View buttonBack;
    /**
     * The signed-in user, or null when nobody is logged in; null routes gated links to the login
     * prompt and sends an empty uid with the config request.
     */
    private AGConnectUser userInfo;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The user is re-read before requestConfig so that a login made in LoginActivity while this
     * fragment was paused is reflected in the uid sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        // umeng
        MobclickAgent.onResume(getActivity());

        // 刷新用户信息
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        requestConfig();
    }

    @Override
    public void onPause() {
        super.onPause();
        // umeng
        MobclickAgent.onPause(getActivity());
    }

    // 这里是保存，当内存不足的情况下，Activity会被回收，再次启动会恢复数据
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        webview = root.findViewById(R.id.webview);

        // webviwe混合内容问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, a secure page may not load insecure subresources at all.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if(AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        // 支持javascript
        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        // Geolocation data is kept in an app-private directory named home_database;
        // requireActivity throws if the fragment is not attached.
        String dir = requireActivity().getApplicationContext().getDir("home_database", Context.MODE_PRIVATE).getPath();
        webview.getSettings().setGeolocationDatabasePath(dir);
        webview.getSettings().setDomStorageEnabled(true);

        // 设置setWebChromeClient对象
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to any requesting origin with no prompt; retain is false, so the
                // grant is not stored and this callback runs again on the next request.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        // 访问的地址统一在这里管理变更
        webview.loadUrl(AppConfig.HOME_PAGE_URL);

        buttonBack = root.findViewById(R.id.navigation_back);
        buttonBack.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reachable while the button is visible, which onPageFinished limits to
                    // pages with back history.
                    webview.goBack();
                }
        });

        // 标题栏设置
        TextView navigationTitle = root.findViewById(R.id.navigation_title);
        navigationTitle.setText("街景");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The dial screen opens with the number filled in, and the page is reloaded.
                if (url.startsWith("tel:")) {
                    // 特别处理‘拨号’
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                } else if (url.startsWith("velrinix://toSearchView")) {
                    if(userInfo != null) {
                        // 已经登录
                        int freeCount = CommonUtils.getFreeCount();
                        if (BaseApplication.isVip()) {
                            Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                            intent.putExtra("url", AppConfig.SEARCH_PAGE_URL);
                            intent.putExtra("name", "智能搜索");
                            startActivity(intent);
                        }
                        else {
                            if (freeCount < 3) {
                                // 可以免费试用
                                showToast("免费试用");
                                Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                                intent.putExtra("url", AppConfig.SEARCH_PAGE_URL);
                                intent.putExtra("name", "智能搜索");
                                startActivity(intent);
                            }
                            else {
                                goPayActivity();
                            }
                        }
                    }
                    else {
                        // 未登录，弹出一个对话框，然后跳转到登录界面
                        showLoginAlert();
                    }

                    return true;
                } else if (url.startsWith("velrinix://toSceneView")) {
                    if(userInfo != null) {
                        // 已经登录把
                        int freeCount = CommonUtils.getFreeCount();
                        if (BaseApplication.isVip()) {
                            // The name is URL-decoded, so "a%20b" becomes "a b" (and '+' becomes a
                            // space). The url parameter is passed exactly as read from the link.
                            String param = readValueFromUrlStrByParamName(url, "name");

                            Intent intent = new Intent(view.getContext(), SceneActivity.class);
                            intent.putExtra("url", readValueFromUrlStrByParamName(url, "url"));
                            String name = "";
                            try {
                                // A missing name parameter puts a null name extra. UTF-8 is a
                                // required charset in Java, so the catch does not fire for it; if
                                // it did, the activity would still start without a name.
                                name = param == null ? null : URLDecoder.decode(param, "UTF-8");
                                intent.putExtra("name", name);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                        else {
                            // Same free-trial rule as the search link: below 3 the scene opens
                            // with a trial toast, otherwise PayActivity opens.
                            if (freeCount < 3) {
                                showToast("免费试用");
                                String param = readValueFromUrlStrByParamName(url, "name");

                                Intent intent = new Intent(view.getContext(), SceneActivity.class);
                                intent.putExtra("url", readValueFromUrlStrByParamName(url, "url"));
                                String name = "";
                                try {
                                    name = param == null ? null : URLDecoder.decode(param, "UTF-8");
                                    intent.putExtra("name", name);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }
                            else {
                                goPayActivity();
                            }
                        }
                    }
                    else {
                        // 未登录，弹出一个对话框，然后跳转到登录界面
                        showLoginAlert();
                    }

                    return true;
                } else if (url.startsWith("velrinix://toCityView")) {
                    // City links need no login: the page is always CITY_PAGE_URL and only the
                    // decoded name comes from the link.
                    String param = readValueFromUrlStrByParamName(url, "name");
                    Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                    intent.putExtra("url", AppConfig.CITY_PAGE_URL);
                    String name = "";
                    try {
                        name = param == null ? null : URLDecoder.decode(param, "UTF-8");
                        intent.putExtra("name", name);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    return true;
                }
                // Any other URL loads in this same WebView, so it adds to the back history the
                // back button uses.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load and calls the page's own setCookies function; if
                // a page does not define it, the error stays inside that page.
                view.loadUrl("javascript:setCookies('app','1');");
                if (view.canGoBack()) {
                    buttonBack.setVisibility(View.VISIBLE);
                } else {
                    buttonBack.setVisibility(View.GONE);
                }
            }
        });

        return root;
    }

    /**
     * Sends version, channel and uid (empty when logged out) asynchronously. A response with a
     * body and a non-null config replaces the global config; otherwise the previous config is
     * kept. A failure is only logged.
     */
    public void requestConfig() {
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
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "接口报错");
            }
        });
    }

    /**
     * The dialog has only a confirm button, which opens LoginActivity; closing it any other way
     * just dismisses it.
     */
    public void showLoginAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("登录提示");
        builder.setMessage("登录以后使用APP全部功能。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goLoginActivity();
            }
        });
        builder.show();
    }

    public void goLoginActivity()
    {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    public void goPayActivity()
    {
        Intent intent = new Intent(getContext(), PayActivity.class);
        startActivity(intent);
    }




    /**
     * Falls back to "1.1" if the package lookup throws; a detached fragment's null activity causes
     * an exception that the same catch handles.
     */
    public String getVersion() {
        String version = "1.1";
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    public void showToast(String s)
    {
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    // 从Url中读取一个变量
    public static String readValueFromUrlStrByParamName(String url, String paramName) {
        String value = null;
        if (url != null && url.length() > 0) {
            int idx = url.indexOf("?");
            String param = idx >= 0 ? url.substring(idx + 1) : url; // 还有#????????是否要考虑判空
            String[] params = param.split("&");// 分割多个变量
            for (String p : params) {
                String pName = paramName + "=";
                if (p.indexOf(pName) == 0) { // 第一个字符的索引为0的表示是
                    value = p.substring(pName.length());
                    break;
                }
            }
        }
        return value;
    }
}
