/*
 * Serves as the process-wide hub. On creation it loads the face list, opens the database, starts
 * the core and loads local contacts. If user info is stored it logs in, then it watches the
 * contacts provider and registers one receiver for connectivity, shutdown and incoming-call
 * broadcasts. Most real work is done by posting events to UCore, and this class decides which
 * events go out and when. The bAppReady flag blocks broadcast handling during logout, kick and
 * exit. Activities must call addActivity/removeActivity and onEnterBackground/onEnterForeground,
 * because finishing every screen, and the background, foreground and call-notification events,
 * depend on that bookkeeping.
 */
package com.meldator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.meldator.common.CrashHandler;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;
import com.meldator.data.cell.UContact;
import com.meldator.data.face.FaceItem;
import com.meldator.data.face.FaceUtil;
import com.meldator.http.result.RegisterResult;
import com.meldator.ui.activitys.CallActivity;
import com.meldator.ui.activitys.KickedAlertActivity;
import com.meldator.ui.activitys.LoginActivity;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UApplication extends Application {

    /** TAG */
    private static final String LOG_TAG = "UApplication";
    /**
     * Default preferences, assigned in onCreate; null until the application object has been
     * created.
     */
    public static SharedPreferences mPref;


    /** 网络变化广播Action */
    public static final String ACTION_NETCHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /** 关机广播Action */
    public static final String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
    /** 呼入广播Action */
    public final static String ACTION_CALL_IN = "com.meldator.CALL_IN";
    /** 广播发送方须持有的权限（签名级，见 AndroidManifest.xml） */
    public final static String PERMISSION_CALL_IN = "com.garlero.vphone.permission.CALL_IN";
    /**
     * Set once killProcess has run, so later calls do nothing.
     */
    private boolean bKilled;										  // 应用被杀死

    public static final float MAX_SENSOR_POSITION = 30;				// 距离感应的最大值
    private Context ctx;
    private ContactContentObserver contactContentObserver;

    private boolean isBackground = false;                             // 是否处于后台
    private boolean isLogined = false;
    private NetworkInfo netInfo;
    private BroadcastReceiver appReceiver;
    private ActivityManager activityManager;
    private UCore uCore;
    private String packageName;
    private CrashHandler crashHandler;
    /**
     * Gate for broadcast and network handling: setReady(false), onUserKick and onExit clear it,
     * and tryLogin sets it back to true.
     */
    private boolean bAppReady = true;
    private boolean isPWDUpdated = false;
    /**
     * Result recorded by onEnterBackground; onEnterForeground acts only while this is true, and a
     * call ending while in the background sets it too.
     */
    private boolean bBackground;
    /**
     * True at start, false after a background transition, true again after a foreground one.
     */
    private boolean isEnterBackground = true;
    private boolean transitionBackgroundState;
    /**
     * Keyed by the activity's simple class name, so at most one instance per activity class is
     * tracked. Static, but replaced with a new map in every onCreate.
     */
    private static ConcurrentHashMap<String, Activity> activityMap;
    private Activity gCurrentActivity;
    private ArrayList<FaceItem> faceLists;
    private String strCallName = "";
    private int nCallState;                                   // 通话状态，5 表示通话结束

    private IWXAPI wxAPI;
    private boolean isSmsReg;
    private boolean isSmsResetPwd;
    private boolean isBackPView;

    @Override
    public void onCreate() {
        super.onCreate();
        if(PreferencesUtil.LOG_ENABLE)
            Log.d(LOG_TAG, "UApplication : onCreate...");

        // Assigned before init() so that code reached from init can already use getApplication().
        mUApp = this;
        ctx = getApplicationContext();
        activityMap = new ConcurrentHashMap<String, Activity>();
        packageName = getPackageName();
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Loaded once per process and handed out as the same list by getFaceLists().
        faceLists = FaceUtil.getInstace().getFaceData(this);
        init();
        // Set only after init(), so until here the field holds its default 0 rather than CALL_END.
        nCallState = CallActivity.CALL_END;
    }

    public void init() {
        ULogger.i(LOG_TAG, "application init");

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Constructed before any DBManager.getInstance() call, such as the clearDB below.
        new DBManager(this);
        uCore = UCore.getInstance();
        // Posted first so it is queued ahead of the contact-loading event and any login events
        // queued by tryLogin below.
        uCore.postCoreEvent(UCore.U_START, null);
        uCore.postCoreEvent(UCore.U_LOAD_LOCAL_CONTACTS, null);

        // When the last-login version name starts with either listed prefix, the database and the
        // stored user data are wiped and the app version is saved, then the normal auto-login
        // check runs on the cleared preferences.
        if (PreferencesUtil.getLastLoginVersionName().startsWith("vPhone For Android V4.0.0") ||
                PreferencesUtil.getLastLoginVersionName().startsWith("vPhone For Android V4.0.1")) {
            DBManager.getInstance().clearDB();
            clearSharedPreferenceCache();
            PreferencesUtil.saveAppVersion();
        }
        // Auto-login passes false, so only the XMPP login is posted; SIP login is posted only from
        // onHTTPLoginSuccess.
        if (PreferencesUtil.hasUserInfo())
        {
            tryLogin(false);           // 自动登录
        }

        // A null handler is passed to the observer, and descendants are included, so any change
        // below the raw-contacts URI reaches onChange.
        contactContentObserver = new ContactContentObserver(null);
        getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true,
                contactContentObserver);


        wxAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
        registerAppReceiver();
        ULogger.d(LOG_TAG, "init end");
        // The crash handler is installed only when logging is disabled, which also checks for any
        // unsent report.
        if(!PreferencesUtil.LOG_ENABLE) {
            crashHandler = CrashHandler.getInstance();
            crashHandler.init(this.getApplicationContext());
            crashHandler.checkUnsendReport();
        }


    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static UApplication getApplication() {
        return mUApp;
    }

    private static UApplication mUApp;

    /**
     * Queues loads of saved XMPP contacts, call logs and message logs ahead of the XMPP login, and
     * adds a SIP login when isSipLogin is true. Ends by setting bAppReady, which re-enables the
     * receiver after a logout or kick.
     */
    public void tryLogin(boolean isSipLogin) {
        ULogger.d(LOG_TAG, "tryLogin");
        PreferencesUtil.checkDefaultConfig();

        uCore.postCoreEvent(UCore.U_LOAD_SAVED_XMPP_CONTACTS, null);
        uCore.postCoreEvent(UCore.U_LOAD_CALL_LOGS, null);
        uCore.postCoreEvent(UCore.U_LOAD_MSG_LOGS, null);
        uCore.postCoreEvent(UCore.U_XMPP_LOGIN, null);
        if(isSipLogin) {
            ULogger.d(LOG_TAG, "tryLogin U_SIP_LOGIN");
            uCore.postCoreEvent(UCore.U_SIP_LOGIN, null);
        }
        bAppReady = true;
    }

    /**
     * Readiness is cleared first so broadcasts arriving during teardown are ignored. The logout
     * event and cache clearing happen only when user info is stored, but screens are always closed
     * and the login screen shown.
     */
    public void tryLogout() {
        setReady(false);

        if (PreferencesUtil.hasUserInfo())
        {
            UUtil.writeLog("--------user logout------");
            uCore.postCoreEvent(UCore.U_LOGOUT, null); // 注销登录
            clearSharedPreferenceCache();
        }
        UUtil.clearAllNotification();
        finishAllActivity();
        Intent intent = new Intent(UApplication.this, LoginActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Failures while unregistering or posting U_EXIT, including Errors, are caught and printed, so
     * callers always get control back after the activities are finished.
     */
    public void onExit(boolean saveData) {
        setReady(false);
        ULogger.d(LOG_TAG, " onExit ");
        finishAllActivity();
        try
        {
            this.getContentResolver().unregisterContentObserver(contactContentObserver);
            unregisterAppReceiver();
            uCore.postCoreEvent(UCore.U_EXIT, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch(Error ae)
        {
            ae.printStackTrace();
        }

    }

    // 登录成功后保存用户信息并登录
    public void onHTTPLoginSuccess(RegisterResult res, String strUserAcount, String strPwd, String strMD5Pwd) {
        PreferencesUtil.setUserLoginName(strUserAcount);
        PreferencesUtil.setUserID(res.getUid());
        PreferencesUtil.setUserPhone(res.getName());
        PreferencesUtil.setUserNumber(res.getNumber());
        PreferencesUtil.setUserPassword(strPwd);
        PreferencesUtil.setUserPasswordMD5(strMD5Pwd);
        tryLogin(true);
    }

    /**
     * Synchronized and gated on UCore.isCanKill(); does nothing when the core refuses.
     */
    public synchronized void killProcess() {
        if (!bKilled && uCore.isCanKill()) {
            ULogger.i(LOG_TAG, "app killed");
            android.os.Process.killProcess(android.os.Process.myPid());
            bKilled = true;
        }
    }


    /**
     * Registers at most once, while appReceiver is null. The network state read here is the
     * baseline that onNetChange compares against. If ConnectivityManager is unavailable, no
     * receiver is registered.
     */
    public synchronized void registerAppReceiver() {
        if (appReceiver == null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();

                appReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Every action is dropped while the app is not ready, for example between
                        // logout and the next login.
                        if (appReady()) {
                            String action = intent.getAction();

                            if (action.equals(ACTION_NETCHANGE)) {
                                onNetChange();
                            } else if (action.equals(ACTION_SHUTDOWN)) {
                            } else if (action.equals(ACTION_CALL_IN)) {
                                String number = intent.getStringExtra("number");
                                // A call-in broadcast without a "number" extra is ignored;
                                // otherwise the looked-up contact and the raw number go to
                                // CallActivity.callIn.
                                if(null != number) {
                                    UContact contact =
                                            ContactManager.getInstance().getContact(number);
                                    CallActivity.callIn(contact, number);
                                }
                            }
                        }
                    }
                };

                IntentFilter intentfilter = new IntentFilter();
                intentfilter.addAction(ACTION_SHUTDOWN);
                intentfilter.addAction(ACTION_NETCHANGE);
                intentfilter.addAction(ACTION_CALL_IN);

                // With this permission argument, only senders holding PERMISSION_CALL_IN get their
                // broadcasts delivered to this receiver.
                registerReceiver(appReceiver, intentfilter, PERMISSION_CALL_IN, null);
            }
        }
    }

    /**
     * Clearing the field lets registerAppReceiver register again later; failures from
     * unregisterReceiver are printed rather than thrown.
     */
    public synchronized void unregisterAppReceiver() {
        try {
            if (appReceiver != null) {
                unregisterReceiver(appReceiver);
                appReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts only to a real change against the stored netInfo.
     */
    private void onNetChange() {
        if (appReady()) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo curNetInfo = cm.getActiveNetworkInfo();

                // Identical references, including null to null, count as no change.
                if (curNetInfo != netInfo) {
                    // Two non-null infos with the same subtype and the same connected state also
                    // count as no change. Any other case, such as non-null to null or connected to
                    // disconnected, updates netInfo and chooses a branch.
                    if ( !(curNetInfo != null && netInfo != null &&
                            (curNetInfo.getSubtype() == netInfo.getSubtype()) &&
                            (curNetInfo.isConnected() == netInfo.isConnected()) ) ) {
                        netInfo = curNetInfo;
                        // Connected: asks the core to re-login and turns network monitoring off.
                        // Not connected or no network: updates status, goes away and turns
                        // monitoring on.
                        if ((curNetInfo != null) && curNetInfo.isConnected()) {
                            UUtil.writeLog("the net is connected");
                            UUtil.writeLog("net is available:" + NetworkUtil.isAvailable());
                            uCore.postCoreEvent(UCore.U_RELOGIN, null);
                            uCore.postCoreEvent(UCore.U_NETWORK_MONITORING, false);
                        } else {
                            UUtil.writeLog("the net is unconnected");
                            UUtil.writeLog("net is available:" + NetworkUtil.isAvailable());
                            uCore.updateStatus();
                            uCore.postCoreEvent(UCore.U_AWAY, null);
                            uCore.postCoreEvent(UCore.U_NETWORK_MONITORING, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        if(PreferencesUtil.LOG_ENABLE)
            Log.d(LOG_TAG, "UApplication:onLowMemory...");
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        if(PreferencesUtil.LOG_ENABLE)
            Log.d(LOG_TAG, "UApplication:onTerminate...");
        super.onTerminate();
    }

    public Context getAppContext() {
        return ctx;
    }

    public void setReady(boolean bAppReady) {
        this.bAppReady = bAppReady;
    }

    public boolean appReady() {
        return bAppReady;
    }

    public void setLogined(boolean isLogined) {
        this.isLogined = isLogined;
    }

    public boolean isLogined() {
        return isLogined;
    }

    /**
     * Walks up to the root parent so the whole task is moved back, and records the flag that
     * getBackground() returns.
     */
    public void moveToBackground(Activity activity) {
        isBackground = true;

        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        activity.moveTaskToBack(true);
    }

    /**
     * Scans running processes for one named after this package with VISIBLE or FOREGROUND
     * importance. If the list is null, or no such entry is found, the result is true.
     */
    public boolean isBackground() {
        boolean bIsBackground = true;

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())) {
                    if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) ||
                            (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                        bIsBackground = false;
                        break;
                    }
                }
            }
        }

        return bIsBackground;
    }

    /**
     * Compares the package of the top activity in the most recent task with this package.
     */
    public boolean isForegroundTask() {

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskinfo = runningTaskInfos.get(0);
        ComponentName componentName = runningTaskinfo.topActivity;
        String packageName = componentName.getPackageName();
        return packageName.equals(getPackageName());
    }

    /**
     * Compares the top activity's class name with the given activity's class name.
     */
    public boolean isActivityTask(Activity mActivity) {
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos =
                manager.getRunningTasks(1);
        if (null != runningTaskInfos) {
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;


            String topActivityName = topActivity.getClassName();
            String activityName = mActivity.getClass().getName();
            return activityName.equals(topActivityName);
        }
        return false;
    }

    public boolean isCalling() {
        return nCallState != CallActivity.CALL_END;
    }

    /**
     * Queries the live process state, unlike getBackground(), which only returns the flag set by
     * moveToBackground/setBackground.
     */
    public boolean checkBackground() {
        return isBackground();
    }

    public boolean getBackground() {
        return isBackground;
    }

    public void setBackground(boolean background) {
        isBackground = background;
    }

    public void setCallState(int callSate) {
        nCallState = callSate;
    }

    /**
     * During a call the call notification is refreshed instead of posting U_ENTER_BACKGROUND.
     */
    private void onBackground() {
        if (isCalling()) {
            updateCallNotification();
        }
        else {
            uCore.postCoreEvent(UCore.U_ENTER_BACKGROUND, null);
        }
    }

    private void onForeground() {
        UUtil.clearAllNotification();
        uCore.postCoreEvent(UCore.U_ENTER_FOREGROUND, null);
    }

    /**
     * Records the live background state, and acts only when the process is not visible or
     * foreground and the top task belongs to another package.
     */
    public synchronized void onEnterBackground(Activity mActivity) {
        bBackground = isBackground();

        if (bBackground && !isForegroundTask()) {
            onBackground();
            setEnterBackgroundState(false);
            ULogger.i(LOG_TAG, (mActivity.getClass().getName()) + " on onEnterBackground");
            UUtil.writeLog((mActivity.getClass().getName()) + " on onEnterBackground");
        }
    }

    /**
     * Fires only after onEnterBackground has recorded a background state. bBackground is reset so
     * repeated calls do not post U_ENTER_FOREGROUND again.
     */
    public synchronized void onEnterForeground(Activity mActivity) {
        ULogger.v(LOG_TAG, "onForeground");
        if (bBackground && !isBackground()
                && isForegroundTask() ) {
            bBackground = false;
            onForeground();
            setEnterBackgroundState(true);
            ULogger.i(LOG_TAG, (mActivity.getClass().getName()) + "on onEnterForeground");
            UUtil.writeLog((mActivity.getClass().getName()) + " on onEnterForeground");
        }
    }

    /**
     * Stores the name and state for updateCallNotification, and shows the notification only when
     * the process is in the background.
     */
    public void updateCallInfo(String strName, int callState) {
        strCallName = strName;
        nCallState = callState;
        if (isBackground()) {
            updateCallNotification();
        }
    }

    /**
     * Maps the call state to a label; an unrecognised state shows the notification with an empty
     * label. CALL_END also posts U_ENTER_BACKGROUND and sets bBackground, so the next
     * onEnterForeground will post the foreground event.
     */
    public void updateCallNotification() {
        String strCallState = "";
        if (nCallState == CallActivity.CALL_OUT) {
            strCallState = "呼叫中";
        }
        else if (nCallState == CallActivity.CALL_IN) {
            strCallState = "收到呼叫...";
        }
        else if (nCallState == CallActivity.CALL_OK) {
            strCallState = "通话中...";
        }
        else if (nCallState == CallActivity.CALL_END) {
            strCallState = "通话结束";
            uCore.postCoreEvent(UCore.U_ENTER_BACKGROUND, null);
            bBackground = true;
        }

        UUtil.showCallNotification(strCallName, strCallState);
    }

    /**
     * Only error 403 while isPWDUpdated is false forces a logout; every other code is ignored
     * here.
     */
    public void onLoginError(int errorCode) {
        if (errorCode == 403 && !isPWDUpdated()) {
            CustomToast.showToast(getAppContext(), getString(R.string.accountsChanged), Toast.LENGTH_LONG);
            tryLogout();
        }
    }

    /**
     * Unlike tryLogout, this saves the app version and does not finish open activities; it shows
     * the kicked alert with NO_USER_ACTION in a new task.
     */
    public void onUserKick() {
        bAppReady = false;
        if (PreferencesUtil.hasUserInfo()) {
            uCore.postCoreEvent(UCore.U_LOGOUT, null);     // 注销登录
            clearSharedPreferenceCache();
            PreferencesUtil.saveAppVersion();
        }

        UUtil.clearAllNotification();

        Intent alertIntent = new Intent();
        alertIntent.setClass(this, KickedAlertActivity.class);
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(alertIntent);
    }

    /**
     * Removes the stored user fields and the two social tokens, and clears the weibo SDK's shared
     * preferences.
     */
    public void clearSharedPreferenceCache() {
        PreferencesUtil.clearSharedPreferenceKey("user_mood");
        PreferencesUtil.clearSharedPreferenceKey("user_nickname");
        PreferencesUtil.clearSharedPreferenceKey("user_number");
        PreferencesUtil.clearSharedPreferenceKey("user_phone");
        PreferencesUtil.clearSharedPreferenceKey("user_id");
        PreferencesUtil.clearSharedPreferenceKey("user_password");
        PreferencesUtil.clearSharedPreferenceKey("user_password_md5");
        PreferencesUtil.clearSharedPreferenceKey("user_portrait_uri");
        PreferencesUtil.keepQzoneToken(null);
        PreferencesUtil.keepSinaToken(null, null);
        Util.clearSharePersistent(this.getAppContext());
    }

    /**
     * Values are copied to a list before the map is cleared, and each activity is finished in
     * turn.
     */
    public void finishAllActivity(){
        ArrayList<Activity> activities = new ArrayList<Activity>(activityMap.values());
        for(Activity a : activities){
            if(a != null){
                a.finish();
            }
            Log.v(LOG_TAG, a.getClass().getSimpleName());
        }
        activityMap.clear();

    }

    /**
     * gCurrentActivity is updated on every call, even when the map entry is not replaced.
     */
    public void addActivity(Activity a){

        if(!activityMap.contains(a.getClass().getSimpleName())){
            activityMap.put(a.getClass().getSimpleName(), a);
        }

        gCurrentActivity = a;

    }

    /**
     * Removes by simple class name, so whatever instance of that class is stored gets dropped.
     */
    public void removeActivity(Activity a){
        activityMap.remove(a.getClass().getSimpleName());
    }

    public Activity getCurrentActivity(){
        return gCurrentActivity;
    }

    public ArrayList<FaceItem> getFaceLists(){
        return faceLists;
    }

    public IWXAPI getWxAPI() {
        return wxAPI;
    }

    /**
     * Reloads local contacts when the contacts provider reports a change.
     */
    private class ContactContentObserver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The flag is consumed once: a change marked by ContactManager.bAddLocalContact resets
            // the flag and skips a single reload.
            if(ContactManager.bAddLocalContact) {
                ContactManager.bAddLocalContact = false;
            }
            else {
                uCore.postCoreEvent(UCore.U_RELOAD_LOCAL_CONTACTS, null);
            }
        }
    }

    public boolean isPWDUpdated() {
        return isPWDUpdated;
    }

    public void setPWDUpdated(boolean isPWDUpdated) {
        this.isPWDUpdated = isPWDUpdated;
    }

    public boolean isSmsReg() {
        return isSmsReg;
    }

    public void setSmsReg(boolean isSmsReg) {
        this.isSmsReg = isSmsReg;
    }

    public boolean isSmsResetPwd() {
        return isSmsResetPwd;
    }

    public void setSmsResetPwd(boolean isSmsResetPwd) {
        this.isSmsResetPwd = isSmsResetPwd;
    }

    public boolean isBackPView() {
        return isBackPView;
    }

    public void setBackPView(boolean isBackPView) {
        this.isBackPView = isBackPView;
    }

    /**
     * Returns the flag that onEnterBackground clears and onEnterForeground sets.
     */
    public boolean isEnterBackgroundSate() {
        return isEnterBackground;
    }

    public void setEnterBackgroundState(boolean backgroundState) {
        isEnterBackground = backgroundState;
    }
}
