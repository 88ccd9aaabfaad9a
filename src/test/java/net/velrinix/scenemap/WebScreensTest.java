/*
 * Drives the in-app web screens under Robolectric: each test builds an activity from an Intent
 * with url and name extras, feeds links to its WebView and checks the screens started, the toasts
 * and dialogs shown and whether the activity finishes. The first test covers the search page
 * before and after sign-up. The second covers the scene page, including the overlay script loaded
 * after a page finishes. The third covers how often the street screen sends a signed-up user with
 * no paid order to PayActivity. Sign-up has to happen before the activity that depends on it is
 * built.
 */
package net.velrinix.scenemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** WebViewActivity, SceneActivity and StreetActivity. */
public class WebScreensTest extends AppTestBase {

    /**
     * Builds the launch Intent that all three screens read; a null name is stored as a null extra.
     */
    private static Intent page(Class<?> screen, String url, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url).putExtra("name", name);
    }

    @Test
    public void webPageClosesWithoutAUrlAndFollowsTheSearchLinks() {
        // An empty url makes WebViewActivity finish during setup.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, page(WebViewActivity.class, "", null)).setup().get().isFinishing());

        WebViewActivity search = Robolectric.buildActivity(WebViewActivity.class, page(WebViewActivity.class, AppConfig.SEARCH_PAGE_URL, "智能搜索")).setup().get();
        WebView web = search.findViewById(R.id.webview);
        // Without a signed-in user, a search result link raises the login dialog and starts
        // nothing.
        link(web, "velrinix://searchResult?lng=121.47&lat=31.23&name=%E5%A4%96%E6%BB%A9");
        assertEquals("登录提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(nextIntent());

        // The activity is rebuilt after sign-up so that the new page sees the signed-in user.
        signUp(newPhone(), "abcd1234");
        search = Robolectric.buildActivity(WebViewActivity.class, page(WebViewActivity.class, AppConfig.SEARCH_PAGE_URL, "智能搜索")).setup().get();
        web = search.findViewById(R.id.webview);
        assertEquals("智能搜索", text(search.getWindow().getDecorView(), R.id.navigation_title));
        // The name parameter is URL-encoded UTF-8 that must come out as 外滩; lat and lng arrive as
        // the double extras lat and lon.
        link(web, "velrinix://searchResult?lng=121.47&lat=31.23&name=%E5%A4%96%E6%BB%A9");
        Intent street = nextIntent(StreetActivity.class);
        assertEquals(31.23, street.getDoubleExtra("lat", 0), 0);
        assertEquals(121.47, street.getDoubleExtra("lon", 0), 0);
        assertEquals("外滩", street.getStringExtra("name"));
        // A toSceneView link shows the trial toast and passes only the url on, so the next scene
        // has no name.
        link(web, "velrinix://toSceneView?url=https://pano.example/2");
        assertEquals("免费试用", toast());
        Intent scene = nextIntent(SceneActivity.class);
        assertEquals("https://pano.example/2", scene.getStringExtra("url"));
        assertNull(scene.getStringExtra("name"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // tel links are handed to the dialer rather than loaded in the page.
        link(web, "tel:10086");
        assertEquals(Intent.ACTION_DIAL, nextIntent().getAction());
        // noSceneData shows its toast and closes the screen.
        link(web, "velrinix://noSceneData");
        assertEquals("暂无此区域街景数据", toast());
        assertTrue(search.isFinishing());
    }

    @Test
    public void scenePageFollowsItsLinksAndRunsTheOverlayScriptUntilClosed() {
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, page(SceneActivity.class, "https://pano.example/3", "故宫")).setup();
        SceneActivity scene = controller.get();
        WebView web = scene.findViewById(R.id.webview);
        assertEquals("故宫", text(scene.getWindow().getDecorView(), R.id.navigation_title));
        assertEquals("https://pano.example/3", shadowOf(web).getLastLoadedUrl());

        // bdapi links are taken by the screen without starting anything or moving the WebView off
        // its page.
        assertTrue(link(web, "bdapi://open"));
        assertNull(nextIntent());
        assertEquals("https://pano.example/3", shadowOf(web).getLastLoadedUrl());
        link(web, "velrinix://searchResult?lng=1.5&lat=2.5&name=%E5%8C%97%E4%BA%AC");
        assertEquals("北京", nextIntent(StreetActivity.class).getStringExtra("name"));
        link(web, "velrinix://toSceneView?url=https://pano.example/4");
        Intent next = nextIntent(SceneActivity.class);
        assertEquals("https://pano.example/4", next.getStringExtra("url"));
        assertNull(next.getStringExtra("name"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        link(web, "tel:10086");
        assertEquals(Intent.ACTION_DIAL, nextIntent().getAction());

        // onPageFinished is called by hand, and 300 ms of main-looper time passes before the
        // overlay script shows up as a javascript: load.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pano.example/3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:var script"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("bullet-button"));

        link(web, "velrinix://noSceneData");
        assertEquals("暂无此区域街景数据", toast());
        assertTrue(scene.isFinishing());
        // After destroy, about:blank must stay the last load a second later, so no overlay script
        // lands on a closed screen.
        controller.pause().stop().destroy();
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void streetSendsAnUnpaidUserToTheVipCentreAtMostOnceAMinute() throws Exception {
        // While more than 50 s of the wall-clock minute has gone, the test sleeps; at 12:00:55 it
        // waits about 5 s until 12:01:00, leaving room for both starts.
        while (System.currentTimeMillis() % 60000 > 50000) {
            Thread.sleep(100); // both checks in one minute
        }
        signUp(newPhone(), "abcd1234");
        StreetActivity street = start(StreetActivity.class);
        assertEquals("街景", text(street.getWindow().getDecorView(), R.id.navigation_title));
        // The redirect comes from background work, so the test waits for any started activity
        // before checking that it is PayActivity.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextIntent(PayActivity.class);

        start(StreetActivity.class);
        // The second start reports status 0 again, giving two matching XDY log lines, but must
        // start nothing within the same minute.
        await(() -> ShadowLog.getLogsForTag("XDY").stream().filter(l -> l.msg.equals("payStatusResp.status=0")).count() == 2);
        assertNull(nextIntent());
    }
}
