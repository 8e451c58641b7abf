/*
 * Stores and reads the app's settings and signed-in account data in one private SharedPreferences
 * file, reached through the application context. Typed put and get helpers sit at the bottom, and
 * every other method builds on them. Setters for profile fields post a U_SET_INFO event to UCore
 * when asked to, and the social-login methods always do. Photo methods keep a memory cache through
 * DataUtil, an image file and the stored path in step. Each put commits on its own, so a method
 * that writes several keys makes several separate commits.
 */
package com.meldator.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.garlero.vphone.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.Tencent;
import com.meldator.UApplication;
import com.meldator.core.UCore;
import com.meldator.data.DataUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Every member is static. The only state is the preferences file and the public flags below.
 */
public class PreferencesUtil {

    /**
     * Name of the preferences file. Changing it would make every getter read a new, empty file and
     * fall back to its defaults.
     */
    private static final String SHARED_PREFERENCES_NAME = "vphone_share_preferences";

    public static final String SMS_CENTER_NUMBER = "56456565346453";

    /**
     * These flags are public and non-final, so any code can flip them at runtime. They are not
     * saved to preferences and return to these values on each process start.
     */
    public static boolean LOG_UPLOAD_CONTACT = true;
    public static boolean LOG_ENABLE = true;
    public static boolean LOGIN_SIPONLY = false;

    /**
     * The mute window starts at 22:00 and ends at 08:00, so it spans midnight. The literal 00 is
     * octal and equals 0.
     */
    public static final int MUTE_BEGIN_HOUR = 22;
    public static final int MUTE_BEGIN_MINUTE = 00;
    public static final int MUTE_END_HOUR = 8;
    public static final int MUTE_END_MINUTE = 00;

    /**
     * Key strings are written to the file exactly as they stand. Changing any value here orphans
     * data already stored under the old text.
     */
    public static final String CONFIG_OLD_APP_VERSION = "config_old_app_version";
    public static final String CONFIG_IS_FIRST_USE = "is_first_use";

    public static final String CONFIG_USERS_TOKEN = "users_tokens";
    public static final String CONFIG_LOGIN_USERNAME = "login_username";

    public static final String CONFIG_USER_ID = "user_id";
    public static final String CONFIG_USER_NUMBER = "user_number";
    public static final String CONFIG_USER_PASSWORD = "user_password";
    public static final String CONFIG_USER_PASSWORD_MD5 = "user_password_md5";
    public static final String CONFIG_USER_NICKNAME = "user_nickname";
    public static final String CONFIG_USER_MOOD = "user_mood";
    public static final String CONFIG_USER_PHONE = "user_phone";

    public static final String CONFIG_USER_PHOTO_URI = "user_portrait_uri";
    /**
     * This key contains a space. It still works as a map key, and it must keep this exact text to
     * read data saved under it.
     */
    public static final String CONFIG_SAVE_ACCOUNT_TYPE = "user_save account_tupe";
    public static final String CONFIG_SAVE_PASSWORD = "user_save_password";

    public static final String CONFIG_USER_TENCENT_OPENID = "user_tencent_openid";
    public static final String CONFIG_USER_TENCENT_TOKEN = "user_tencent_token";
    public static final String CONFIG_USER_TENCENT_TOKEN_SECRET = "tencent_oauth_token_secret";

    public static final String CONFIG_USER_TENCENT_AUTHORIZETIME = "user_tencent_authorizetime";
    public static final String CONFIG_USER_TENCENT_CLIENT_ID = "user_tencent_client_id";

    public static final String CONFIG_USER_TENCENT_EXPIRE = "user_tencent_expire";
    public static final String CONFIG_USER_SINAWEIBO_TOKEN = "user_sina_weibo_token";
    public static final String CONFIG_USER_SINAWEIBO_EXPIRED = "user_sina_weibo_expired";
    public static final String CONFIG_USER_SINAWEIBO_UID = "user_sina_weibo_uid";

    public static final String CONFIG_USER_TENCENT_FOLLOWED = "user_tencent_weibo_followed";
    public static final String CONFIG_USER_SINA_FOLLOWED = "user_sina_weibo_followed";

