/*
 * Loads a list of recharge amounts from the server, lets the user pick one, creates an order for
 * it and hands the order to the Alipay secure payer, then reports the payment outcome. initView
 * starts request 13 behind a loading dialog, and the shared listener fills the adapter and reveals
 * the list when it returns. Tapping the Alipay row sends request 14 with the checked amount; a
 * valid order then goes through doAlipay, whose result message comes back to myHandler and is
 * parsed in onAlipayMsg. The list view's checked position is the one selection that getView,
 * onItemClick and onClick all read.
 */
package com.meldator.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.msp.BaseHelper;
import com.alipay.msp.MobileSecurePayHelper;
import com.alipay.msp.MobileSecurePayer;
import com.alipay.msp.ResultChecker;
import com.garlero.vphone.R;
import com.meldator.common.PreferencesUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.CashResult;
import com.meldator.http.result.OrderResult;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;

/**
 * 账户充值
 * 
 */

public class RechargeActivity extends BaseActivity implements
		OnItemClickListener, OnClickListener {
	/** 支付宝消息 */
	public static final int MSG_ALIPAY_FINISH = 11;
	/**
	 * The codes continue on from MSG_ALIPAY_FINISH, giving 12 and 13.
	 */
	public static final int MSG_CHECK_RESULT = MSG_ALIPAY_FINISH + 1;
	public static final int MSG_CHECK_ERROR = MSG_CHECK_RESULT + 1;

	private RechargeListAdapter rechargeListAdapter;
	private ListView rechargeListView;
	private View viewPay;

	private MobileSecurePayHelper mspHelper;

	private LayoutInflater inflater;
	private CustomDialog mProgressDialog;

	public static final String EXTRA_KEY_NEW_USER = "newUser";

	@Override
	protected int getContentView() {
		return R.layout.activity_recharge;
	}

	@Override
	public void initView() {
		titleBar.setTitleName(getString(R.string.account_recharge));
		titleBar.setTvRight(getString(R.string.recharge_tips));
		inflater = getLayoutInflater();
		rechargeListView = (ListView) findViewById(R.id.RechargeListView);
		viewPay = View.inflate(this, R.layout.button_alipay, null);
		// The footer holding the payment buttons is added before setAdapter, which older ListView
		// versions require for footers to appear.
		rechargeListView.addFooterView(viewPay);
		viewPay.findViewById(R.id.ll_prompt).setVisibility(View.VISIBLE);
		TextView tvTipOne = (TextView) viewPay.findViewById(R.id.tv_tip_one);
		TextView tvTipTwo = (TextView) viewPay.findViewById(R.id.tv_tip_two);
		TextView tvTipThree = (TextView) viewPay.findViewById(R.id.tv_tip_three);
		tvTipOne.setText(getString(R.string.recharge_tip_one));
		tvTipTwo.setText(getString(R.string.recharge_tip_two));
		tvTipThree.setText(getString(R.string.recharge_tip_three));
		rechargeListAdapter = new RechargeListAdapter(this);
		rechargeListView.setAdapter(rechargeListAdapter);
		rechargeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Preselects the first amount so a fee can be read even if the user never taps a row.
		rechargeListView.setItemChecked(0, true);
		rechargeListView.setOnItemClickListener(this);
		// The list stays hidden until the cash list arrives in the request-13 callback.
		rechargeListView.setVisibility(View.INVISIBLE);
		showLoadingDialog(getString(R.string.getting_recharge_info_later));
		mspHelper = new MobileSecurePayHelper(this);
		// Request id 13 is what the shared listener switches on to treat the result as a
		// CashResult.
		HTTPInterface.getInstance().getCashInterface(httpResponseListener,
				13);
	}

	@Override
	public void initData() {
	}

	@Override
	public void setListener() {
		viewPay.findViewById(R.id.rl_alipay).setOnClickListener(this);
		viewPay.findViewById(R.id.rl_cloud_pay).setOnClickListener(this);

		titleBar.setTvRightOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RechargeActivity.this,
						SettingPageActivity.class);
				intent.putExtra("url", "http://pay.example/commons/androidBuyInstructions.jsp");
				intent.putExtra("title",
						RechargeActivity.this.getString(R.string.recharge_tips));
				intent.putExtra("SETTING_PAGE",
						SettingPageActivity.PAGE_SETTING_LOAD_WEB_VIEW);
				RechargeActivity.this.startActivity(intent);
			}
		});

	}

	public class RechargeListAdapter extends BaseAdapter {
		private ArrayList<String> mList;

		public RechargeListAdapter(Context c) {
			mList = new ArrayList<String>();
		}

		public RechargeListAdapter(Context c, ArrayList<String> list) {
			mList = list;
		}

		public void setData(ArrayList<String> list) {
			mList = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object tag = null;
			if (convertView == null) {
				ViewHodler hodler = new ViewHodler();
				convertView = inflater.inflate(R.layout.adapter_recharge_item,
						null);
				hodler.tvPrice = (TextView) convertView
						.findViewById(R.id.tv_price);
				hodler.imgCheck = (ImageView) convertView
						.findViewById(R.id.img_check);
				convertView.setTag(hodler);
				tag = hodler;
			} else {
				tag = convertView.getTag();
			}
			ViewHodler hodler = (ViewHodler) tag;
			String price = mList.get(position);
			hodler.tvPrice.setText(price + "元");

			// Each row compares itself with the list's checked position, so only the selected
			// amount draws the checked icon.
			int pos = rechargeListView.getCheckedItemPosition();
			hodler.imgCheck
					.setBackgroundResource(pos == position ? R.drawable.icon_recharge_checked
							: R.drawable.icon_recharge_uncheck);
			return convertView;
		}
	}

	private static class ViewHodler {
		TextView tvPrice;
		ImageView imgCheck;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer sits at position getCount(), so this range check ignores taps on the payment
		// footer and selects only real amounts.
		if (position >= 0 && position < rechargeListAdapter.getCount()) {
			rechargeListView.setItemChecked(position, true);
			// Redraws every visible row so that the previously checked row loses its icon.
			rechargeListAdapter.notifyDataSetChanged();
		}
	}

	private String TAG = "RechargeActivity";

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {

				mProgressDialog.dismiss();
			}

			switch (msg.what) {
			// Code 1 matches the value passed to MobileSecurePayer.pay in doAlipay, so payer
			// results are parsed in onAlipayMsg.
			case 1:
				onAlipayMsg(msg);
				break;
			case MSG_ALIPAY_FINISH:
				OrderResult cresult = (OrderResult) msg.obj;
				// For this code a failure toast is shown only when no order object came with the
				// message.
				if (cresult == null) {
					CustomToast.showCenterToast(RechargeActivity.this,
							"支付失败!", Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
			}
		}
	};

	private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {

		@Override
		public void onRequestFinished(BaseResult result, int stateCode,
				int requestId) {
			// The spinner is closed for every request id before dispatching; the request-14
			// success path then opens a new one.
			closeLoadingDialog();
			switch (requestId) {
			case 13:
				CashResult cashResult = (CashResult) result;
				// A missing or invalid result keeps the list hidden, so the user cannot pick an
				// amount from stale data.
				if (cashResult != null && cashResult.isValid()) {
					ArrayList<String> rechargeList = cashResult.getCashList();
					rechargeListAdapter.setData(rechargeList);
					rechargeListView.setVisibility(View.VISIBLE);
				} else {
					rechargeListView.setVisibility(View.INVISIBLE);
					CustomToast.showToast(RechargeActivity.this, "抱歉，获取充值信息失败!",
							Toast.LENGTH_LONG);
				}
				break;
			case 14:
				OrderResult oRderResult = (OrderResult) result;
				// The spinner is shown again here and closed by doAlipay after the pay call.
				if (oRderResult != null && result.isValid()) {
					showLoadingDialog(getString(R.string.start_play_later));
					doAlipay(oRderResult.getOrder());
				} else {
					CustomToast.showToast(RechargeActivity.this,
							getString(R.string.create_order_error),
							Toast.LENGTH_LONG);
				}
				break;
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, int requestId) {
			closeLoadingDialog();
			CustomToast.showCenterToast(RechargeActivity.this,
					getString(R.string.request_error), Toast.LENGTH_LONG);
		}
	};

	@Override
	public void handleUIEvent(Object sender, int dataId, Object obj) {
	}

	@Override
	public void registerListener() {
	}

	@Override
	public void unregisterListener() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_alipay:// 支付宝支付
			// If the secure-pay component is not detected, the tap does nothing here and no order
			// is requested.
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if (isMobile_spExist) {
				showLoadingDialog(getString(R.string.start_create_order));
				String uid = PreferencesUtil.getUserID();
				int pos = rechargeListView.getCheckedItemPosition();
				// The fee is the string at the checked position, e.g. the row showing "50元" sends
				// "50".
				String fee = (String) rechargeListAdapter.getItem(pos);
				HTTPInterface.getInstance().getOrderInterface(uid,
						String.valueOf(-1), fee,
						httpResponseListener,
						14);
			}
			break;
		case R.id.rl_cloud_pay:// 云支付
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	protected void onDestroy() {
		// Drops pending payer messages so handleMessage does not run against a destroyed activity.
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	};

	void closeProgressDialog() {
		try {
			if (mProgressDialog != null) {

				mProgressDialog.dismiss();
				// Nulling the field makes a second call a no-op.
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 进行支付宝支付
	 * 
	 * @param orderInfo
	 */
	private void doAlipay(String orderInfo) {
		// The component is checked again because the order request may return after its state has
		// changed.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist) {
			MobileSecurePayer msp = new MobileSecurePayer();
			msp.pay(orderInfo, myHandler, 1,
					this);
		}
		// The order spinner is closed whether or not the payment UI has started.
		closeLoadingDialog();
	}

	private void onAlipayMsg(Message msg) {
		try {
			String strRet = (String) msg.obj;
			Log.e(TAG, strRet);
			BaseHelper.log(TAG, strRet);
			// The search text is "resultStatus=" while the skip length comes from
			// "resultStatus={", so the offset also passes the brace.
			String tradeStatus = "resultStatus={";
			int imemoStart = strRet.indexOf("resultStatus=");
			imemoStart += tradeStatus.length();
			tradeStatus = strRet.substring(imemoStart);
			// Traced example: for "resultStatus={9000};memo={}" the offset becomes 0 + 14 = 14,
			// the remainder starts "9000}", its first "}" is at 4, and tradeStatus becomes "9000".
			int imemoEnd = tradeStatus.indexOf("}");
			tradeStatus = tradeStatus.substring(0, imemoEnd);
			int retVal = -1;
			ResultChecker resultChecker = new ResultChecker(strRet);
			retVal = resultChecker.checkSign();
			// A sign-check result of 1 shows the sign-failure dialog and skips the status test
			// entirely.
			if (retVal == 1) {
				CustomDialog.showTextDialog(this, null,
						getString(R.string.check_sign_failed));
			} else {
				// Only status "9000" shows the success toast; any other status shows the
				// payment-failed dialog.
				if (tradeStatus.equals("9000")) {
					CustomToast.showCenterToast(this,
							getString(R.string.pay_sucess), Toast.LENGTH_LONG);
				} else {
					CustomDialog.showTextDialog(this, null,
							getString(R.string.pay_fail));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CustomDialog.showTextDialog(this, null, getString(R.string.pay_fail));
		}
	}
}
