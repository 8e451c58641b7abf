/*
 * Turns each server action into one RequestVar and runs it. Each public method calls makeRequest
 * with the action name, a reply parser and the request code, then adds its own parameters and may
 * switch to POST or ask for a token. request() queues the RequestVar on the single worker. There
 * execute() sends it, accepts only status 200 and parses the reply, and onFinished or onFailure
 * posts the outcome to the main thread. sendCrashReport alone skips the queue and blocks its
 * caller, and the class is one lazily created instance.
 */
package com.meldator.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.http.parser.BaseParser;
import com.meldator.http.parser.ParserBalance;
import com.meldator.http.parser.ParserCash;
import com.meldator.http.parser.ParserCode;
import com.meldator.http.parser.ParserFwdNumber;
import com.meldator.http.parser.ParserOrder;
import com.meldator.http.parser.ParserRegister;
import com.meldator.http.parser.ParserUpdate;
import com.meldator.http.parser.ParserUsablebiz;
import com.meldator.http.parser.ParserWare;
import com.meldator.http.result.BaseResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 业务服务器接口
 * <p>
 * Every request names its action in the parameter "method" and goes to the service URL that
 * HTTPUtil names, signed with EncryptUtil.makeSign. Requests made after log in also carry "uid"
 * and "number" and are signed with the MD5 password; the others are signed with an empty key.
 * Requests run one after the other on a worker thread, and the listener (which may be null) is
 * called on the main thread with the caller's request code.
 */
public class HTTPInterface {
	private static final String LOG_TAG = "HTTPInterface";

	/**
	 * 登录前请求的签名密钥
	 */
	private static final String ANONYMOUS_SIGN_KEY = "";

	private static HTTPInterface instance = null;

	/**
	 * One worker thread: PanClient keeps the status of its last request in a static field.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Named after the log tag and marked daemon, so the worker does not keep the VM from
			// exiting.
			Thread thread = new Thread(r, LOG_TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	private HTTPInterface() {
	}

	/**
	 * Synchronized, so threads calling it at the same time still get one instance and therefore
	 * one worker queue.
	 */
	public static synchronized HTTPInterface getInstance() {
		if (instance == null) {
			instance = new HTTPInterface();
		}
		return instance;
	}

	/**
	 * 启动统计
	 */
	public void sendUseInfoInterface(HTTPResponseListener<BaseResult> listener, int requestId) {
		// Not logged in, so no uid or number is added and the anonymous key signs it.
		RequestVar var = makeRequest("useinfo", new ParserCode(), requestId, false);
		var.getParamMap().put("version", PreferencesUtil.getVersion());
		// String.valueOf turns a null model into the text "null" rather than a null parameter.
		var.getParamMap().put("model", String.valueOf(Build.MODEL));
		request(var, listener);
	}

	/**
	 * 登录: by phone or by the 95013 number (the other one is ""). Asks for a log in token first.
	 */
	public void getUserInfoInterface(String email, String phone, String number, String md5Pwd,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		RequestVar var = makeRequest("login", new ParserRegister(), requestId, false);
		// All four are put even when empty, so the server always receives email, phone, number and
		// pwd.
		Map<String, String> map = var.getParamMap();
		map.put("email", email);
		map.put("phone", phone);
		map.put("number", number);
		map.put("pwd", md5Pwd);
		// The token is not fetched here but on the worker thread in execute, just before sending.
		var.setNeedToken(true);
		request(var, listener);
	}

	/**
	 * 登录失败上报, nobody is told the outcome.
	 */
	public void sendLoginReportAsync(String account, String text, String code) {
		// Request code 0 and no listener: a failure is only logged by execute.
		RequestVar var = makeRequest("loginreport", new ParserCode(), 0, false);
		Map<String, String> map = var.getParamMap();
		map.put("account", account);
		map.put("desc", text);
		map.put("code", code);
		// Switched to POST, so execute builds a body with HTTPUtil.makePostRequest and applies the
		// Configuration timeouts.
		var.setRequestMethod(RequestVar.POST);
		request(var, null);
	}