    public static final String CONFIG_BACKGROUND_ANSWER = "background_answer";
    public static final String CONFIG_MAIN_BACKGROUND = "main_background";

    public static final String CONFIG_RECOMMEND_CONTACT = "setting_friend_recommend";
    public static final String CONFIG_FRIEND_VARIFY = "setting_friend_no_varify";
    public static final String CONFIG_MSG_SOUND = "setting_msg_sound";

    public static final String CONFIG_DIAL_SOUND = "setting_dial_sound";
    public static final String CONFIG_DIAL_VIBRATE = "setting_dial_vibrate";
    public static final String CONFIG_CALL_OK_VIBRATE = "setting_connect_vibrate";
    public static final String CONFIG_FIRST_USE = "user_first_use";
    public static final String CONFIG_FLOW_FIRST_USE = "user_flow_first_use";

    public static final String CONFIG_LOGINED = "config_logined";
    public static final String CONFIG_USE_COUNT = "config_use_count";
    public static final String CONFIG_SHOW_FREE_CALL_POP = "show_free_call_tip";
    public static final String CONFIG_SHOW_FREE_MESSAGE_POP = "show_free_message_tip";
    public static final String CONFIG_SHOW_FRIEND_TIPS = "show_friends_circle_tips";
    public static final String CONFIG_SHOW_TASK_TIPS = "show_task_tips";
    public static final String CONFIG_SHOW_CALLLOG_TIPS = "show_calllog_tips";
    public static final String CONFIG_UPLOAD_FRIEND_TIME = "upload_friend_datatime";
    public static final String CONFIG_USER_INVITEFRI_SIGN = "config_user_sign";

    public static final String CONFIG_USER_QQ_NICKNAME = "user_qq_nickname";
    public static final String CONFIG_USER_SINA_NICKNAME = "user_sina_weibo_nickname";

    public static final String CONFIG_USER_QZONE_TOKEN = "user_qzone_token";
    public static final String CONFIG_USER_QZONE_OPENID = "user_qzone_openid";
    public static final String CONFIG_USER_QZONE_EXPIRE = "user_qzone_expire";
    public static final String CONFIG_USER_QZONE_PF = "user_qzone_pf";

    public static final String CONFIG_NEW_MISSED_CALL_COUNT = "config_new_missed_call_count";

    public static final String CONFIG_CALL_USE_NETWORK = "setting_use_network";
    public static final String CONFIG_CALL_IN_FREE = "setting_call_in_free";
    public static final String CONFIG_CALL_NETWORK_WARNING = "setting_network_warning";

    public static final String CONFIG_CACHE_SHAREMSG_TIME = "cache_sharemsgs_time";
    public static final String CONFIG_CACHE_CHECKSHARE_TIME = "cache_checkshare_time";

    public static final String CONFIG_HAVE_NEW_CONTACT = "have_new_xmpp_contact";
    public static final String CONFIG_IS_FIRST_LOGOUT = "first_logout";
    public static final String EXTRA_SHOW_GUIDE = "show_guide";

    public static final String CONFIG_MSG_TRANSFER_TEXTMSG = "config_msg_transfer_txtmsg";

    public static final String CONFIG_TASK_INVITE_IS_COMPLETE = "task_invite";
    public static final String CONFIG_TASK_SHARE_IS_COMPLETE = "task_share";

    /**
     * MODE_PRIVATE limits the file to this app's user id.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Uses the application-wide context from UApplication, so callers need no Context of their
     * own. The application must already exist when any helper runs.
     */
    private static SharedPreferences getSharedPreferences() {
        return getSharedPreferences(UApplication.getApplication());
    }

