/*
 * Walks the Me tab through the real start path: launch passes the splash screen, showMe selects
 * the tab and idles the main looper so the fragment change commits, and row and rowName build rows
 * straight from the list's adapter. The first test checks the signed-out labels and the redirects
 * to login. The second signs up a phone account, then checks the masked number, the row label that
 * arrives from the server and the screen each row opens.
 */
package net.velrinix.scenemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Me tab: its top row, its six menu rows and the server's label for row 0. */
public class MeTest extends AppTestBase {

    static View showMe() {
        MasterActivity master = launch();
        ((BottomNavigationView) master.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        // The Me fragment sits at index 1 because the home fragment is added first when the main
        // screen starts.
        return master.getSupportFragmentManager().getFragments().get(1).getView();
    }

    static void row(View me, int position) {
        ListView list = me.findViewById(R.id.listView);
        // The row view is built from the adapter, so no layout pass is needed; the position also
        // serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String rowName(View me, int position) {
        ListView list = me.findViewById(R.id.listView);
        return text(list.getAdapter().getView(position, null, list), R.id.name);
    }

    @Test
    public void signedOutTheTopRowAndTheVipRowAskToLogIn() {
        View me = showMe();
        assertEquals("注册/登录", text(me, R.id.tv_nick_name));
        assertEquals("点击登录账号", text(me, R.id.tv_vip_status));
        me.findViewById(R.id.topView).performClick();
        nextIntent(LoginActivity.class);
        row(me, 0);
        assertEquals("请先登录.", toast());
        nextIntent(LoginActivity.class);
    }

    @Test
    public void signedInItShowsTheUserAndTheServersLabelAndOpensEachRow() throws Exception {
        String phone = newPhone();
        signUp(phone, "abcd1234");
        View me = showMe();
        // For example, 13900000001 shows as "139****0001": the first three and the last four
        // digits are kept.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(me, R.id.tv_nick_name));
        assertEquals("开通会员畅享全部功能", text(me, R.id.tv_vip_status));
        // Row 0's label changes only after the config request is answered and posted back to the
        // main looper, so one idle is not enough.
        await(() -> rowName(me, 0).equals("开通VIP会员"));
        assertEquals(0, BaseApplication.config.vip);

        me.findViewById(R.id.topView).performClick();
        nextIntent(UserActivity.class);
        row(me, 0);
        nextIntent(PayActivity.class);
        row(me, 1); // the WeChat share request, sent to no WeChat app here
        // Nothing is started, so the next started intent is null.
        assertNull(nextIntent());
        String[][] pages = {{AppConfig.HELP_PAGE_URL, "使用帮助"}, {AppConfig.PRIVACY_PAGE_URL, "隐私政策"}, {AppConfig.PROTOCOL_PAGE_URL, "用户协议"}};
        for (int i = 0; i < pages.length; i++) {
            row(me, i + 2);
            Intent page = nextIntent(WebViewActivity.class);
            assertEquals(pages[i][0], page.getStringExtra("url"));
            assertEquals(pages[i][1], page.getStringExtra("name"));
        }

        // Row 5 opens a dialog rather than an activity, so it is read from the latest dialog.
        row(me, 5);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.0.official", text(about.getWindow().getDecorView(), R.id.version));
        assertEquals(AppConfig.ICP_CODE, text(about.getWindow().getDecorView(), R.id.icp));
        about.findViewById(R.id.icp).performClick();
        assertEquals("https://beian.miit.gov.cn/#/home", nextIntent().getDataString());
    }
}
