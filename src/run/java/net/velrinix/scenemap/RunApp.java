/*
 * Points AppConfig.API_BASE_URL at an ApiStubServer, so ApiService rebuilds its client for it. It
 * then presses SplashActivity's continue button and builds MasterActivity from the intent Splash
 * started. It waits for the server config before printing the screen, its bottom tabs and the page
 * its WebView loaded. The server is stopped in finally, even when a step throws.
 */
package net.velrinix.scenemap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.velrinix.scenemap.server.ApiStubServer;

/**
 * Starts the app as a user does, in Robolectric (its host here), with the server stand-in on
 * loopback: the launcher SplashActivity, its "continue", then the main screen. Prints what each
 * screen shows. Run it with: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        ApiStubServer server = ApiStubServer.start(0);
        AppConfig.API_BASE_URL = server.url();
        System.out.println("server stand-in: " + server.url());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println("== SplashActivity shows:");
            print(splash.getWindow().getDecorView());

            splash.onBtnContinueClick(splash.findViewById(R.id.btn_continue));
            // Nothing launches the next activity here; the started intent is read from the shadow
            // and used to build MasterActivity with the same extras.
            Intent next = shadowOf(splash).getNextStartedActivity();
            MasterActivity master = Robolectric.buildActivity(MasterActivity.class, next).setup().get();
            // Server callbacks are posted to the main looper, which runs them only when idled. The
            // loop idles it and sleeps 10 ms up to 200 times, about two seconds, and stops as soon
            // as config arrives.
            for (int i = 0; i < 200 && BaseApplication.config == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("== " + master.getClass().getSimpleName() + " shows:");
            print(master.getWindow().getDecorView());
            Menu tabs = ((BottomNavigationView) master.findViewById(R.id.navigation)).getMenu();
            for (int i = 0; i < tabs.size(); i++) {
                System.out.println("tab: " + tabs.getItem(i).getTitle() + (tabs.getItem(i).isChecked() ? " (selected)" : ""));
            }
            WebView page = master.findViewById(R.id.webview);
            System.out.println("page loaded: " + shadowOf(page).getLastLoadedUrl());
            System.out.println("server config: menu=" + (BaseApplication.config == null ? null : BaseApplication.config.menu));
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its children. Any TextView subclass,
        // buttons included, is printed only when its text is not empty.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
