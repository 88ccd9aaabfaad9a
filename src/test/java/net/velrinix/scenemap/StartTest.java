/*
 * Covers the first-run agreement screen and the main screen's tabs. SplashActivity shows the
 * agreement until continue is pressed. Continue finishes the splash and starts MasterActivity, and
 * later launches skip straight through. Refusing and the two agreement links are driven by calling
 * the click handlers directly. The tab test checks that switching tabs hides and shows the two
 * fragments it added, rather than replacing them.
 */
package net.velrinix.scenemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.agconnect.AGConnectInstance;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchShowsAgreementThenContinueOpensHomeAndLaterLaunchesSkipIt() {
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layoutView).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_continue).getVisibility());
        // Before the user agrees, the splash starts nothing.
        assertNull(nextIntent());

        click(splash, R.id.btn_continue);
        assertTrue(splash.isFinishing());
        // The SDK instance is only checked after agreeing, since continue is where it becomes
        // available.
        assertNotNull(AGConnectInstance.getInstance());
        MasterActivity master = next(MasterActivity.class);
        BottomNavigationView navigation = master.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        WebView page = master.findViewById(R.id.webview);
        assertEquals(AppConfig.HOME_PAGE_URL, shadowOf(page).getLastLoadedUrl());
        assertEquals("街景", text(master.findViewById(R.id.main_content), R.id.navigation_title));

        // The agreement recorded by the first continue still holds here, so the layout is hidden
        // and the splash finishes and starts the main screen on its own.
        SplashActivity again = start(SplashActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.layoutView).getVisibility());
        assertTrue(again.isFinishing());
        nextIntent(MasterActivity.class);
    }

    @Test
    public void refusingAsksOnceMoreAndAgreeingThereEnters() {
        SplashActivity splash = start(SplashActivity.class);
        // The refuse handler is called directly; the view argument is only a parameter it
        // receives.
        splash.onBtnRefuseClick(splash.findViewById(R.id.btn_continue));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了更好地保护您的合法权益，请您阅读并同意用户协议和隐私政策。", shadowOf(dialog).getMessage());
        // Agreeing in the second prompt enters the app just as continue does.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        nextIntent(MasterActivity.class);
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        SplashActivity splash = start(SplashActivity.class);
        // Both link handlers accept a null view.
        splash.onBtnProtolClick(null);
        WebViewActivity protocol = next(WebViewActivity.class);
        assertEquals("用户协议", text(protocol.getWindow().getDecorView(), R.id.navigation_title));
        assertEquals(AppConfig.PROTOCOL_PAGE_URL, shadowOf((WebView) protocol.findViewById(R.id.webview)).getLastLoadedUrl());

        splash.onBtnPrivacyClick(null);
        Intent privacy = nextIntent(WebViewActivity.class);
        assertEquals(AppConfig.PRIVACY_PAGE_URL, privacy.getStringExtra("url"));
        assertEquals("隐私政策", privacy.getStringExtra("name"));
    }

    @Test
    public void tabsKeepTheirFragmentsAndBackOnceOnlyWarns() {
        MasterActivity master = start(MasterActivity.class);
        BottomNavigationView navigation = master.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> added = master.getSupportFragmentManager().getFragments();
        // Exactly two fragments exist after switching once: home at index 0 and Me at index 1.
        assertEquals(2, added.size());
        Fragment home = added.get(0);
        Fragment me = added.get(1);
        assertTrue(home.isHidden());
        assertFalse(me.isHidden());
        assertTrue(me instanceof MeFragment);

        navigation.setSelectedItemId(R.id.navigation_home);
        navigation.setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching back and forth adds no fragments, and the same Me instance is reused.
        assertEquals(added, master.getSupportFragmentManager().getFragments());
        assertSame(me, master.getSupportFragmentManager().getFragments().get(1));

        // A single back press only shows the warning toast; the activity keeps running.
        master.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", toast());
        assertFalse(master.isFinishing());
    }
}