	/**
	 * 注册: the phone must have passed checkCodeInterface with type 1.
	 */
	public void registerInterface(String phone, String nickname, String md5Pwd,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		// Not logged in, because the account does not exist yet, so only the anonymous key signs
		// it.
		RequestVar var = makeRequest("register", new ParserRegister(), requestId, false);
		Map<String, String> map = var.getParamMap();
		map.put("phone", phone);
		map.put("nickname", nickname);
		map.put("pwd", md5Pwd);
		var.setRequestMethod(RequestVar.POST);
		request(var, listener);
	}

	/**
	 * 获取验证码, type 1 注册, 2 重置密码
	 */
	public void getCodeInterface(int type, String phone,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		RequestVar var = makeRequest("getcode", new ParserCode(), requestId, false);
		var.getParamMap().put("type", String.valueOf(type));
		var.getParamMap().put("phone", phone);
		request(var, listener);
	}

	/**
	 * 校验验证码
	 */
	public void checkCodeInterface(int type, String phone, String code,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		RequestVar var = makeRequest("checkcode", new ParserCode(), requestId, false);
		Map<String, String> map = var.getParamMap();
		map.put("type", String.valueOf(type));
		map.put("phone", phone);
		map.put("code", code);
		request(var, listener);
	}

	/**
	 * 重置密码: the phone must have passed checkCodeInterface with type 2.
	 */
	public void resetPwdInterface(String phone, String md5Pwd,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		RequestVar var = makeRequest("resetpwd", new ParserCode(), requestId, false);
		var.getParamMap().put("phone", phone);
		var.getParamMap().put("pwd", md5Pwd);
		request(var, listener);
	}

	/**
	 * 修改密码: signed with the current password.
	 */
	public void modifyPwdInterface(String md5Pwd, HTTPResponseListener<BaseResult> listener,
			int requestId) {
		// makeRequest reads the stored MD5 password at call time, so the request is signed with
		// the current password and carries the new one in pwd.
		RequestVar var = makeRequest("modifypwd", new ParserCode(), requestId, true);
		var.getParamMap().put("pwd", md5Pwd);
		request(var, listener);
	}

	/**
	 * 获取呼转号码
	 */
	public void getFWDInterface(HTTPResponseListener<BaseResult> listener, int requestId) {
		// No extra parameters: method, uid and number from makeRequest make up the whole query.
		request(makeRequest("getfwd", new ParserFwdNumber(), requestId, true), listener);
	}

	/**
	 * 设置呼转号码, enable "1" on, "0" off
	 */
	public void setFWDInterface(String fwdType, String fwdCond, String fwdNumber, String enable,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		RequestVar var = makeRequest("setfwd", new ParserCode(), requestId, true);
		Map<String, String> map = var.getParamMap();
		map.put("fwdtype", fwdType);
		map.put("fwdcond", fwdCond);
		map.put("fwdnumber", fwdNumber);
		map.put("enable", enable);
		request(var, listener);
	}

	/**
	 * 意见反馈, contact is a QQ number or an e-mail address
	 */
	public void feedbackInterface(String contact, String content,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		// Logged in and sent as POST, so uid and number travel in the body along with contact and
		// content.
		RequestVar var = makeRequest("feedback", new ParserCode(), requestId, true);
		var.getParamMap().put("contact", contact);
		var.getParamMap().put("content", content);
		var.setRequestMethod(RequestVar.POST);
		request(var, listener);
	}

	/**
	 * 账户余额
	 */
	public void getBalanceInterface(HTTPResponseListener<BaseResult> listener, int requestId) {
		request(makeRequest("balance", new ParserBalance(), requestId, true), listener);
	}

