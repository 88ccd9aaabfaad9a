package net.velrinix.scenemap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapFragment extends Fragment {

    private WebView webview;
    /**
     * Starting coordinates, used for page injection and for search-page URLs until the first
     * location fix replaces them.
     */
    private double mCurrentLat = 39.914409;
    private double mCurrentLon = 116.403909;
    /**
     * isFirstLoc and webViewLoadFinished together make only the first fix after the page has
     * loaded recenter the map. Later fixes just update the two fields.
     */
    boolean isFirstLoc = true;
    public static final String TAG = "XDY";
    boolean webViewLoadFinished = false;
    /**
     * True while a login dialog raised in onCreateView or onResume is waiting for a click.
     * onResume reads it to avoid opening a second dialog.
     */
    private boolean loginAlert=false;
    private AGConnectUser userInfo;
    /**
     * Shown in onPageFinished only when the WebView has history to go back to.
     */
    private View buttonBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        webview = view.findViewById(R.id.webview);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Lets the map page load mixed plain-HTTP content under WebView's compatibility mode,
            // on API 21 and later where the setting exists.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if(AGConnectAuth.getInstance()!=null){
            userInfo=AGConnectAuth.getInstance().getCurrentUser();
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        // getDir creates the app-private directory if it is missing. Its path becomes the
        // WebView's geolocation database location.
        String dir = requireActivity().getApplicationContext().getDir("earth_database", Context.MODE_PRIVATE).getPath();
        //设置定位的数据库路径
        webview.getSettings().setGeolocationDatabasePath(dir);
        webview.getSettings().setDomStorageEnabled(true);

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted only to an origin with the same scheme, host and port as
                // MAP_PAGE_URL. Because retain is false, the grant is not remembered and the
                // prompt comes back on the next request.
                callback.invoke(origin,isMapPageOrigin(origin),false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                if(url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                }else if(url.startsWith("velrinix://mapType=")){
                    if(userInfo == null){
                        showLoginAlert();
                    }else{
                        // Gate shared by all four actions: VIP passes; otherwise freeCount 0, 1 or
                        // 2 passes with a free-trial toast; 3 or more opens PayActivity. For
                        // example, freeCount 2 is allowed and 3 is sent to pay.
                        int freeCount = CommonUtils.getFreeCount();
                        if(BaseApplication.isVip()) {
                            if(url.contains("velrinix://mapType=1")) {
                                showToast("普通街道视图");
                            }
                            if(url.contains("velrinix://mapType=0")) {
                                showToast("卫星视图");
                            }
                        } else if(freeCount<3) {
                            showToast("免费试用");
                            if(url.contains("velrinix://mapType=1")) {
                                showToast("普通街道视图");
                            }
                            if(url.contains("velrinix://mapType=0")) {
                                showToast("卫星视图");
                            }
                        } else{
                            goPayActivity();
                        }
                    }
                    return true;
                }else if(url.startsWith("velrinix://locationButtonClick")){
                    if(userInfo != null) {
                        int freeCount = CommonUtils.getFreeCount();
                        if(BaseApplication.isVip()) {
                            // With the default position this loads
                            // "javascript:setMapCenterAndZoom(116.403909,39.914409,17);updateUserMarker(116.403909,39.914409);",
                            // which centres the map at zoom 17 and moves the marker.
                            view.loadUrl("javascript:setMapCenterAndZoom("+mCurrentLon+","+mCurrentLat+",17);"+"updateUserMarker("+mCurrentLon+","+mCurrentLat+");");
                        } else if(freeCount<3) {
                            showToast("免费试用");
                            view.loadUrl("javascript:setMapCenterAndZoom("+mCurrentLon+","+mCurrentLat+",17);"+"updateUserMarker("+mCurrentLon+","+mCurrentLat+");");
                        } else {
                            goPayActivity();
                        }
                    } else {
                        showLoginAlert();
                    }
                    return true;
                }else if(url.startsWith("velrinix://toSearchView")){
                    if(userInfo == null) {
                        showLoginAlert();
                    } else {

                        int freeCount = CommonUtils.getFreeCount();
                        if(BaseApplication.isVip()) {
                            Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                            // The current position goes on the query string, for example
                            // "?lng=116.403909&lat=39.914409".
                            intent.putExtra("url",AppConfig.SEARCH_PAGE_URL + "?lng=" + mCurrentLon + "&lat=" + mCurrentLat);
                            intent.putExtra("name","智能搜索");
                            startActivity(intent);
                        } else if(freeCount<3) {
                            showToast("免费试用");
                            Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                            intent.putExtra("url",AppConfig.SEARCH_PAGE_URL + "?lng=" + mCurrentLon + "&lat=" + mCurrentLat);
                            intent.putExtra("name","智能搜索");
                            startActivity(intent);

                        } else {
                            goPayActivity();
                        }
                    }
                    return true;
                }else if(url.startsWith("velrinix://toStreetView")){
                    if(userInfo == null) {
                        showLoginAlert();
                    } else {
                        int freeCount = CommonUtils.getFreeCount();
                        if(BaseApplication.isVip()) {
                            // The coordinates come from the clicked URL itself, not from the
                            // device position. A missing parameter yields null, and 0.0 is passed
                            // as the fallback to convertToDouble.
                            String lng = readValueFromUrlStrByParamName(url,"lng");
                            String lat = readValueFromUrlStrByParamName(url,"lat");
                            Intent intent = new Intent(view.getContext(), StreetActivity.class);
                            intent.putExtra("lat",CommonUtils.convertToDouble(lat,0.0));
                            intent.putExtra("lon",CommonUtils.convertToDouble(lng,0.0));
                            startActivity(intent);

                        } else if(freeCount<3) {
                            showToast("免费试用");
                            String lng = readValueFromUrlStrByParamName(url,"lng");
                            String lat = readValueFromUrlStrByParamName(url,"lat");
                            Intent intent = new Intent(view.getContext(), StreetActivity.class);
                            intent.putExtra("lat",CommonUtils.convertToDouble(lat,0.0));
                            intent.putExtra("lon",CommonUtils.convertToDouble(lng,0.0));
                            startActivity(intent);

                        } else {
                            goPayActivity();
                        }

                    }
                    return true;
                } else{
                    // Any other URL is loaded in the same WebView. Returning true keeps the page
                    // from being handed to another app.
                    view.loadUrl(url);
                    return true;
                }


            }

            public String readValueFromUrlStrByParamName(String urlStr, String paramName){
                String retIdentify = null;
                String orignStr = urlStr;
                if(orignStr != null && orignStr.length() > 0){
                    int markIndex = orignStr.indexOf("?");
                    if(markIndex >= 0){
                        orignStr = orignStr.substring(markIndex+1);
                    }
                    String[] fields = orignStr.split("&");
                    if(fields != null && fields.length > 0){
                        String identifyPrefix = paramName + "=";
                        for(String oneField : fields){
                            if(oneField.indexOf(identifyPrefix) == 0){
                                retIdentify = oneField.substring(identifyPrefix.length());
                                break;
                            }
                        }
                    }
                }
                return retIdentify;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                webViewLoadFinished = true;
                // The default longitude is non-zero, so this injection runs on every page finish,
                // including each reload from onResume, unless a fix reported a longitude of
                // exactly 0.
                if(mCurrentLon != 0){
                    view.loadUrl("javascript:setMapCenterAndZoom("+mCurrentLon+","+mCurrentLat+",17);"+"updateUserMarker("+mCurrentLon+","+mCurrentLat+");");
                }
                // Calls the page's own setCookies function with the fixed pair 'app' and '1'.
                view.loadUrl("javascript:setCookies('app','1');");

                if(view.canGoBack()){
                    buttonBack.setVisibility(View.VISIBLE);
                }else{
                    buttonBack.setVisibility(View.GONE);
                }
            }

        });
        webview.loadUrl(AppConfig.MAP_PAGE_URL);

        buttonBack = view.findViewById(R.id.navigation_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webview.goBack(); // 返回前一个页面
            }
        });
        TextView titleView = view.findViewById(R.id.navigation_title);
        titleView.setText("地图");
        // Below API 23 there is no runtime permission step, so the config request and location
        // start run directly. On 23 and later, checkPermission runs only on the first launch of a
        // calendar day; otherwise startLocation simply returns if coarse location is not granted.
        if(userInfo == null){
            // onResume shows no second dialog while this one is open.
            this.loginAlert = true;
            this.showLoginAlert();
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){ //判断安卓版本大于等于6.0
            if (canCheckPermission()) {
                checkPermission();
            }else{
                this.requestConfig();
                startLocation();
            }

        }else{
            this.requestConfig();
            startLocation();
        }

        return view;
    }

    private static boolean isMapPageOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri page = Uri.parse(AppConfig.MAP_PAGE_URL);
        Uri requested = Uri.parse(origin);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(requested.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(requested.getHost())
                && page.getPort() == requested.getPort();
    }

    public void goPayActivity(){
        Intent intent = new Intent(getContext(), PayActivity.class);
        startActivity(intent);
    }
    /**
     * Has only a confirm button, which opens LoginActivity and clears loginAlert. The URL handlers
     * call it without setting loginAlert.
     */
    public void showLoginAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("登录提示");
        builder.setMessage("登录以后使用APP全部功能。");
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goLoginActivity();
                loginAlert = false;
            }
        });
        builder.show();
    }
    public void goLoginActivity(){
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the user's uid, or an empty string when signed out. The call is asynchronous, and
     * BaseApplication.config is replaced only when both the body and its config are non-null, so a
     * failure or an empty reply keeps the previous value.
     */
    public void requestConfig(){
        String version = CommonUtils.getVersion();
        String channelName = CommonUtils.getChannelName();
        String oauthUserId = "";
        if(this.userInfo != null) {
            oauthUserId = this.userInfo.getUid();
        }

        //开始请求
        ApiService.getInstance().getConfig(oauthUserId,version,channelName).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                //请求成功回调

                ConfigResp resp = response.body();
                if (resp != null && resp.config != null) {
                    BaseApplication.config = resp.config;
                }
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                //请求失败回调
                t.printStackTrace();
                Log.d(TAG,"接口报错");
            }
        });
    }
    // 定位：记下当前位置，首次定位且地图已加载时把地图移到当前位置
    public void startLocation(){
        // Without coarse location nothing is registered, and the method returns silently.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Every currently enabled provider is registered with the same listener, at a minimum of
        // 10000 ms and 10 m between updates. onDestroy removes them all through that one listener.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 10000, 10, locationListener);
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();
            // A fix that arrives before the page has finished loading only updates the fields;
            // onPageFinished then injects the stored position.
            if (isFirstLoc && webViewLoadFinished) {
                isFirstLoc = false;
                webview.loadUrl("javascript:setMapCenterAndZoom("+mCurrentLon+","+mCurrentLat+",17);"+"updateUserMarker("+mCurrentLon+","+mCurrentLat+");");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    // 需要进行检测的权限数组
    String[] sPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Rebuilt from scratch on each checkPermission call, so it holds only the permissions not yet
     * granted.
     */
    List<String> mPermissionList = new ArrayList<>();
    private static final int REQUEST_PERMISSIONS = 1000;
    /**
     * 动态权限申请
     */
    private void checkPermission() {
        //  逐个判断是否还有未通过的权限
        mPermissionList.clear();
        for (int i = 0; i < sPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getContext(), sPermissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(sPermissions[i]);
            }
        }
        //  申请权限
        if (!mPermissionList.isEmpty()) {
            //有权限没有通过，需要申请
            this.showAlert();
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS);
        } else {
            //说明权限都已经通过，可以做你想做的事情了
            this.requestConfig();
            startLocation();
        }
    }

    public void showAlert(){
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tips,null);

        // A one-element array lets the delayed Runnable set the reference to null after removing
        // the view, so the view is removed only once.
        final WindowManager[] windowManager = {(WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE)};
        if (windowManager[0] == null) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        //设置flag
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Not touchable, not focusable and not touch-modal, so all input passes through the
        // overlay to whatever lies beneath it.
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags = flags;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP;
        // Measured in pixels: 30 below the top edge and 119 tall.
        params.y = 30;
        params.height = 119;
        params.windowAnimations=R.style.popwindowAnimStyle;

        windowManager[0].addView(contentView ,params);

        // The overlay is removed 5000 ms after it is added.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (windowManager[0] != null) {
                    windowManager[0].removeViewImmediate(contentView);
                    windowManager[0] = null;
                }
            }
        }, 1000*5);
    }

    /**
     * Reads the date saved last time, then always saves today's date, so the method returns true
     * only on the first call of each calendar day. For example, a saved "" gives true, and a
     * second call the same day gives false. The date comes from the device's default time zone.
     */
    public boolean canCheckPermission(){
        SharedPreferences sharedreferences = this.getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        String cpString = sharedreferences.getString("can_checked_permission", "");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        String format = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        Log.d(TAG,"canCheckPermission:"+format);
        SharedPreferences.Editor editor = sharedreferences.edit();//获取编辑器
        editor.putString("can_checked_permission", format);
        editor.apply();
        return !cpString.equals(format);
    }

    /**
     * Returns the installed versionName, or "1.1" if the package lookup throws.
     */
    public String getVersion() {
        try {
            return this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(),0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.1";
    }
    private void showToast(String content) {

        Toast.makeText(this.getActivity(), content, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause to mark the page's visible period for
        // analytics.
        MobclickAgent.onResume(this.getActivity());
        if(AGConnectAuth.getInstance()!=null){
            userInfo=AGConnectAuth.getInstance().getCurrentUser();
        }
        // A signed-in user gets a fresh config and a page reload on every resume. The reload fires
        // onPageFinished again, which re-injects the stored position.
        if(userInfo != null) {
            this.requestConfig();
            webview.loadUrl(AppConfig.MAP_PAGE_URL);
        } else if(!this.loginAlert) {
            this.loginAlert = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("登录提示");
            builder.setMessage("请您登录后使用APP完整功能.");
            builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                    loginAlert = false;
                }
            });
            builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    System.out.println("点了取消");
                    webview.loadUrl(AppConfig.MAP_PAGE_URL);
                    loginAlert = false;
                }
            });
            builder.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this.getActivity());
    }
}
