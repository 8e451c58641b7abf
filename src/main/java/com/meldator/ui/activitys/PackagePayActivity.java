/*
 * Runs the purchase screen for one ware, paid either from the account balance or through the
 * Alipay secure-pay service. initData reads the group id and initView reads the WareInfo from the
 * launching intent. A click then calls gotoMasterAccount, which sends a buy request with id 15, or
 * gotoAlipyAccount, which asks for an order with id 14. Both replies come back through the one
 * shared httpResponseListener, which branches on the request id. An order string goes to doAlipay,
 * which hands it to MobileSecurePayer with myHandler, and onAlipayMsg parses the payer's reply.
 * Every success path calls firstPayFinish, which closes the screen.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.OrderResult;
import com.meldator.http.result.WareInfo;
import com.meldator.http.result.WareiInfoResult;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

public class PackagePayActivity extends BaseActivity implements View.OnClickListener
{
    private RelativeLayout btnAccountPay;
    private RelativeLayout btnAliPay;
    private LinearLayout rlAccountPayMethod;
    private TextView tvPackageInfo;
    private TextView tvNumber;
    /**
     * Message `what` handled by myHandler; its obj must be an Integer result code, where 1 means
     * success and any other value is looked up in HTTPUtil.errMap.
     */
    public static final int MSG_PAY_RESULT = 10;
    private TextView tvPackageName;
    private MobileSecurePayHelper mspHelper;
    /**
     * Set from the intent in initView; its ID, name, description and fee feed the views and both
     * purchase requests.
     */
    private WareInfo ware;
    /**
     * "1" selects the experience messages and "2" the package messages; any other value gets no
     * success or group-specific failure toast.
     */
    private String strGroupId;
    /**
     * MASTER_ACCOUNT and ALIPAY_ACCOUNT are the wareType values that decide which purchase path
     * case 17 of the listener continues with.
     */
    public static final int MASTER_ACCOUNT = 13;
    public static final int ALIPAY_ACCOUNT = 14;
    private final String TAG = "PackagePayActivity";
    /**
     * Starts at 0, which matches neither MASTER_ACCOUNT nor ALIPAY_ACCOUNT, so in case 17 it falls
     * to default and starts no purchase.
     */
    private int wareType = 0;

    private HTTPResponseListener<BaseResult> httpResponseListener;

    public PackagePayActivity()
    {
        // One listener serves every request this screen sends; requestId picks the branch, and
        // each callback closes the loading dialog first so no spinner is left up.
        httpResponseListener = new HTTPResponseListener<BaseResult>()
        {
            @Override
            public void onRequestFinished(BaseResult result, int stateCode, int requestId)
            {
                closeLoadingDialog();
                switch (requestId)
                {
                    // Reply to getOrderInterface from gotoAlipyAccount; a valid result carries the
                    // order string that doAlipay passes on to the secure payer.
                    case 14:
                    {
                        OrderResult orderRes = (OrderResult) result;
                        if (orderRes == null || !orderRes.isValid())
                        {
                            // The failure message depends on the group: a centred experience
                            // message for "1", the generic errMap 703 text for "2", and nothing
                            // for any other group.
                            if (strGroupId.equals("1"))
                            {
                                CustomToast.showCenterToast(
                                        PackagePayActivity.this,
                                        getString(R.string.buy_experience_fail),
                                        Toast.LENGTH_LONG);
                            }
                            else if (strGroupId.equals("2"))
                            {
                                CustomToast.showToast(PackagePayActivity.this,
                                        HTTPUtil.errMap.get(703),
                                        Toast.LENGTH_LONG);
                            }
                            return;
                        }
                        doAlipay(orderRes.getOrder());
                    }
                        break;
                    // Reply to buyWareInterface from gotoMasterAccount; result code 701 gets its
                    // own errMap text, while every other failure, including a null result, shows
                    // errMap 703.
                    case 15:
                    {
                        if (result == null || !result.isValid())
                        {
                            if (result != null && result.getResult() == 701)
                            {
                                CustomToast.showToast(PackagePayActivity.this,
                                        HTTPUtil.errMap.get(701),
                                        Toast.LENGTH_LONG);
                            }
                            else
                            {
                                CustomToast.showToast(PackagePayActivity.this,
                                        HTTPUtil.errMap.get(703),
                                        Toast.LENGTH_LONG);
                            }
                            return;
                        }
                        if (strGroupId.equals("1"))
                        {
                            CustomToast.showCenterToast(
                                    PackagePayActivity.this,
                                    getString(R.string.buy_experience_sucess),
                                    Toast.LENGTH_LONG);
                        }
                        else if (strGroupId.equals("2"))
                        {
                            CustomToast.showCenterToast(
                                    PackagePayActivity.this,
                                    getString(R.string.buy_package_sucess),
                                    Toast.LENGTH_LONG);
                        }
                        firstPayFinish();
                    }
                        break;
                    // Ware-info reply: it decides, from the returned ware id string, whether to go
                    // on with the purchase path chosen by wareType or to warn that the package is
                    // already ordered.
                    case 17:
                        final WareiInfoResult wareResult = (WareiInfoResult) result;
                        if (wareResult == null || !wareResult.isValid())
                        {
                            CustomToast.showCenterToast(PackagePayActivity.this,
                                    getString(R.string.loading_data_fail),
                                    Toast.LENGTH_LONG);
                        }
                        else
                        {
                            String Wareid = wareResult.getWareid();
                            if (TextUtils.isEmpty(Wareid))
                            {
                                break;
                            }
                            else if (Wareid.contains("-1"))
                            {
                                switch (wareType)
                                {
                                    case MASTER_ACCOUNT:
                                        gotoMasterAccount();
                                        break;
                                    case ALIPAY_ACCOUNT:
                                        gotoAlipyAccount();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            else if (Wareid.contains(ware.getID()))
                            {
                                CustomDialog.showTextDialog(
                                        PackagePayActivity.this,
                                        getString(R.string.dialog_title_warning),
                                        getString(R.string.not_repeat_order_package));
                            }
                            else
                            {
                                switch (wareType)
                                {
                                    case MASTER_ACCOUNT:
                                        gotoMasterAccount();
                                        break;
                                    case ALIPAY_ACCOUNT:
                                        gotoAlipyAccount();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        break;
                }

            }

            // A network failure on any request id ends the same way: the loading dialog is closed
            // and a generic request error toast is shown.
            @Override
            public void onFailure(int statusCode, Throwable error, int requestId)
            {
                closeLoadingDialog();
                CustomToast.showCenterToast(PackagePayActivity.this,
                        getString(R.string.request_error),
                        Toast.LENGTH_LONG);
            }
        };
    };

    @Override
    public void initData()
    {
        // The launching intent must carry "groupId": initView, the listener and myHandler all call
        // equals on this value without a null check.
        strGroupId = getIntent().getStringExtra("groupId");
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_packagepay;
    }

    @Override
    public void initView()
    {
        titleBar.setTvRight(getString(R.string.recharge_tips));
        // The ware extra must be present, because its ID and name are dereferenced a few lines
        // below.
        ware = (WareInfo) getIntent().getSerializableExtra(
                WareInfo.KEY_WARE_ENTITY);
        titleBar.setTitleName(getString(R.string.buy_package));
        TextView view = (TextView) findViewById(R.id.tv_tip_one);
        TextView view1 = (TextView) findViewById(R.id.tv_tip_two);
        if (strGroupId.equals("1"))
        {
            // IDs "10" and "11" in group "1" both switch the title to the experience one and show
            // the experience layout; any other ID keeps the buy_package title.
            if (ware.getID().equals("10"))
            {
                titleBar.setTitleName(getString(R.string.buy_experience));
                findViewById(R.id.ll_kxperience).setVisibility(View.VISIBLE);
            }
            else if (ware.getID().equals("11"))
            {
                titleBar.setTitleName(getString(R.string.buy_experience));
                findViewById(R.id.ll_kxperience).setVisibility(View.VISIBLE);
            }
        }
        else if (strGroupId.equals("2"))
        {

        }
        rlAccountPayMethod = (LinearLayout) findViewById(R.id.rl_account_pay_method);
        btnAccountPay = (RelativeLayout) findViewById(R.id.rl_account_pay);
        btnAliPay = (RelativeLayout) findViewById(R.id.rl_alipay);
        tvPackageInfo = (TextView) findViewById(R.id.tv_package_info);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvPackageName = (TextView) findViewById(R.id.tv_package_name);
        tvPackageName.setText(ware.getName());
        tvPackageInfo.setText(ware.getDesc());
        tvNumber.setText(getString(R.string.xmpp_num)
                + PreferencesUtil.getUserNumber());

        //用户余额支付开关
        rlAccountPayMethod.setVisibility(View.VISIBLE);

        // Both doAlipay and gotoAlipyAccount use this helper to detect the secure-pay service, so
        // it must exist before any click is handled.
        mspHelper = new MobileSecurePayHelper(this);
    }

    @Override
    public void setListener()
    {
        btnAccountPay.setOnClickListener(this);
        btnAliPay.setOnClickListener(this);
        // The right title text opens the purchase help page in SettingPageActivity, using its
        // web-view mode.
        titleBar.setTvRightOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PackagePayActivity.this, SettingPageActivity.class);
				intent.putExtra("url",
						"http://help.service.example/commons/androidBuyInstructions.jsp");
				intent.putExtra("title", getString(R.string.recharge_tips));
				intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_LOAD_WEB_VIEW);
				startActivity(intent);
			}
		});
    }

    @Override
    public void handleUIEvent(Object sender, int dataId, Object obj)
    {

    }

    @Override
    public void registerListener()
    {

    }

    @Override
    public void unregisterListener()
    {

    }

    @Override
    public void onClick(View v)
    {
        PreferencesUtil.getString("user_id", "");
        // btnAccountPay and btnAliPay are registered in setListener; the balance button sends a
        // buy request and the Alipay button first fetches an order.
        switch (v.getId())
        {
            // 返回
            case R.id.btn_title_left:
                finish();
                break;
            // 支付宝
            case R.id.rl_alipay:
                gotoAlipyAccount();
                break;
            // 帐户余额支付
            case R.id.rl_account_pay:
                gotoMasterAccount();
                break;
            default:
                break;
        }
    }

    /**
     * call alipay sdk pay. 调用SDK支付
     */
    private void doAlipay(String orderInfo)
    {
        // The service is checked again here; if it is absent, no payment starts, but the loading
        // dialog is still closed below.
        boolean isMobile_spExist = mspHelper.detectMobile_sp();
        if (isMobile_spExist)
        {
            MobileSecurePayer msp = new MobileSecurePayer();
            // The 1 passed here is the message `what` that myHandler routes to onAlipayMsg, with
            // the result string in msg.obj.
            msp.pay(orderInfo, myHandler, 1, this);
        }
        // 关闭loading, whether or not the payment UI has started
        closeLoadingDialog();
    }

    /**
     * Created as a field initializer, so it is bound to the thread that builds the activity. Every
     * message closes the loading dialog before it is handled.
     */
    private Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // 关闭loading
            closeLoadingDialog();
            switch (msg.what)
            {
                case 1:
                    onAlipayMsg(msg);
                    break;
                case MSG_PAY_RESULT:
                {
                    // A non-1 code shows the errMap text for that code and returns without
                    // finishing, so the user stays on the screen.
                    Integer resultCode = (Integer) msg.obj;
                    if (resultCode.intValue() == 1)
                    {
                        if (strGroupId.equals("1"))
                        {
                            CustomToast.showCenterToast(
                                    PackagePayActivity.this,
                                    getString(R.string.buy_experience_sucess),
                                    Toast.LENGTH_LONG);
                        }
                        else if (strGroupId.equals("2"))
                        {
                            CustomToast.showCenterToast(
                                    PackagePayActivity.this,
                                    getString(R.string.buy_package_sucess),
                                    Toast.LENGTH_LONG);
                        }
                        firstPayFinish();
                    }
                    else
                    {
                        CustomDialog.showTextDialog(PackagePayActivity.this,
                                null,
                                HTTPUtil.errMap.get(resultCode));
                        return;
                    }
                }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pulls the resultStatus value out of the payer's reply string, verifies the signature, and
     * chooses between a sign-failure dialog, a success toast with finish, and a pay-failure
     * dialog.
     */
    private void onAlipayMsg(Message msg)
    {
        try
        {
            String strRet = (String) msg.obj;
            Log.e(TAG, strRet);
            BaseHelper.log(TAG, strRet);
            // Worked example: for a reply of resultStatus={9000};..., indexOf finds
            // "resultStatus=", adding the 14 characters of "resultStatus={" moves past the brace,
            // and cutting at the next "}" leaves "9000".
            String tradeStatus = "resultStatus={";
            int imemoStart = strRet.indexOf("resultStatus=");
            imemoStart += tradeStatus.length();
            tradeStatus = strRet.substring(imemoStart);
            int imemoEnd = tradeStatus.indexOf("}");
            tradeStatus = tradeStatus.substring(0, imemoEnd);

            // The signature check comes first, so a failed check shows check_sign_failed even when
            // the status reads 9000.
            ResultChecker resultChecker = new ResultChecker(strRet);
            int retVal = resultChecker.checkSign();
            // 验签失败
            if (retVal == 1)
            {
                CustomDialog.showTextDialog(PackagePayActivity.this,
                        null,
                        getString(R.string.check_sign_failed));
            }
            else
            {
                if (tradeStatus.equals("9000"))
                {
                    CustomToast.showCenterToast(PackagePayActivity.this,
                            getString(R.string.pay_sucess),
                            Toast.LENGTH_LONG);
                    firstPayFinish();

                }
                else
                {
                    // 判断resultStatus 为非“9000”则代表可能支付失败
                    CustomDialog.showTextDialog(PackagePayActivity.this,
                            null,
                            getString(R.string.pay_fail));
                }
            }

        }
        catch (Exception e)
        {
            // Any exception while parsing also ends in the pay-failure dialog; for example, with
            // no "}" after the status, indexOf returns -1 and substring(0, -1) throws.
            e.printStackTrace();
            CustomDialog.showTextDialog(PackagePayActivity.this,
                    null,
                    getString(R.string.pay_fail));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Drops pending payer messages so that no toast or dialog is raised for an activity that
        // is being destroyed.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Every successful purchase path, whether balance, Alipay reply or MSG_PAY_RESULT, ends here
     * and closes the screen.
     */
    private void firstPayFinish()
    {
        finish();
    }

    private void gotoAlipyAccount()
    {
        // mspHelperdetectMobile_sp 检测是否有安全支付服务
        boolean isMobile_spExist = mspHelper.detectMobile_sp();
        if (isMobile_spExist)
        {
            // 获得支付宝预订单
            showLoadingDialog(getString(R.string.start_play_later));// 显示loading
            // Falls back to an empty user id when none is stored; the order request is sent
            // anyway.
            String uid = PreferencesUtil.getString("user_id",
                    "");

            // Request id 14 routes the reply to the order branch of httpResponseListener, which
            // then calls doAlipay.
            HTTPInterface.getInstance().getOrderInterface(uid, ware.getID(),
                    ware.getFee(), httpResponseListener, 14);

        }
    }

    private void gotoMasterAccount()
    {
        showLoadingDialog(getString(R.string.paying_later));// 显示loading
        // Request id 15 routes the reply to the balance-purchase branch of httpResponseListener.
        HTTPInterface.getInstance().buyWareInterface(ware.getID(),
                httpResponseListener, 15);

    }

}