	/**
	 * 可用业务
	 */
	public void getUsableBizInterface(HTTPResponseListener<BaseResult> listener, int requestId) {
		request(makeRequest("usablebiz", new ParserUsablebiz(), requestId, true), listener);
	}

	/**
	 * 检查更新
	 */
	public void checkUpdateInterface(HTTPResponseListener<BaseResult> listener, int requestId) {
		RequestVar var = makeRequest("checkupdate", new ParserUpdate(), requestId, false);
		var.getParamMap().put("version", PreferencesUtil.getVersion());
		var.getParamMap().put("os", "android");
		request(var, listener);
	}

	/**
	 * 套餐列表, groupId "1" 体验包, "2" 套餐
	 */
	public void getWareInterface(String groupId, HTTPResponseListener<BaseResult> listener,
			int requestId) {
		// Not logged in, so the package list can be fetched before log in.
		RequestVar var = makeRequest("warelist", new ParserWare(), requestId, false);
		var.getParamMap().put("groupid", groupId);
		request(var, listener);
	}

	/**
	 * 余额购买套餐
	 */
	public void buyWareInterface(String wareId, HTTPResponseListener<BaseResult> listener,
			int requestId) {
		RequestVar var = makeRequest("buyware", new ParserCode(), requestId, true);
		var.getParamMap().put("wareid", wareId);
		request(var, listener);
	}

	/**
	 * 生成支付宝订单, wareId "-1" is a plain recharge of fee
	 */
	public void getOrderInterface(String uid, String wareId, String fee,
			HTTPResponseListener<BaseResult> listener, int requestId) {
		RequestVar var = makeRequest("order", new ParserOrder(), requestId, true);
		Map<String, String> map = var.getParamMap();
		// makeRequest already put the stored uid; putting uid again replaces its value but keeps
		// its place second in the LinkedHashMap, right after method.
		map.put("uid", uid);
		map.put("wareid", wareId);
		map.put("fee", fee);
		request(var, listener);
	}

	/**
	 * 充值金额列表
	 */
	public void getCashInterface(HTTPResponseListener<BaseResult> listener, int requestId) {
		request(makeRequest("cashlist", new ParserCash(), requestId, false), listener);
	}

	/**
	 * 上传崩溃信息. Returns when the upload is done or failed: the caller exits right after.
	 */
	public void sendCrashReport(String content) {
		// POST, so execute uses DefaultHttpClient and never touches PanClient's shared status;
		// this keeps the direct call on the caller's thread apart from the worker's GET requests.
		RequestVar var = makeRequest("crashreport", new ParserCode(), 0, false);
		var.getParamMap().put("content", content);
		var.setRequestMethod(RequestVar.POST);
		// Called directly, not through request(), so it runs and blocks on the caller's thread;
		// with a null listener nothing is posted back.
		execute(var, null);
	}

	/**
	 * 上传通讯录 (好友推荐), numbers separated by ","
	 */
	public void uploadContactsInterface(String numbers, HTTPResponseListener<BaseResult> listener,
			int requestId) {
		RequestVar var = makeRequest("uploadcontacts", new ParserCode(), requestId, true);
		var.getParamMap().put("contacts", numbers);
		// POST keeps the comma-joined number list out of the URL.
		var.setRequestMethod(RequestVar.POST);
		request(var, listener);
	}

	/**
	 * 分享统计, shareType is one of the UConfig share codes
	 */
	public void postShareCount(int shareType, HTTPResponseListener<BaseResult> listener,
			int requestId, Context context) {
		RequestVar var = makeRequest("sharecount", new ParserCode(), requestId, true);
		var.getParamMap().put("sharetype", String.valueOf(shareType));
		var.setContext(context);
		request(var, listener);
	}

