/*
 * Follows a VIP purchase from order to paid state. The VIP centre lists the user's orders from the
 * server. The server's markPaid changes the order, and a freshly started screen fetches it again
 * and shows it paid, after which config reports VIP and gated links stop using free tries. The
 * last test shows that a failed config request leaves the held config unchanged.
 */
package net.velrinix.scenemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.huawei.agconnect.auth.AGConnectUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.server.ApiStubServer;
import net.velrinix.scenemap.utils.CommonUtils;

/** The VIP centre, and the VIP state that the server's config gives once an order is paid. */
public class VipTest extends AppTestBase {

    @Test
    public void payingCreatesAnUnpaidOrderThatShowsPaidOnceWeChatPayHasPaidIt() throws Exception {
        AGConnectUser user = signUp(newPhone(), "abcd1234");
        MeTest.row(MeTest.showMe(), 0);
        PayActivity pay = next(PayActivity.class);
        assertEquals("VIP会员 ¥38.00", text(pay.getWindow().getDecorView(), R.id.tv_price));
        // The status comes from the server's answer, so the test waits for it.
        await(() -> text(pay.getWindow().getDecorView(), R.id.tv_vip_status).equals("VIP会员未开通"));

        click(pay, R.id.btn_pay);
        ListView orders = pay.findViewById(R.id.listView);
        // The order is created on the server before the payment app is opened, so it appears even
        // though opening payment fails.
        await(() -> orders.getAdapter().getCount() == 1);
        assertEquals("未能打开微信支付.", toast()); // no WeChat app here: the order stays unpaid
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("未支付", text(row, R.id.title));
        assertEquals("¥38.00", text(row, R.id.total));
        assertTrue(text(row, R.id.subtitle).startsWith("下单时间 20"));

        // Marking the order paid changes only the server; a new PayActivity fetches the orders
        // again to show the change.
        server.markPaid(user.getUid());
        PayActivity again = start(PayActivity.class);
        ListView paid = again.findViewById(R.id.listView);
        await(() -> paid.getAdapter().getCount() == 1 && text(again.getWindow().getDecorView(), R.id.tv_vip_status).equals("VIP会员已开通"));
        row = paid.getAdapter().getView(0, null, paid);
        assertEquals("支付成功", text(row, R.id.title));
        assertTrue(text(row, R.id.subtitle).startsWith("支付时间 20"));
    }

    @Test
    public void signedOutTheVipCentreSendsToLogin() {
        start(PayActivity.class);
        assertEquals("请先登录.", toast());
        nextIntent(LoginActivity.class);
    }

    @Test
    public void aPaidUserIsVipAndItsGatedLinksUseNoFreeTry() throws Exception {
        AGConnectUser user = signUp(newPhone(), "abcd1234");
        // execute() sends the order request synchronously, so the order exists before markPaid
        // runs.
        ApiService.getInstance().createOrder(user.getUid(), AppConfig.VIP_PRICE, "official").execute();
        server.markPaid(user.getUid());
        View vipMe = MeTest.showMe();
        await(() -> text(vipMe, R.id.tv_vip_status).equals("VIP会员已开通"));
        assertEquals("VIP会员(已开通)", MeTest.rowName(vipMe, 0));

        MasterActivity master = start(MasterActivity.class);
        WebView home = master.findViewById(R.id.webview);
        // Four gated links in a row all open search, more than the three free tries would allow.
        for (int i = 0; i < 4; i++) {
            link(home, "velrinix://toSearchView");
            nextIntent(WebViewActivity.class);
        }
        assertFalse(ShadowToast.showedToast("免费试用"));
        // The count is still 0 because VIP uses never increment it.
        assertEquals(0, CommonUtils.getFreeCount());

        ConfigResp.Config vip = BaseApplication.config;
        // Starting SceneActivity requests config again; a new object replacing the one held shows
        // that the request completed.
        Robolectric.buildActivity(SceneActivity.class).setup();
        await(() -> BaseApplication.config != vip);
        assertTrue(BaseApplication.isVip());
    }

    @Test
    public void aFailedConfigRequestKeepsThePreviousConfig() throws Exception {
        signUp(newPhone(), "abcd1234");
        // A server that is started and then stopped gives an address with nothing listening, so
        // the request fails.
        ApiStubServer stopped = ApiStubServer.start(0);
        stopped.stop();
        AppConfig.API_BASE_URL = stopped.url();
        ConfigResp.Config previous = new ConfigResp.Config();
        previous.vip = 1;
        BaseApplication.config = previous;
        start(MasterActivity.class);
        // The failure is noticed through the log message that the error handler writes under this
        // tag.
        await(() -> ShadowLog.getLogsForTag("XDY").stream().anyMatch(l -> l.msg.equals("接口报错")));
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier config object is kept rather than cleared.
        assertSame(previous, BaseApplication.config);
    }
}
