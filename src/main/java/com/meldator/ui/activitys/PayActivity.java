/*
 * Shows the top-up menu with three entries: a recharge entry opens RechargeActivity, and the
 * experience and package entries both open PackageActivity with a title and a "groupId" of "1" or
 * "2". Each entry first checks the network, and the right title text opens the same purchase help
 * page that PackagePayActivity uses.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.view.View;

import com.garlero.vphone.R;
import com.meldator.common.NetworkUtil;

/**
 * 充值
 * 
 */
public class PayActivity extends BaseActivity implements View.OnClickListener
{
	public static final String EXTRA_KEY_NEW_USER = "newUser";
	private static final int MSG_CHECK_RESULT = 10;

	boolean isNewUser = false;

	@Override
	protected int getContentView()
	{
		return R.layout.activity_pay;
	}

	@Override
	public void initView()
	{
		isNewUser = true;
		titleBar.setTitleName(getString(R.string.online_recharge));
		titleBar.setTvRight(getString(R.string.recharge_tips));
	}

	@Override
	public void initData()
	{

	}

	@Override
	public void setListener()
	{
		findViewById(R.id.ll_recharge).setOnClickListener(this);
		findViewById(R.id.ll_experience).setOnClickListener(this);
		findViewById(R.id.ll_package).setOnClickListener(this);
		// Opens the purchase help page in SettingPageActivity's web-view mode, with the recharge
		// tips text as its title.
		titleBar.setTvRightOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PayActivity.this, SettingPageActivity.class);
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
	public void unregisterListener()
	{

	}

	@Override
	public void registerListener()
	{
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// 充值
			case R.id.ll_recharge:
				// NetworkUtil.checkNetwork gates each entry; when it returns false, this branch
				// starts no activity.
				if (NetworkUtil.checkNetwork(PayActivity.this)){
				Intent rechargeIntent = new Intent();
				rechargeIntent.setClass(PayActivity.this, RechargeActivity.class);
				startActivity(rechargeIntent);}
				break;
			// 体验包
			case R.id.ll_experience:
				if (NetworkUtil.checkNetwork(PayActivity.this)){
				Intent experienceIntent = new Intent();
				experienceIntent.putExtra("title", getString(R.string.buy_experience));
				// "groupId" "1" is the same key and value that PackagePayActivity reads to pick
				// its experience-package messages.
				experienceIntent.putExtra("groupId", "1");
				experienceIntent.setClass(PayActivity.this, PackageActivity.class);
				startActivity(experienceIntent);}
				break;
			// 套餐
			case R.id.ll_package:
				if (NetworkUtil.checkNetwork(PayActivity.this)){
				Intent packageIntent = new Intent();
				packageIntent.putExtra("title", getString(R.string.buy_package));
				// "2" is the package value of the same "groupId" key; it differs from the
				// experience entry only in this id and its title.
				packageIntent.putExtra("groupId", "2");
				packageIntent.setClass(PayActivity.this, PackageActivity.class);
				startActivity(packageIntent);}
				break;
			case R.id.btn_title_left:
				finish();
				break;
			default:
				break;
		}
	}

}