    public static void putInt(String key, int value) {
        // commit() writes to disk synchronously on the calling thread, and its boolean result is
        // not checked. The same holds for the other put helpers.
        Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, long value) {
        Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putString(String key, String value) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * The default is returned only when the key is absent. A key stored with a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public static int getInt(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    /**
     * This overload is chosen when the default is a long, and it reads the value with getLong.
     */
    public static long getInt(String key, long defaultValue) {
        return getSharedPreferences().getLong(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getSharedPreferences().getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    /**
     * True when no version has been saved yet, such as on a first run or after the key is removed.
     * Also true when the saved text differs from getVersionExceptChannel. saveAppVersion makes it
     * false until that constant changes.
     */
    public static boolean isVersionChanged() {
        String oldVersion = getString(CONFIG_OLD_APP_VERSION, "");
        return TextUtils.isEmpty(oldVersion)
                || !oldVersion.equals(getVersionExceptChannel());
    }

    public static String getVersionExceptChannel() {
        return "V4.2.2";
    }

    public static String getVersionOTTACode() {
        return "VPhone For Android V4.2.2_a3.328";
    }

    public static String getLastLoginVersionName() {
        return PreferencesUtil.getString(CONFIG_OLD_APP_VERSION, "");
    }

    public static void saveAppVersion() {
        putString(CONFIG_OLD_APP_VERSION, getVersionExceptChannel());
    }

    /**
     * Stores the argument under CONFIG_USERS_TOKEN. getUserToken returns an empty string until
     * this has been called.
     */
    public static void setUserToekn(String uid) {
        putString(CONFIG_USERS_TOKEN, uid);
    }

    public static String getUserToken() {
        return getString(CONFIG_USERS_TOKEN, "");
    }

    public static void setUserLoginName(String userName) {
        putString(CONFIG_LOGIN_USERNAME, userName);
    }

    public static String getUserLoginName() {
        return getString(CONFIG_LOGIN_USERNAME, "");
    }

    public static void setUserID(String uid) {
        putString(CONFIG_USER_ID, uid);
    }

    public static String getUserID() {
        return getString(CONFIG_USER_ID, "");
    }

    public static void setUserNumber(String uNumber) {
        putString(CONFIG_USER_NUMBER, uNumber);
    }

    public static String getUserNumber() {
        return getString(CONFIG_USER_NUMBER, "");
    }

    // The raw password is not kept (an earlier one is removed); the cores log in with the MD5 of
    // setUserPasswordMD5.
    public static void setUserPassword(String password) {
        clearSharedPreferenceKey(CONFIG_USER_PASSWORD);
    }

    public static String getUserPassword() {
        return getString(CONFIG_USER_PASSWORD, "");
    }

    /**
     * hasUserInfo counts an account as present only when this value and the user number are both
     * non-empty.
     */
    public static void setUserPasswordMD5(String password) {
        putString(CONFIG_USER_PASSWORD_MD5, password);
    }

    public static String getUserPasswordMD5() {
        return getString(CONFIG_USER_PASSWORD_MD5, "");
    }

    public static void setUserPhone(String phone) {
        putString(CONFIG_USER_PHONE, phone);
    }

    public static String getUserPhone() {
        return getString(CONFIG_USER_PHONE, "");
    }

    public static void setUserNickname(String nickname, boolean toServer) {
        // The local value is committed before any event is posted, so readers see the new nickname
        // whether or not toServer is set.
        putString(CONFIG_USER_NICKNAME, nickname);
        if (toServer) {
            // Each U_SET_INFO map in these setters carries only the field being changed.
            HashMap<String, String> info = new HashMap<String, String>();
            info.put("nickname", nickname);
            UCore.getInstance().postCoreEvent(UCore.U_SET_INFO, info);
        }
    }

    public static String getUserNickname() {
        return getString(CONFIG_USER_NICKNAME, "");
    }

    public static void setUserMood(String mood, boolean toServer) {
        putString(CONFIG_USER_MOOD, mood);
        if (toServer) {
            HashMap<String, String> info = new HashMap<String, String>();
            info.put("mood", mood);
            UCore.getInstance().postCoreEvent(UCore.U_SET_INFO, info);
        }
    }

    public static String getUserMood() {
        return getString(CONFIG_USER_MOOD, "");
    }

    public static void setUserPhotoURI(String photoURI, boolean toServer) {
        putString(CONFIG_USER_PHOTO_URI, photoURI);
        if (toServer) {
            // The file at photoURI is decoded again and turned into bytes. Nothing is posted when
            // ImageUtil.Bitmap2Bytes returns null, but the path has already been stored above.
            Bitmap photo = BitmapFactory.decodeFile(photoURI);
            byte[] photoByte = ImageUtil.Bitmap2Bytes(photo);
            if (photoByte != null) {
                String strBase64 = UBase64.encodeBytes(photoByte);
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("photo", strBase64);
                UCore.getInstance().postCoreEvent(UCore.U_SET_INFO, info);
            }
        }
    }

    public static String getUserPhotoURI() {
        return getString(CONFIG_USER_PHOTO_URI, "");
    }

    public static void setUserPhoto(Bitmap photo, boolean toServer) {
        // 1.存入自力缓存一份
        String path = getUserPhotoURI();
        // An empty stored path falls back to <photo dir>/<user number>.por; for number 1001 that
        // is .../1001.por. This path is used only as the memory-cache key.
        if (path == null || path.length() < 1) {
            // 默认路径结构：照片目录/号码.por
            path = UUtil.getPhotoDirFile() + "/" + getUserNumber() + ".por";
        }
        DataUtil.addCacheImage(photo, path);
        // 2.压缩后存入数据目录
        byte[] photoData = ImageUtil.compressImage(photo);
        // writeImageToFile receives the user number. When it returns a file, that file's path
        // becomes the stored URI, with toServer false so this call does not upload twice.
        File file = UUtil.writeImageToFile(photoData, getUserNumber());
        if (file != null) {
            setUserPhotoURI(file.getPath(), false);
        }

        // 3.上传服务器
        if (toServer) {
            // The upload still goes out when compression yields null, and then it carries an empty
            // photo string.
            String strBase64 = "";
            if (photoData != null) {
                strBase64 = UBase64.encodeBytes(photoData);
            }
            HashMap<String, String> info = new HashMap<String, String>();
            info.put("photo", strBase64);
            UCore.getInstance().postCoreEvent(UCore.U_SET_INFO, info);
        }
    }

    public static Bitmap getUserPhoto() {
        Bitmap myPhoto = null;
        // Returns null when there is no account; see hasUserInfo.
        if (hasUserInfo()) {
            // 先查找自力缓存
            String path = getUserPhotoURI();
            if (path == null || path.length() < 1) {
                // 默认路径结构：照片目录/号码.por
                path = UUtil.getPhotoDirFile() + "/" + getUserNumber()
                        + ".por";
            }
            // The memory cache is checked only when the file still exists. If the file is gone,
            // the result is null even when a cached bitmap remains.
            if (UUtil.fileExists(path)) {
                myPhoto = DataUtil.getCacheImage(path);
                if (myPhoto == null) {
                    // 若自力缓存未缓存，则先去file缓存，然后存入自力缓存
                    myPhoto = BitmapFactory.decodeFile(path);
                    if (myPhoto != null) {
                        myPhoto = ImageUtil.getScaleRoundBitmap(myPhoto);
                        DataUtil.addCacheImage(myPhoto, path);
                        setUserPhotoURI(path, false);
                    }
                }
            }
        }
        return myPhoto;
    }

    public static boolean hasUserInfo() {
        // The number and the MD5 password must both be non-empty. The plain password key plays no
        // part.
        return !TextUtils.isEmpty(getUserNumber())
                && !TextUtils.isEmpty(getUserPasswordMD5());
    }

    public static void setCheckContact(boolean check, boolean toServer) {
        putBoolean(CONFIG_FRIEND_VARIFY, check);
        if (toServer) {
            HashMap<String, String> info = new HashMap<String, String>();
            // The server receives the flag as the string "1" or "0".
            info.put("check_contact", (check ? "1" : "0"));
            UCore.getInstance().postCoreEvent(UCore.U_SET_INFO, info);
        }
    }

    public static boolean getCheckContact() {
        // Defaults to true, the same value that checkDefaultConfig seeds.
        return getBoolean(CONFIG_FRIEND_VARIFY, true);
    }

    public static void setRecommendContact(boolean recommend) {
        putBoolean(CONFIG_RECOMMEND_CONTACT, recommend);
    }

    public static boolean getRecommendContact() {
        return getBoolean(CONFIG_RECOMMEND_CONTACT, true);
    }

    public static void setMsgSound(boolean enable) {
        putBoolean(CONFIG_MSG_SOUND, enable);
    }

    public static boolean getMsgSound() {
        return getBoolean(CONFIG_MSG_SOUND, true);
    }

    public static void setDialSound(boolean enable) {
        putBoolean(CONFIG_DIAL_SOUND, enable);
    }

    public static boolean getDialSound() {
        // Dial sound and both vibrate settings default to false. Message sound, recommend and
        // friend check default to true.
        return getBoolean(CONFIG_DIAL_SOUND, false);
    }

    public static void setDialVibrate(boolean enable) {
        putBoolean(CONFIG_DIAL_VIBRATE, enable);
    }

    public static boolean getDialVibrate() {
        return getBoolean(CONFIG_DIAL_VIBRATE, false);
    }

    public static void setCallOKVibrate(boolean enable) {
        putBoolean(CONFIG_CALL_OK_VIBRATE, enable);
    }

    public static boolean getCallOKVibrate() {
        return getBoolean(CONFIG_CALL_OK_VIBRATE, false);
    }

    // 优先级：设置签名 》昵称  》  应用名
    public static String getSignName() {
        String defaultSign = "";
        String signName = getString(CONFIG_USER_INVITEFRI_SIGN, "");
        String nickName = getUserNickname();

        if (!TextUtils.isEmpty(signName)) {
            defaultSign = signName;
        } else if (!TextUtils.isEmpty(nickName)) {
            defaultSign = nickName;
        }

        // Truncation runs before the app-name fallback. So a sign of "Alexander" gives "Alex",
        // while the app name is returned at full length. Length counts UTF-16 chars, so four
        // Chinese characters fit exactly.
        if (!TextUtils.isEmpty(defaultSign) && (defaultSign.length() > 4)) {
            defaultSign = defaultSign.substring(0, 4);
        }

        if (TextUtils.isEmpty(defaultSign)) {
            defaultSign = UApplication.getApplication().getString(R.string.app_name);
        }

        return defaultSign;
    }

    public static String getVersion() {
        String version = PreferencesUtil.getVersionOTTACode();
        // In "VPhone For Android V4.2.2_a3.328" the last capital V is the one before 4.2.2, so the
        // method returns "4.2.2_a3.328". With no V, lastIndexOf gives -1 and the whole string is
        // returned.
        int versionIndex = version.lastIndexOf("V");
        version = version.substring(versionIndex + 1);
        return version;
    }

    public static boolean isLogined() {
        return getBoolean(CONFIG_LOGINED, false);
    }

    public static void setLogined(boolean logined) {
        putBoolean(CONFIG_LOGINED, logined);
    }

    public static int getNewMissedCallCount() {
        return getInt(CONFIG_NEW_MISSED_CALL_COUNT, 0);
    }

    public static void setNewMissedCallCount(int count) {
        putInt(CONFIG_NEW_MISSED_CALL_COUNT, count);
    }

    public static void addNewMissedCallCount() {
        // The count starts from 0 when the key is absent, so the first call stores 1.
        int count = getNewMissedCallCount();
        setNewMissedCallCount(count + 1);
    }

    public static int getUseCount() {
        return getInt(CONFIG_USE_COUNT, 0);
    }

    public static void setUseCount(int useCount) {
        putInt(CONFIG_USE_COUNT, useCount);
    }

    /**
     * 设置供给服务器的微博/QQ认证数据
     */
    private static void setSNSInfo(String key, String sinaInfo, String qzoneInfo) {

        // With sinaInfo "a" and qzoneInfo "b" the posted value is "sina:a qq: b". There is no
        // space after the first colon and one after the second.
        String authInfo = "sina:" + sinaInfo + " qq: " + qzoneInfo;
        HashMap<String, String> info = new HashMap<String, String>();
        info.put(key, authInfo);
        UCore.getInstance().postCoreEvent(UCore.U_SET_INFO, info);
    }

    public static void setSinaNickname(String nickName) {
        putString(CONFIG_USER_SINA_NICKNAME, nickName);
        // The Sina half uses the nickname argument, while its token, expiry and uid come from
        // storage. The QQ half is rebuilt from storage, so each message carries both accounts.
        String sinaInfo = dealStr(UConfig.TOKEN, getString(CONFIG_USER_SINAWEIBO_TOKEN, ""))
                + "," + dealStr(UConfig.EXPIRE, getLong(CONFIG_USER_SINAWEIBO_EXPIRED, 0))
                + "," + dealStr(UConfig.UID, getString(CONFIG_USER_SINAWEIBO_UID, ""))
                + "," + dealStr(UConfig.NICKNAME, nickName);
        String qzoneInfo = dealStr(UConfig.TOKEN, getString(CONFIG_USER_QZONE_TOKEN, ""))
                + "," + dealStr(UConfig.EXPIRE, getLong(CONFIG_USER_QZONE_EXPIRE, 0))
                + "," + dealStr(UConfig.OPENID, getString(CONFIG_USER_QZONE_OPENID, ""))
                + "," + dealStr(UConfig.NICKNAME, getString(CONFIG_USER_QQ_NICKNAME, ""));

        setSNSInfo("extras", sinaInfo, qzoneInfo);
    }

    public static String dealStr(String key, String value) {
        // With key k and value v this returns "k:v". Callers join several of these with commas,
        // for example k1:v1,k2:v2.
        return key + ":" + value;
    }

    public static String dealStr(String key, long value) {
        // An unset expiry of 0 is sent as "0".
        return key + ":" + String.valueOf(value);
    }

    public static String getSinaNickname() {
        return getString(CONFIG_USER_SINA_NICKNAME, "");
    }

    public static String getSinaUid() {
        return getString(CONFIG_USER_SINAWEIBO_UID, "");
    }

    public static void setQQNickname(String nickName) {
        putString(CONFIG_USER_QQ_NICKNAME, nickName);
        // This mirrors setSinaNickname: the QQ half takes the new nickname, and the Sina half is
        // read back from storage.
        String sinaInfo = dealStr(UConfig.TOKEN, getString(CONFIG_USER_SINAWEIBO_TOKEN, ""))
                + "," + dealStr(UConfig.EXPIRE, getLong(CONFIG_USER_SINAWEIBO_EXPIRED, 0))
                + "," + dealStr(UConfig.UID, getString(CONFIG_USER_SINAWEIBO_UID, ""))
                + "," + dealStr(UConfig.NICKNAME, getString(CONFIG_USER_SINA_NICKNAME, ""));
        String qzoneInfo = dealStr(UConfig.TOKEN, getString(CONFIG_USER_QZONE_TOKEN, ""))
                + "," + dealStr(UConfig.EXPIRE, getLong(CONFIG_USER_QZONE_EXPIRE, 0))
                + "," + dealStr(UConfig.OPENID, getString(CONFIG_USER_QZONE_OPENID, ""))
                + "," + dealStr(UConfig.NICKNAME, nickName);

        setSNSInfo("extras", sinaInfo, qzoneInfo);
    }

    public static String getQQNickname() {
        return getString(CONFIG_USER_QQ_NICKNAME, "");
    }

    public static void keepSinaToken(Oauth2AccessToken accessToken, String Uid) {
        String sinaInfo;
        if (null != accessToken) {
            putString(CONFIG_USER_SINAWEIBO_TOKEN, accessToken.getToken());
            putLong(CONFIG_USER_SINAWEIBO_EXPIRED, accessToken.getExpiresTime());
            putString(CONFIG_USER_SINAWEIBO_UID, Uid);
            // The outgoing nickname is sent empty even when a Sina nickname is stored. The stored
            // nickname is left as it is.
            sinaInfo = dealStr(UConfig.TOKEN, accessToken.getToken())
                    + "," + dealStr(UConfig.EXPIRE, accessToken.getExpiresTime())
                    + "," + dealStr(UConfig.UID, Uid)
                    + "," + dealStr(UConfig.NICKNAME, "");
        } else {
            // A null token resets the stored token and uid to empty strings and the expiry to 0.
            // This message sends the expiry as an empty string, while later messages built from
            // storage send "0".
            putString(CONFIG_USER_SINAWEIBO_TOKEN, "");
            putLong(CONFIG_USER_SINAWEIBO_EXPIRED, 0);
            putString(CONFIG_USER_SINAWEIBO_UID, "");
            sinaInfo = dealStr(UConfig.TOKEN, "")
                    + "," + dealStr(UConfig.EXPIRE, "")
                    + "," + dealStr(UConfig.UID, "")
                    + "," + dealStr(UConfig.NICKNAME, "");
        }

        // The QQ half is rebuilt entirely from storage, so refreshing Sina keeps the QQ data in
        // the message.
        String qzoneInfo = dealStr(UConfig.TOKEN, getString(CONFIG_USER_QZONE_TOKEN, ""))
                + "," + dealStr(UConfig.EXPIRE, getLong(CONFIG_USER_QZONE_EXPIRE, 0))
                + "," + dealStr(UConfig.OPENID, getString(CONFIG_USER_QZONE_OPENID, ""))
                + "," + dealStr(UConfig.NICKNAME, getString(CONFIG_USER_QQ_NICKNAME, ""));

        setSNSInfo("extras", sinaInfo, qzoneInfo);
    }

    public static Oauth2AccessToken readSinaToken() {
        // The uid is not set on the returned token. When nothing is stored, the token is an empty
        // string and the expiry is 0.
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        String token = PreferencesUtil.getString(PreferencesUtil.CONFIG_USER_SINAWEIBO_TOKEN, "");
        long expiresTime = PreferencesUtil.getLong(PreferencesUtil.CONFIG_USER_SINAWEIBO_EXPIRED, 0);

        accessToken.setToken(token);
        accessToken.setExpiresTime(expiresTime);

        return accessToken;
    }

    public static void keepQzoneToken(QQToken qqToken) {
        String qzoneInfo;
        if (null != qqToken) {
            putString(CONFIG_USER_QZONE_TOKEN, qqToken.getAccessToken());
            // getExpireTimeInSecond is stored as it is returned. readQzoneToken and isQQOauth
            // later subtract the current millisecond clock from this value.
            putLong(CONFIG_USER_QZONE_EXPIRE, qqToken.getExpireTimeInSecond());
            putString(CONFIG_USER_QZONE_OPENID, qqToken.getOpenId());

            qzoneInfo = dealStr(UConfig.TOKEN, qqToken.getAccessToken())
                    + "," + dealStr(UConfig.EXPIRE, qqToken.getExpireTimeInSecond())
                    + "," + dealStr(UConfig.OPENID, qqToken.getOpenId())
                    + "," + dealStr(UConfig.NICKNAME, "");
        } else {
            putString(CONFIG_USER_QZONE_TOKEN, "");
            putLong(CONFIG_USER_QZONE_EXPIRE, 0);
            putString(CONFIG_USER_QZONE_OPENID, "");

            // As on the Sina path, a null token sends the expiry as an empty string but stores 0.
            qzoneInfo = dealStr(UConfig.TOKEN, "")
                    + "," + dealStr(UConfig.EXPIRE, "")
                    + "," + dealStr(UConfig.OPENID, "")
                    + "," + dealStr(UConfig.NICKNAME, "");
        }

        // The Sina half comes from storage, including its stored nickname.
        String sinaInfo = dealStr(UConfig.TOKEN, getString(CONFIG_USER_SINAWEIBO_TOKEN, ""))
                + "," + dealStr(UConfig.EXPIRE, getLong(CONFIG_USER_SINAWEIBO_EXPIRED, 0))
                + "," + dealStr(UConfig.UID, getString(CONFIG_USER_SINAWEIBO_UID, ""))
                + "," + dealStr(UConfig.NICKNAME, getString(CONFIG_USER_SINA_NICKNAME, ""));

        setSNSInfo("extras", sinaInfo, qzoneInfo);
    }

    public static Tencent readQzoneToken() {

        Tencent qqAuth = Tencent.createInstance("YOUR_QQ_APP_ID", UApplication.getApplication().getApplicationContext());

        String token = PreferencesUtil.getString(PreferencesUtil.CONFIG_USER_QZONE_TOKEN, "");
        String openId = PreferencesUtil.getString(PreferencesUtil.CONFIG_USER_QZONE_OPENID, "");
        long expires = PreferencesUtil.getLong(PreferencesUtil.CONFIG_USER_QZONE_EXPIRE, 0L);
        // A stored 0 is passed through unchanged. Any other value becomes (stored -
        // currentTimeMillis) / 1000. A value 3,600,000 above the clock gives 3600, and a value in
        // the past gives a negative number.
        if (expires != 0) {
            expires = (expires - System.currentTimeMillis()) / 1000;
        }
        // The SDK takes the expiry as a string, hence expires + "".
        qqAuth.setAccessToken(token, expires + "");
        qqAuth.setOpenId(openId);

        return qqAuth;
    }

    public static boolean isQQOauth() {
        String openId = PreferencesUtil.getString(PreferencesUtil.CONFIG_USER_QZONE_OPENID, "");
        String token = PreferencesUtil.getString(PreferencesUtil.CONFIG_USER_QZONE_TOKEN, "");
        long expires = PreferencesUtil.getLong(PreferencesUtil.CONFIG_USER_QZONE_EXPIRE, 0);

        // Any missing piece returns false before the SDK is touched.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(openId) || expires == 0)
            return false;

        QQAuth qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", UApplication.getApplication().getApplicationContext());

        // The guard above makes expires non-zero, so this conversion always runs here.
        if (expires != 0) {
            expires = (expires - System.currentTimeMillis()) / 1000;
        }

        qqAuth.setAccessToken(token, expires + "");
        qqAuth.setOpenId(UApplication.getApplication(), openId);
        return null != qqAuth && qqAuth.isSessionValid();
    }

    public static boolean isSinaWeiboOauth() {
        String token = PreferencesUtil.getString(PreferencesUtil.CONFIG_USER_SINAWEIBO_TOKEN, "");
        long expires = PreferencesUtil.getLong(PreferencesUtil.CONFIG_USER_SINAWEIBO_EXPIRED, 0);

        // An empty token or a zero expiry returns false. Otherwise the SDK's isSessionValid
        // decides, using the stored expiry unchanged, unlike the QQ path, which converts it to
        // seconds remaining.
        if (TextUtils.isEmpty(token) || expires == 0)
            return false;

        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.setToken(token);
        accessToken.setExpiresTime(expires);

        return null != accessToken && accessToken.isSessionValid();
    }

    public static boolean isShowFriendCircleTips() {
        return getBoolean(PreferencesUtil.CONFIG_SHOW_FRIEND_TIPS, true);
    }

    public static void checkDefaultConfig() {
        SharedPreferences config = getSharedPreferences();
        // Each key is seeded only when it is absent, so user choices survive. setCheckContact is
        // called with toServer false, so seeding posts no event. Each missing key costs one
        // separate commit.
        if (!config.contains(CONFIG_MSG_SOUND))
            setMsgSound(true);
        if (!config.contains(CONFIG_RECOMMEND_CONTACT))
            setRecommendContact(true);
        if (!config.contains(CONFIG_FRIEND_VARIFY))
            setCheckContact(true, false);
    }

    public static boolean isFirstUse() {
        // Defaults to true until saveFirstUse stores a value.
        return getBoolean(CONFIG_FIRST_USE, true);
    }

    public static void saveFirstUse(boolean isFrist) {
        putBoolean(CONFIG_FIRST_USE, isFrist);
    }

    public static boolean isFlowFirstUse() {
        return getBoolean(CONFIG_FLOW_FIRST_USE, true);
    }

    public static void saveFlowFirstUse(boolean isFrist) {
        putBoolean(CONFIG_FLOW_FIRST_USE, isFrist);
    }

    public static void clearSharedPreferences() {
        Editor editor = getSharedPreferences().edit();
        // clear() also removes the saved app version.
        editor.clear();
        editor.commit();

        // Writing the version back keeps isVersionChanged false, so a clear is not mistaken for an
        // upgrade.
        saveAppVersion();
    }

    public static void clearSharedPreferenceKey(String key) {
        Editor editor = getSharedPreferences().edit();
        // After removal, getters return their defaults. Removing a key that is absent leaves the
        // file unchanged.
        editor.remove(key);
        editor.commit();
    }
}
