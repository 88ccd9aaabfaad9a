/*
 * Runs the VIP purchase screen for the signed-in user. Each onResume re-reads the current user and
 * sends the user to login if there is none; otherwise it refreshes the payment list and VIP status
 * from the server, which also picks up the result after returning from WeChat. Paying creates an
 * order on the server, hands the returned signed fields to the WeChat SDK, and refreshes the list.
 * Server callbacks run on the main thread through ApiService's executor, so they update views and
 * show toasts directly.
 */
package net.velrinix.scenemap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;

import net.velrinix.scenemap.adapter.PayListAdapter;
import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.model.PayListResp;
import net.velrinix.scenemap.model.PayStatusResp;
import net.velrinix.scenemap.model.WXCodeResp;
import net.velrinix.scenemap.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * VIP会员中心：微信支付开通会员，显示支付记录和会员状态
 */
public class PayActivity extends AppCompatActivity {

    public static final String TAG = "XDY";

    private AGConnectUser userInfo;
    private PayListAdapter adapter;
    private TextView tvVipStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        TextView titleView = findViewById(R.id.navigation_title);
        titleView.setText("VIP会员中心");
        tvVipStatus = findViewById(R.id.tv_vip_status);
        TextView tvPrice = findViewById(R.id.tv_price);
        // VIP_PRICE is in fen; it goes through PayListAdapter.div with 100 and 2, and %.2f then
        // prints the result behind the yuan sign.
        tvPrice.setText(String.format(Locale.CHINA, "VIP会员 ¥%.2f", PayListAdapter.div(AppConfig.VIP_PRICE, 100, 2)));

        adapter = new PayListAdapter(this);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume rather than once in onCreate, so a login completed on
        // LoginActivity takes effect when the user comes back here.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        if (userInfo == null) {
            // goLoginActivity does not finish this screen, so it is resumed and checked again
            // after the login screen closes.
            goLoginActivity();
            return;
        }
        getPayList();
        getPayStatus();
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onBtnVipProtolClick(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", AppConfig.VIP_PROTOCOL_PAGE_URL);
        intent.putExtra("name", "VIP会员协议");
        startActivity(intent);
    }

    public void onPayClick(View view) {
        // userInfo is set only in onResume, so a click before any successful lookup goes to login
        // instead of ordering.
        if (userInfo == null) {
            goLoginActivity();
            return;
        }
        ApiService.getInstance().createOrder(userInfo.getUid(), AppConfig.VIP_PRICE, CommonUtils.getChannelName()).enqueue(new Callback<WXCodeResp>() {
            @Override
            public void onResponse(Call<WXCodeResp> call, Response<WXCodeResp> response) {
                WXCodeResp resp = response.body();
                // Retrofit gives a null body for a non-2xx reply. Either that or a missing
                // prepayid stops here, before WeChat is called.
                if (resp == null || resp.prepayid == null) {
                    Toast.makeText(PayActivity.this, "下单失败.", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendPayReq(resp);
                // The list is refreshed right after the order is created, before the payment
                // result is known.
                getPayList();
            }

            @Override
            public void onFailure(Call<WXCodeResp> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(PayActivity.this, "网络错误.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 调起微信支付，结果在回到本页时由 getPayStatus 查询
    private void sendPayReq(WXCodeResp resp) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, resp.appid);
        PayReq req = new PayReq();
        req.appId = resp.appid;
        req.partnerId = resp.partnerid;
        req.prepayId = resp.prepayid;
        req.packageValue = resp.packageValue;
        req.nonceStr = resp.noncestr;
        req.timeStamp = resp.timestamp;
        req.sign = resp.sign;
        // sendReq returns false when the request cannot be handed over; that is the only failure
        // reported here.
        if (!api.sendReq(req)) {
            Toast.makeText(this, "未能打开微信支付.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dereferences userInfo, so it must be called only after a current user has been found, as
     * onResume and onPayClick ensure.
     */
    public void getPayList() {
        ApiService.getInstance().getPayList(userInfo.getUid()).enqueue(new Callback<PayListResp>() {
            @Override
            public void onResponse(Call<PayListResp> call, Response<PayListResp> response) {
                PayListResp resp = response.body();
                if (resp != null && resp.list != null) {
                    adapter.addItem(resp.list);
                }
            }

            @Override
            public void onFailure(Call<PayListResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public void getPayStatus() {
        ApiService.getInstance().getPayStatus(userInfo.getUid()).enqueue(new Callback<PayStatusResp>() {
            @Override
            public void onResponse(Call<PayStatusResp> call, Response<PayStatusResp> response) {
                PayStatusResp resp = response.body();
                if (resp == null) {
                    return;
                }
                Log.d(TAG, "payStatusResp.status=" + resp.status);
                // Only status 1 counts as opened; 0 or any other value shows the not-opened text,
                // and a missing body leaves the label unchanged.
                tvVipStatus.setText(resp.status == 1 ? "VIP会员已开通" : "VIP会员未开通");
            }

            @Override
            public void onFailure(Call<PayStatusResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void goLoginActivity() {
        Toast.makeText(this, "请先登录.", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, LoginActivity.class));
    }
}
