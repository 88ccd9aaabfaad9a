/*
 * Tests the home and map tabs by feeding URLs to the WebViewClient that each tab installs, the way
 * a page link would reach it. Gated links ask a signed-out user to log in, then allow three free
 * tries for a signed-in user, then open the VIP centre. The map tab also asks for location
 * permission, recentres on location fixes and passes coordinates on to search and street view.
 * Geolocation is granted only to one exact origin.
 */
package net.velrinix.scenemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The home and map tabs: their pages, the gated links, the map's permission check. */
public class TabsTest extends AppTestBase {

    /**
     * showTab sets this field to the most recently built main screen, so the tests can check its
     * windows, fragments and permission requests.
     */
    private MasterActivity master;

    private WebView showTab(int tab) {
        master = start(MasterActivity.class);
        ((BottomNavigationView) master.findViewById(R.id.navigation)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // Home is the fragment at index 0, and whichever other tab is selected is the one at index
        // 1.
        View page = master.getSupportFragmentManager().getFragments().get(tab == R.id.navigation_home ? 0 : 1).getView();
        return page.findViewById(R.id.webview);
    }

    @Test
    public void homeGatesItsLinksBehindLoginThenThreeFreeTriesThenTheVipCentre() {
        WebView home = showTab(R.id.navigation_home);
        // Returning true means the app handled the link itself instead of letting the WebView load
        // it.
        assertTrue(link(home, "velrinix://toSearchView"));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录提示", shadowOf(login).getTitle());
        press(login, DialogInterface.BUTTON_POSITIVE);
        nextIntent(LoginActivity.class);

        signUp(newPhone(), "abcd1234");
        // The screen is rebuilt so that it sees the newly signed-in user.
        home = showTab(R.id.navigation_home);
        // First gated use, which shows the free-try toast; the url and the URL-encoded name become
        // extras of the scene intent.
        link(home, "velrinix://toSceneView?url=https://pano.example/1&name=%E6%95%85%E5%AE%AB");
        assertEquals("免费试用", toast());
        Intent scene = nextIntent(SceneActivity.class);
        assertEquals("https://pano.example/1", scene.getStringExtra("url"));
        assertEquals("故宫", scene.getStringExtra("name"));
        // The second and third gated uses follow. The third has no name parameter, so the name
        // extra is null.
        link(home, "velrinix://toSearchView");
        assertEquals(AppConfig.SEARCH_PAGE_URL, nextIntent(WebViewActivity.class).getStringExtra("url"));
        link(home, "velrinix://toSceneView?url=u");
        assertNull(nextIntent(SceneActivity.class).getStringExtra("name"));
        ShadowToast.reset();
        // The fourth gated use opens the VIP centre and shows no toast, because the three free
        // tries are used up.
        link(home, "velrinix://toSearchView");
        nextIntent(PayActivity.class);
        assertNull(toast());
    }

    @Test
    public void homeOpensCityPagesDialsAndGoesBackThroughItsHistory() {
        WebView home = showTab(R.id.navigation_home);
        assertEquals("街景", text(master.findViewById(R.id.main_content), R.id.navigation_title));
        link(home, "velrinix://toCityView?name=%E5%8C%97%E4%BA%AC");
        Intent city = nextIntent(WebViewActivity.class);
        assertEquals(AppConfig.CITY_PAGE_URL, city.getStringExtra("url"));
        assertEquals("北京", city.getStringExtra("name"));
        // With no name parameter, the city page still opens, with a null name extra.
        link(home, "velrinix://toCityView");
        assertNull(nextIntent(WebViewActivity.class).getStringExtra("name"));
        // Mixed content is never allowed on the home page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, home.getSettings().getMixedContentMode());

        // A tel: link becomes an ACTION_DIAL intent with the same data.
        link(home, "tel:10086");
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        link(home, "https://scenemap.velrinix.net/list.html");
        // An ordinary https link is loaded in the same WebView rather than started as an intent.
        assertEquals("https://scenemap.velrinix.net/list.html", shadowOf(home).getLastLoadedUrl());
        shadowOf(home).setCanGoBack(true);
        // The back button's visibility is updated in onPageFinished from canGoBack, so both are
        // set before the callback runs.
        shadowOf(home).getWebViewClient().onPageFinished(home, "https://scenemap.velrinix.net/list.html");
        View back = master.findViewById(R.id.navigation_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(1, shadowOf(home).getGoBackInvocations());
    }

    @Test
    public void recreatedMainScreenKeepsOneTabShownAndSwitchesTheRestoredOnes() {
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        master = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> tabs = master.getSupportFragmentManager().getFragments();
        // After recreation the fragments are restored rather than added again, so there are still
        // two and only Me is shown.
        assertEquals(2, tabs.size());
        assertTrue(tabs.get(0).isHidden());
        assertFalse(tabs.get(1).isHidden());
        ((BottomNavigationView) master.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching tabs acts on the restored fragments themselves, not on new copies.
        assertFalse(tabs.get(0).isHidden());
        assertTrue(tabs.get(1).isHidden());
    }

    @Test
    public void mapTabShowsTheMapPageAndAsksASignedOutUserToLogIn() {
        WebView map = showTab(R.id.navigation_earth);
        // The map fragment takes index 1 in the same way the Me fragment does.
        assertTrue(master.getSupportFragmentManager().getFragments().get(1) instanceof MapFragment);
        assertTrue(master.getSupportFragmentManager().getFragments().get(0).isHidden());
        assertEquals(AppConfig.MAP_PAGE_URL, shadowOf(map).getLastLoadedUrl());
        View tab = master.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("地图", ((TextView) tab.findViewById(R.id.navigation_title)).getText());
        // A signed-out user gets the login prompt as soon as the map tab opens.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录以后使用APP全部功能。", shadowOf(login).getMessage());
        press(login, DialogInterface.BUTTON_POSITIVE);
        nextIntent(LoginActivity.class);
    }

    @Test
    public void mapChecksLocationPermissionsOnceADayWithTheTipBanner() throws Exception {
        signUp(newPhone(), "abcd1234");
        showTab(R.id.navigation_earth);
        ShadowActivity.PermissionsRequest request = shadowOf(master).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        // Both the coarse and the fine location permissions are asked for in one request.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        ShadowWindowManagerImpl windows = Shadow.extract(master.getSystemService(Context.WINDOW_SERVICE));
        // The tip banner is added as its own window, so it is found among the window manager's
        // views rather than in the activity's layout.
        assertTrue(windows.getViews().stream().anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().contains("定位")));

        // A second map screen in the same test asks for nothing, so the check is not repeated.
        showTab(R.id.navigation_earth);
        assertNull(shadowOf(master).getLastRequestedPermission());
        // The test waits for the config request that the screen sent to finish.
        await(() -> BaseApplication.config != null);
    }

    @Test
    public void mapFollowsTheLocationOnceItsPermissionsAreGranted() {
        // Granting before the tab opens means no permission request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        signUp(newPhone(), "abcd1234");
        WebView map = showTab(R.id.navigation_earth);
        assertNull(shadowOf(master).getLastRequestedPermission());
        // The page must report that it finished loading before a location fix is pushed into it.
        shadowOf(map).getWebViewClient().onPageFinished(map, AppConfig.MAP_PAGE_URL);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        shadowOf((LocationManager) master.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The call passes longitude first, then latitude, then zoom 17, so latitude 31.23 and
        // longitude 121.47 give setMapCenterAndZoom(121.47,31.23,17).
        assertTrue(shadowOf(map).getLastLoadedUrl().startsWith("javascript:setMapCenterAndZoom(121.47,31.23,17);"));
        link(map, "velrinix://toSearchView");
        // The last fix is appended to the search URL as lng and lat.
        assertEquals(AppConfig.SEARCH_PAGE_URL + "?lng=121.47&lat=31.23", nextIntent(WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void mapLinksUseFreeTriesThenOpenTheVipCentre() {
        signUp(newPhone(), "abcd1234");
        WebView map = showTab(R.id.navigation_earth);
        link(map, "velrinix://mapType=1");
        // The type change shows the free-try toast first, and then the type's name as the latest
        // toast.
        assertTrue(ShadowToast.showedToast("免费试用"));
        assertEquals("普通街道视图", toast());
        ShadowToast.reset();
        link(map, "velrinix://locationButtonClick");
        assertTrue(ShadowToast.showedToast("免费试用"));
        // With no location fix, the location button centres on fixed coordinates in the same
        // longitude, latitude, zoom order.
        assertTrue(shadowOf(map).getLastLoadedUrl().startsWith("javascript:setMapCenterAndZoom(116.403909,39.914409,17);"));
        link(map, "velrinix://toStreetView?lng=121.47&lat=31.23");
        Intent street = nextIntent(StreetActivity.class);
        // The street screen gets lat and lon as double extras parsed from the link's query.
        assertEquals(31.23, street.getDoubleExtra("lat", 0), 0);
        assertEquals(121.47, street.getDoubleExtra("lon", 0), 0);
        link(map, "velrinix://mapType=0");
        // The fourth gated use after three free ones opens the VIP centre.
        nextIntent(PayActivity.class);
    }

    @Test
    public void onlyTheMapPagesOwnOriginGetsGeolocation() {
        WebView map = showTab(R.id.navigation_earth);
        // The scheme and host are compared without regard to case. An added port, plain http,
        // another host or a null origin are all refused.
        assertTrue(allowed(map, "https://scenemap.velrinix.net"));
        assertTrue(allowed(map, "HTTPS://SceneMap.velrinix.net"));
        assertFalse(allowed(map, "https://other.example"));
        assertFalse(allowed(map, "https://scenemap.velrinix.net:8443"));
        assertFalse(allowed(map, "http://scenemap.velrinix.net"));
        assertFalse(allowed(map, null));
    }

    private static boolean allowed(WebView map, String origin) {
        // The flag starts as true, so it only turns false when the client calls back with allow
        // set to false.
        boolean[] allow = {true};
        shadowOf(map).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, a, retain) -> allow[0] = a);
        return allow[0];
    }
}