	/**
	 * A GET request for method; logined adds the user's uid and number and signs with the MD5
	 * password.
	 */
	private RequestVar makeRequest(String method, BaseParser<?> parser, int requestId,
			boolean logined) {
		RequestVar var = new RequestVar();
		// A LinkedHashMap keeps insertion order, so "method" always comes first, then uid and
		// number when logged in, then the caller's own parameters.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("method", method);
		if (logined) {
			// Read from the preferences when the request is built, not when it is sent, so a
			// queued request keeps the account it was made for.
			map.put("uid", PreferencesUtil.getUserID());
			map.put("number", PreferencesUtil.getUserNumber());
			var.setSignPswd(PreferencesUtil.getUserPasswordMD5());
		} else {
			var.setSignPswd(ANONYMOUS_SIGN_KEY);
		}
		var.setParamMap(map);
		var.setXmlParser(parser);
		var.setRequestId(requestId);
		// GET is the default; callers that need POST switch after this returns.
		var.setRequestMethod(RequestVar.GET);
		return var;
	}

	private void request(final RequestVar var, final HTTPResponseListener<BaseResult> listener) {
		// Queued on the single worker, so requests run in call order and never overlap.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				execute(var, listener);
			}
		});
	}

	/**
	 * Sends the request and parses the reply on the calling thread. A status other than 200, an
	 * exception or an unreadable reply reaches onFailure.
	 */
	private void execute(RequestVar var, HTTPResponseListener<BaseResult> listener) {
		// Stays -1 when no status was read, e.g. when the connection fails or times out before any
		// reply.
		int statusCode = -1;
		try {
			Map<String, String> map = var.getParamMap();
			// Fetched here on the worker thread, after queuing, and added to the map before the
			// URL or body is built from it.
			if (var.isNeedToken()) {
				map.put("token", HTTPUtil.getToken());
			}
			String xml;
			if (var.getRequestMethod() == RequestVar.POST) {
				HttpPost httpPost = HTTPUtil.makePostRequest(var.getUrl(), map, var.getSignPswd());
				// Fresh parameters and a fresh DefaultHttpClient for each POST, with the
				// Configuration timeouts.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Configuration.getConnectionTimeout());
				HttpConnectionParams.setSoTimeout(httpParameters, Configuration.getReadTimeout());
				HttpResponse httpResponse = new DefaultHttpClient(httpParameters).execute(httpPost);
				statusCode = httpResponse.getStatusLine().getStatusCode();
				// The body is read as text whatever the status, before the status check below.
				xml = EntityUtils.toString(httpResponse.getEntity());
			} else {
				// getStatusCode is read straight after get with no other GET in between, because
				// every GET here runs on the single worker.
				xml = PanClient.get(HTTPUtil.makeHttpRequestUrl(var.getUrl(), map,
						var.getSignPswd()));
				statusCode = PanClient.getStatusCode();
			}
			// Any status but 200, e.g. 500, becomes an IOException, so onFailure receives that
			// status and not -1.
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("HTTP status " + statusCode);
			}
			// A parse error, such as a result element that is not a number, also lands in the
			// catch below.
			BaseResult result = var.getXmlParser().parseXml(xml);
			onFinished(listener, result, statusCode, var.getRequestId());
		} catch (Exception e) {
			ULogger.e(LOG_TAG, var.getParamMap().get("method") + " failed: " + e);
			onFailure(listener, statusCode, e, var.getRequestId());
		}
	}

	private void onFinished(final HTTPResponseListener<BaseResult> listener,
			final BaseResult result, final int statusCode, final int requestId) {
		// A null listener, as for the report calls, ends here and nothing is posted.
		if (listener == null)
			return;
		// Posted to the main looper, so listener code may touch views; it runs after execute has
		// returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestFinished(result, statusCode, requestId);
			}
		});
	}

	private void onFailure(final HTTPResponseListener<BaseResult> listener, final int statusCode,
			final Throwable error, final int requestId) {
		if (listener == null)
			return;
		// The same main-thread hand-off as onFinished, carrying the error in place of a result.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFailure(statusCode, error, requestId);
			}
		});
	}
}
