package net.velrinix.scenemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.VerifyCodeSettings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.velrinix.scenemap.server.ApiStubServer;

/** Starts the server stand-in once, signs out and clears config before each test; screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static ApiStubServer server;
    private static int phones = 0;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = ApiStubServer.start(0);
        }
        AppConfig.API_BASE_URL = server.url();
        AGConnectAuth.getInstance().signOut();
        BaseApplication.config = null;
    }

    /** Runs the main looper until done holds, for the server's answers (bounded at 10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String newPhone() {
        return String.format("1390000%04d", ++phones);
    }

    /** The code that the sign-in stand-in's SMS, the log, sent to this phone. */
    static String smsCode(String phone) {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("AGConnectAuth");
        String last = sms.get(sms.size() - 1).msg;
        assertTrue(last.contains(phone));
        return last.substring(last.length() - 6);
    }

    /** An account made through the sign-in stand-in, signed in. */
    static AGConnectUser signUp(String phone, String password) {
        AGConnectAuth auth = AGConnectAuth.getInstance();
        auth.requestVerifyCode("86", phone, new VerifyCodeSettings.Builder().build());
        auth.createUser(new PhoneUser.Builder().setCountryCode("86").setPhoneNumber(phone)
                .setVerifyCode(smsCode(phone)).setPassword(password).build());
        return auth.getCurrentUser();
    }

    /** The app's start: SplashActivity, its "continue", then the main screen. */
    static MasterActivity launch() {
        click(start(SplashActivity.class), R.id.btn_continue);
        return next(MasterActivity.class);
    }

    static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Builds the activity that the app started last, after checking which one it is. */
    static <T extends Activity> T next(Class<T> activity) {
        Intent intent = nextIntent(activity);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static Intent nextIntent(Class<?> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable resource that the view's background was set from. */
    static int backgroundId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Presses a dialog's button; the dialog hands the click on through the main looper. */
    static void press(Dialog dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Follows a link of the page as the WebView hands it to the screen's WebViewClient. */
    static boolean link(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
