/*
 * Hosts three tab fragments in one container under a bottom navigation bar, and also handles the
 * back-press exit, permission results and analytics session calls. onCreate fixes portrait
 * orientation, theme and layout, starts the analytics SDK, then either takes back fragments the
 * fragment manager restored or adds the home tab. Each tab selection calls hideAllFrag first and
 * then the matching show method. That method creates its fragment if needed, adds it at most once
 * through addFrag, and shows it in a separate transaction. The three fragment fields are the state
 * that every one of these paths reads and fills.
 */
package net.velrinix.scenemap;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * Hosts the bottom navigation. The tabs share one container and are switched by hide/show, so a
 * fragment keeps its state once it has been added.
 */
public class MasterActivity extends AppCompatActivity {

    /**
     * Log tag for the debug lines written when the map and set tabs are shown.
     */
    public static final String TAG ="XDY";
    BottomNavigationView navigation;

    private HomeFragment homeFrag;  //首页
    private MapFragment mapFrag;   //地图
    private MeFragment setFrag;   //我的

    /**
     * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
     * always count as more than 2000 ms ago.
     */
    private long exitTime = 0;

    /**
     * The back key never reaches the default handling, so it does not close the activity directly;
     * every other key goes to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Double-press exit: a press more than 2000 ms after the last prompt shows a toast and
     * restarts the window. A press within it finishes the activity and ends the process. Example:
     * a prompt at 10000 and a press at 11500 give 1500, so the app exits; a press at 12500 instead
     * shows a new prompt.
     */
    public void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme is set before setContentView so the inflated layout uses it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_master);

        // Analytics must be initialized before onResume reports a session.
        UMConfigure.init(this.getApplicationContext(),UMConfigure.DEVICE_TYPE_PHONE,null);

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // After a recreate the restored tabs are taken back with their shown or hidden state.
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            if (frag instanceof HomeFragment) {
                homeFrag = (HomeFragment) frag;
            } else if (frag instanceof MapFragment) {
                mapFrag = (MapFragment) frag;
            } else if (frag instanceof MeFragment) {
                setFrag = (MeFragment) frag;
            }
        }
        // Otherwise home is added and shown first. The other tabs are created only on first
        // selection.
        if (homeFrag == null) {
            setDefaultFrag();
        }
    }

    /**
     * Tab selections always go through this one listener, so hiding and showing stay paired.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // 把所有的 Frag 都隐藏，再根据用户点击的 Menu 来选择性地显示对应的 Frag
            hideAllFrag();

            switch (item.getItemId()) {
                case R.id.navigation_home:
                    showHomePage();
                    return true;

                case R.id.navigation_earth:
                    showMapPage();
                    return true;

                case R.id.navigation_me:
                    showSetPage();
                    return true;

            }
            // hideAllFrag already ran, so an unknown id leaves every tab hidden, and returning
            // false keeps the item unselected.
            return false;
        }
    };

    // 初始化界面默认选中首页
    private void setDefaultFrag(){
        // Both the add and the show are committed as separate transactions; they run in commit
        // order, so the show applies to an added fragment.
        if(homeFrag == null){
            homeFrag = new HomeFragment();
        }
        addFrag(homeFrag);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(homeFrag).commit();
    }

    /**
     * The isAdded check lets a show method call this on every selection without adding the same
     * fragment twice; an empty transaction is still committed.
     */
    private void addFrag(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragment != null && !fragment.isAdded()) {
                fragmentTransaction.add(R.id.main_content, fragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * mapFrag and setFrag stay null until their tab is first opened; hideFrag skips null.
     */
    private void hideAllFrag() {
        hideFrag(homeFrag);
        hideFrag(mapFrag);
        hideFrag(setFrag);
    }

    /**
     * Each fragment is hidden in its own transaction; null or not-yet-added fragments get an empty
     * commit.
     */
    private void hideFrag(Fragment frag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (frag != null && frag.isAdded()) {
            fragmentTransaction.hide(frag);
        }
        fragmentTransaction.commit();
    }

    /**
     * Same steps as setDefaultFrag, used when the home tab is reselected.
     */
    public void showHomePage() {
        if (homeFrag == null) {
            homeFrag = new HomeFragment();
        }
        addFrag(homeFrag);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(homeFrag).commit();
    }

    public void showMapPage() {
        if (mapFrag == null) {
            mapFrag = new MapFragment();
        }
        addFrag(mapFrag);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(mapFrag).commit();
        Log.d(TAG, "navigation_earth");
    }

    public void showSetPage() {
        if(setFrag == null){
            setFrag = new MeFragment();
        }
        addFrag(setFrag);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(setFrag).commit();
        Log.d(TAG, "navigation_set");
    }

    /**
     * onCreate always leaves homeFrag set, so it is available here. Only denials for which the
     * system still allows a rationale produce a message, and each such denial shows one. A
     * permanently denied permission shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    homeFrag.showToast("请允许定位存储等权限，否则无法使用");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Analytics session calls are paired: resume here, pause in onPause.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
