/*
 * Builds the "me" tab: a fixed six-row menu, the signed-in user's name and VIP line, and a remote
 * config request. onCreateView reads the current user, sends header taps to the user or login
 * screen, fills the list from getData, sizes it to its rows and requests config. The config
 * callback stores the config in BaseApplication, may relabel the first row and refreshes the VIP
 * line. onResume re-reads the user on every resume and, when signed in, requests config again, so
 * a first display with a signed-in user sends two requests. The userInfo field is refreshed in
 * three places and read by the menu and status code.
 */
package net.velrinix.scenemap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.velrinix.scenemap.adapter.SetAdapter;
import net.velrinix.scenemap.api.ApiService;
import net.velrinix.scenemap.bean.SetBean;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.utils.CommonUtils;
import net.velrinix.scenemap.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeFragment extends Fragment
{
	private View topView;
	private ListView listView;
	/**
	 * Rows built by getData; a row's index is the position toNewActivity branches on.
	 */
	List list;
	SetAdapter adapter;
	TextView mtvNickName;
	TextView mtvVipStatus;
	/**
	 * Last user read from the auth SDK, or null when signed out.
	 */
	private AGConnectUser userInfo;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, container, false);


		if (AGConnectAuth.getInstance() != null)
			userInfo = AGConnectAuth.getInstance().getCurrentUser();

		topView = view.findViewById(R.id.topView);
		topView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The user is read again at tap time, so a sign-in or sign-out since the view was
				// built picks the right screen.
				if (AGConnectAuth.getInstance() != null)
					userInfo = AGConnectAuth.getInstance().getCurrentUser();

				if (userInfo != null) {
					Intent intent = new Intent(view.getContext(), UserActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(view.getContext(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		listView = view.findViewById(R.id.listView);
		TextView tvTitle = view.findViewById(R.id.navigation_title);
		tvTitle.setText("我的");

		mtvNickName = view.findViewById(R.id.tv_nick_name);
		mtvVipStatus = view.findViewById(R.id.tv_vip_status);
		
		// getData also assigns the list field that the config callback later edits before calling
		// notifyDataSetChanged.
		adapter = new SetAdapter(getActivity(), R.layout.set_item, getData());
		listView.setAdapter(adapter);

		// Fixes the list height to the sum of its rows so every row shows without the list
		// scrolling itself.
		expandListViewHeight(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				toNewActivity(position);
			}
		});

		requestConfig();

		return view;

	}

	/**
	 * Sent asynchronously through Retrofit's enqueue; a signed-out user sends an empty uid.
	 */
	public void requestConfig() {
		// 获取版本号
		String version = CommonUtils.getVersion();
		String channel = CommonUtils.getChannelName();

		String uid = userInfo!=null?userInfo.getUid():"";

		Call<ConfigResp> call = ApiService.getInstance().getConfig(uid,version,channel);
		call.enqueue(new Callback<ConfigResp>() {
			@Override
			public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
				// The response can arrive after the fragment is detached, when activity and
				// resources are unavailable.
				if(!isAdded()) {
					return; //fragment 不能 getActivity
				}

				// Retrofit gives a null body for unsuccessful responses, so those change nothing.
				ConfigResp configResp = response.body();
				if (configResp!=null && configResp.config!=null) {
					BaseApplication.config = configResp.config;
					// Only row 0 is relabelled, and only with a non-empty menu text; the list is
					// re-measured because the new label can change that row's height.
					if (list!=null && list.size()>0) {
						SetBean vipBean = (SetBean)list.get(0);
						if (configResp.config.menu!=null && configResp.config.menu.length()>0) {
							vipBean.menuName = configResp.config.menu;
						}
						adapter.notifyDataSetChanged();
						expandListViewHeight(listView);
					}
					refreshVipStatus();
				}
			}

			@Override
			public void onFailure(Call<ConfigResp> call, Throwable t) {
				// A failure only logs, so the menu keeps its default labels and the stored config
				// is unchanged.
				t.printStackTrace();
			}
		});
	}

	/**
	 * Each call replaces the list field with a new list; the order of rows fixes positions 0 to 5
	 * for toNewActivity.
	 */
	private List<SetBean> getData() {
		list = new ArrayList();
		SetBean bean = new SetBean();
		bean.iconId = R.drawable.menu_vip;
		bean.menuName = "VIP会员中心";
		list.add(bean);

		bean = new SetBean();
		bean.iconId = R.drawable.menu_share;
		bean.menuName = "分享给好友";
		list.add(bean);

		bean = new SetBean();
		bean.iconId = R.drawable.menu_help;
		bean.menuName = "使用帮助";
		list.add(bean);

		bean = new SetBean();
		bean.iconId = R.drawable.menu_privacy;
		bean.menuName = "隐私政策";
		list.add(bean);

		bean = new SetBean();
		bean.iconId = R.drawable.menu_protol;
		bean.menuName = "用户协议";
		list.add(bean);

		bean = new SetBean();
		bean.iconId = R.drawable.menu_about;
		bean.menuName = "关于";
		list.add(bean);

		return list;
	}
	private void toNewActivity(int position) {
		// Row 0 needs a user as last read into userInfo; without one, a toast is shown and the
		// login screen is opened.
		if (position==0) {
			if(userInfo != null) {
				Intent intent = new Intent(getContext(), PayActivity.class);
				startActivity(intent);
			}
			else {
				Toast.makeText(getActivity(),"请先登录.", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getContext(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if (position==1) {
			shareToWeChat();
		}
		else if (position==2) {
			// Rows 2 to 4 open the same web view with a page url and a title as extras.
			Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("url", AppConfig.HELP_PAGE_URL);
			intent.putExtra("name", "使用帮助");
			startActivity(intent);
		}
		else if (position==3) {
			Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("url", AppConfig.PRIVACY_PAGE_URL);
			intent.putExtra("name", "隐私政策");
			startActivity(intent);
		}
		else if (position==4) {
			Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("url", AppConfig.PROTOCOL_PAGE_URL);
			intent.putExtra("name", "用户协议");
			startActivity(intent);
		}
		else {
			// Any position past 4 shows the about dialog. Its version text is the version name, a
			// dot and the channel: version "1.3" and channel "store" give "1.3.store".
			final AlertDialog.Builder normalDialog = new AlertDialog.Builder(getContext());
			View layoutAbout = LayoutInflater.from(getContext()).inflate(R.layout.layout_about,null,false);
			TextView tvVersion = layoutAbout.findViewById(R.id.version);
			tvVersion.setText(getAppVersionName(getContext()) + "." + AnalyticsConfig.getChannel(getActivity().getApplicationContext()));

			TextView tvICP = layoutAbout.findViewById(R.id.icp);
			tvICP.setText(AppConfig.ICP_CODE);
			tvICP.setTextColor(Color.BLUE);
			// Tapping the registration number opens its lookup page through ACTION_VIEW.
			tvICP.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/#/home"));
					startActivity(intent);
				}
			});

			normalDialog.setView(layoutAbout);
			normalDialog.show();
		}
	}

	/**
	 * 分享网页给微信好友
	 */
	public void shareToWeChat() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "WX_APP_ID_PLACEHOLDER", true);

		// The shared item is a webpage link with a title, a description and a thumbnail decoded
		// from the app icon.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = AppConfig.SHARE_URL;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "全景地图";
		msg.description = "一款查中国大陆和世界主要国家街景的软件，数据持续更新。";

		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		msg.thumbData = CommonUtils.bmpToByteArray(thumb, true);

		// 构造消息req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = CommonUtils.buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;    // 发送该消息到微信好友（消息目的地）

		// 向微信客户端发送消息
		api.sendReq(req);
	}

	/**
	 * Returns the package version name, or "" when it is null, empty or the lookup throws; the
	 * exception is only logged.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			if (versionName!=null && versionName.length()>0) {
				return versionName;
			}
			return "";
		}
		catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());

		if (AGConnectAuth.getInstance() != null)
			userInfo = AGConnectAuth.getInstance().getCurrentUser();

		// Resume is where a sign-in or sign-out done in another activity shows up in the header.
		if (userInfo != null) {
			mtvNickName.setText(StringUtils.userNickName(userInfo.getDisplayName(), userInfo.getPhone()));
			refreshVipStatus();

			requestConfig();
		} else {
			mtvNickName.setText("注册/登录");
			if(mtvVipStatus != null) {
				mtvVipStatus.setText("点击登录账号");
				mtvVipStatus.setTextColor(0xFF8A8A8A);
			}
		}
	}

	/**
	 * Measures every row at a width of at most the list width and with no height limit, then adds
	 * dividers between rows and the list padding. Example: six 120 px rows with a 2 px divider
	 * give 720 + 5 × 2 = 730 px plus padding. An empty adapter leaves only the padding.
	 */
	private void expandListViewHeight(ListView listView) {
		if (listView == null) return;

		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) return;

		// listAdapter.getCount()返回数据项的数目
		int totalHeight = 0;

		int widthMeasure = 0;
		// Before the first layout, as when called from onCreateView, the width is 0, so the screen
		// width is used instead.
		if (listView.getWidth() > 0) {
			widthMeasure = listView.getWidth();
		} else {
			widthMeasure = getResources().getDisplayMetrics().widthPixels;
		}

		widthMeasure = View.MeasureSpec.makeMeasureSpec(widthMeasure, View.MeasureSpec.AT_MOST );
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// A height spec of 0 is UNSPECIFIED mode, so each row reports its natural height.
			listItem.measure(widthMeasure, 0);

			// 计算子项View 的高度
			totalHeight += listItem.getMeasuredHeight();
		}

		if (listAdapter.getCount() > 0) {
			totalHeight += (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		}

		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最终高度
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = (totalHeight + listView.getPaddingTop() + listView.getPaddingBottom());

		listView.setLayoutParams(params);

		// 设置layout，否则有的手机上，item不能填充整个宽度
		listView.requestLayout();
	}

	/**
	 * Three states: signed out shows the login prompt; signed in shows VIP or non-VIP text,
	 * depending on BaseApplication.isVip.
	 */
	private void refreshVipStatus() {
		if(mtvVipStatus == null) return;

		if (userInfo==null) {
			mtvVipStatus.setText("点击登录账号");
			mtvVipStatus.setTextColor(0xFF8A8A8A);
			return;
		}

		if (BaseApplication.isVip()) {
			mtvVipStatus.setText("VIP会员已开通");
			mtvVipStatus.setTextColor(this.getResources().getColor(R.color.colorPrimary));
		}
		else {
			mtvVipStatus.setText("开通会员畅享全部功能");
			mtvVipStatus.setTextColor(0xFF8A8A8A);
		}
	}

	/**
	 * Ends the analytics page session started in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
}
