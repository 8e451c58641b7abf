/*
 * Checks the server for a newer app version and shows the result through dialogs and toasts.
 * checkUpdater sends one request with code 11 or 18, and the shared listener handles both. Code 11
 * is the user-started check: it shows a loading dialog and reports every outcome. Code 18 is the
 * silent check: it only shows a dialog when the update is forced. setContext must be called before
 * any check, since every dialog and toast uses ctx. Taking an update opens its URL with
 * ACTION_VIEW and exits the app.
 */
package com.meldator.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.UpdateResult;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

public class CheckUdpaterManager {
	private Context ctx;
	private static CheckUdpaterManager checkUpdateManager = null;
	/**
	 * Kept so closeDialogLoading can dismiss the loading dialog when the response comes back.
	 */
	private CustomDialog customDilaog;

	private static final int NO_UPDATE = 0;// 无更新
	private static final int FORCED_UPDATE = 1;// 强制更新
	private static final int GENERAL_UPDATE = 2;// 普通更新
	/**
	 * Stops the silent check from stacking forced-update dialogs: it is cleared when one is shown
	 * and set again only when the user taps update.
	 */
	private boolean isShow = true;

	public synchronized static CheckUdpaterManager getInstatnce() {
		if (checkUpdateManager == null) {
			checkUpdateManager = new CheckUdpaterManager();
		}
		return checkUpdateManager;
	}

	public void setContext(Context mContext) {
		this.ctx = mContext;
	}

	public void showDialogLoading() {
		customDilaog = CustomDialog.createLoadingDialog(ctx, "正在检查版本更新信息，请稍候", null, false);
	}

	public void closeDialogLoading() {
		if (customDilaog != null) {
			customDilaog.dismiss();
			customDilaog = null;
		}
	}

	HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {
		public void onRequestFinished(BaseResult baseResult, int statusCode, int requestCode) {
			// Runs on every response, even for code 18 where no dialog was opened; the null check
			// there makes it harmless.
			closeDialogLoading();
			switch (requestCode) {
			case 11:
				final UpdateResult updateresult = (UpdateResult) baseResult;
				if (updateresult == null || updateresult.isValid() == false) {
					CustomToast.showToast(ctx, "检查更新失败，请稍候再试。", Toast.LENGTH_LONG);
					return;
				}

				// A getForced value other than the three constants shows nothing.
				switch (updateresult.getForced()) {
				case NO_UPDATE:
					CustomToast.showToast(ctx, "当前版本为最新版本，不需要更新。", Toast.LENGTH_LONG);
					break;
				case FORCED_UPDATE:
					CustomDialog.createUpdateDialogMenu(ctx, "更新信息", "版本号:" + updateresult.getVersion(), updateresult.getDesc(), true,
							null, new View.OnClickListener() {
								public void onClick(View v) {
									Uri uri = Uri.parse(updateresult.getUrl());
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									ctx.startActivity(it);

									UApplication.getApplication().setReady(false);
									UApplication.getApplication().onExit(false);
								}
							}, false, null, null, false);
					break;
				case GENERAL_UPDATE:
					CustomDialog.createUpdateDialogMenu(ctx, "更新信息", "版本号:" + updateresult.getVersion(), updateresult.getDesc(), true,
							null, new View.OnClickListener() {
								public void onClick(View v) {
									Uri uri = Uri.parse(updateresult.getUrl());
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									ctx.startActivity(it);

									UApplication.getApplication().setReady(false);
									UApplication.getApplication().onExit(false);
								}
							}, true, null, null, true);
					break;
				}
				break;
			case 18:
				final UpdateResult forceResutl = (UpdateResult) baseResult;
				if (forceResutl == null || forceResutl.isValid() == false) {
					return;
				}
				// With isShow false, a later silent check that again reports a forced update shows
				// no second dialog.
				if (FORCED_UPDATE == forceResutl.getForced() && isShow) {
					isShow = false;
					CustomDialog.createUpdateDialogMenu(ctx, "更新信息", "版本号:" + forceResutl.getVersion(), forceResutl.getDesc(), true,
							null, new View.OnClickListener() {
								public void onClick(View v) {
									isShow = true;
									Uri uri = Uri.parse(forceResutl.getUrl());
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									ctx.startActivity(it);

									UApplication.getApplication().setReady(false);
									UApplication.getApplication().onExit(false);
								}
							}, false, null, null, false);

				}
			default:
				break;
			}
		};

		// The error toast appears for either request code, so a failed silent check is also
		// reported.
		public void onFailure(int statusCode, Throwable error, int requestCode) {
			closeDialogLoading();
			CustomToast.showCenterToast(ctx, ctx.getString(R.string.request_error), Toast.LENGTH_LONG);
		}
	};

	/**
	 * The parameter hides the isShow field; it picks the request code, not the dialog guard.
	 */
	public void checkUpdater(boolean isShow) {
		if (isShow) {
			showDialogLoading();
			HTTPInterface.getInstance().checkUpdateInterface(httpResponseListener, 11);
		} else {
			HTTPInterface.getInstance().checkUpdateInterface(httpResponseListener, 18);
		}
	}

}
