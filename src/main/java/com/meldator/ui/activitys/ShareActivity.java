/*
 * Shows a share screen with six share targets and drives each one through its platform SDK. Each
 * click first loads that platform's message from ShareMsgManager, either into the shared fields
 * strShareContent and shareImageUrl or into a Bundle. When a stored session is still valid it
 * shares at once; otherwise it starts that SDK's login and shares from the login callback. Sina
 * upload results and QQ login results become Message objects for shareHandler, which closes the
 * loading dialog and shows the outcome. onActivityResult must forward login results to the SDK
 * objects, and onResume finishes a Tencent Weibo share once its separate authorization returns.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UConfig;
import com.meldator.common.ULogger;
import com.meldator.data.sns.MyWeiboManager;
import com.meldator.data.sns.QzoneUiListener;
import com.meldator.data.sns.ShareMsgManager;
import com.meldator.data.sns.SinaAuthDialogListener;
import com.meldator.data.sns.WechatUitl;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.ShareMessage;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
    
    
    /**
     * Message code sent by qqLogin's listener to shareHandler; its obj is the login's integer ret
     * value, or null when ret could not be read.
     */
    protected static final int QZONE_OBTAIN_OAUTH = 12;
    private final String TAG = "ShareActivity";

	/**
	 * SINA_CMD_SHARE and SINA_CMD_SHARE_ERROR must stay one apart, because SinaRequestListener
	 * reports an exception as cmd + 1, so 7 becomes 8.
	 */
	public static final int SINA_CMD_SHARE = 7;
    public static final int SINA_CMD_SHARE_ERROR = 8;
    public static final int SINA_OAUTH_ERROR = 11;
    
    /**
     * Static, so one QQAuth is shared by every instance of this activity; qqFriendShare replaces
     * it on each QQ share, and onActivityResult and the QZONE_OBTAIN_OAUTH branch read it.
     */
    public static QQAuth qqAuth;
    
    private IUiListener qqUiListener;
    
    private WeiboAuth mWeibo;
    /**
     * Sina token in use: loaded from preferences by sinaShare or built from the authorize result,
     * then wrapped in a StatusesAPI.
     */
    public Oauth2AccessToken accessToken;
    
	ShareMsgManager shareMsgManager;
	private MyWeiboManager myWeiboManager;
	
	SsoHandler mSsoHandler;
	
	Tencent tencent;
	private StatusesAPI api;
	
	private WeiboAPI tencentWeiboApi;
	
	/**
	 * Text of the most recently loaded platform message; set by each init*Data method that finds a
	 * message, and read by the Weibo dialogs and uploads.
	 */
	private String strShareContent;
	/**
	 * First image URL of the Sina or Tencent message; left unchanged when that message has no
	 * images, so it can still hold an earlier value.
	 */
	private String shareImageUrl;
	
	
	
	
    @Override
    protected int getContentView() {

        return R.layout.activity_share;
    }

    @Override
    public void initData() {
  

    }

    @Override
    public void initView() {
    	titleBar.setTitleName(getString(R.string.share_title));
    	// initSinaData and initTencentData read shareMsgManager, which is only assigned here.
    	shareMsgManager  = ShareMsgManager.getInstance();
    	myWeiboManager = MyWeiboManager.getInstance();
    }

    @Override
    public void setListener() {

    	findViewById(R.id.ll_webchatfriends).setOnClickListener(this);
    	findViewById(R.id.ll_webchatmoments).setOnClickListener(this);
    	findViewById(R.id.ll_qqfriends).setOnClickListener(this);
    	findViewById(R.id.ll_qzone).setOnClickListener(this);
    	findViewById(R.id.ll_sinaweibo).setOnClickListener(this);
    	findViewById(R.id.ll_tencentweibo).setOnClickListener(this);
    	
    	

    }
    
    /**
     * Builds the Sina auth object and SSO handler on each Sina click; sinaAuthorize and
     * onActivityResult both use mSsoHandler, so it has to exist before authorizing.
     */
    private void initSinaWeibo() {
    	mWeibo = new WeiboAuth(this, "YOUR_SINA_APP_KEY", "http://app.example", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog");
		mSsoHandler = new SsoHandler(this,mWeibo);
	}

    

    /**
     * Wraps a stored Tencent Weibo token in a fresh WeiboAPI, which tcWeiboShare and onResume then
     * ask about expiry and pass to the share call.
     */
    private void initTencentWeibo(String accessToken) {
    	AccountModel accessTokenManager = new AccountModel(accessToken);
    	tencentWeiboApi = new WeiboAPI(accessTokenManager);
	}

    @Override
    public void handleUIEvent(Object sender, int eventId, Object data) {
  

    }

    @Override
    public void registerListener() {
  

    }

    @Override
    public void unregisterListener() {
  

    }

	@Override
	public void onClick(View v) {
		// Each branch loads the platform's message before sharing, because the share call or
		// dialog reads what those loaders fill in.
		switch (v.getId()) {
		case R.id.ll_webchatfriends:
			WechatUitl.openWechatShareDialog(this, 0, 14);
			break;
		case R.id.ll_webchatmoments:
			WechatUitl.openWechatShareDialog(this, 1, 12);
			break;
		case R.id.ll_qqfriends:
			// Besides building a bundle, initQqData sets strShareContent to the QQ text;
			// onClickShareToQQ builds its own bundle again when it shares.
			initQqData();
			qqFriendShare();
			break;
		case R.id.ll_qzone:
			initQzoneData();
			onClickShareToQZone();
			break;
		case R.id.ll_sinaweibo:
			// initSinaData runs before the dialog is built so the dialog shows the Sina text; the
			// upload itself only starts from the dialog's confirm listener.
			initSinaWeibo();
			initSinaData();
			CustomDialog.createWarningDialogMenu(ShareActivity.this, getString(R.string.share_to_sinaweibo), false, null, true, strShareContent, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	sinaShare();
                }
            }, true, null, null, true);
			break;
		case R.id.ll_tencentweibo:
			// Same pattern as Sina: the Tencent text is loaded first and shown in the confirmation
			// dialog, and tcWeiboShare runs only on confirm.
			initTencentData();
			CustomDialog.createWarningDialogMenu(ShareActivity.this, getString(R.string.share_to_tencent), false, null, true, strShareContent, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	tcWeiboShare();
                }
            }, true, null, null, true);
			break;

		default:
			break;
		}
		
	}

	/**
	 * Builds QQ share parameters from the QQ-friend message: the default share type, the first
	 * image URL if there is one, the title, getHideUrl as the link target, the content as the
	 * summary, and the app name. Returns an empty Bundle when there is no message.
	 */
	private Bundle initQqData() {
		Bundle params = new Bundle();
		 ShareMsgManager shareMsgManager = ShareMsgManager.getInstance();
		 ShareMessage qqmsg = shareMsgManager.getQqFriendShareMessage();
		 if (qqmsg != null) {
			 ArrayList<String> imgUrls = qqmsg.getImgUrls();
			 params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);

				if (imgUrls != null && imgUrls.size() > 0) {
					params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,imgUrls.get(0));
		        }
		     params.putString(QQShare.SHARE_TO_QQ_TITLE,qqmsg.getTitle());
		     params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, qqmsg.getHideUrl());
		     strShareContent = qqmsg.getContent();
		     params.putString(QQShare.SHARE_TO_QQ_SUMMARY, qqmsg.getContent());
		     params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getString(R.string.app_name));
		 }
		 return params;
	}
	
	/**
	 * Qzone variant: uses literal keys, req_type 1 and the whole image URL list instead of only
	 * the first image; returns an empty Bundle when there is no Qzone message.
	 */
	private Bundle initQzoneData() {
		Bundle bundle = new Bundle();
		 ShareMsgManager shareMsgManager = ShareMsgManager.getInstance();
		 ShareMessage qqmsg = shareMsgManager.getQzoneMessage();
		 if (qqmsg != null) {
			 ArrayList<String> imgUrls = qqmsg.getImgUrls();
			 bundle.putInt("req_type", 1);
		     bundle.putStringArrayList("imageUrl",imgUrls);
		     bundle.putString("title",qqmsg.getTitle());
		     bundle.putString("targetUrl", qqmsg.getHideUrl());
		     bundle.putString("summary", qqmsg.getContent());
		     strShareContent = qqmsg.getContent();
		     bundle.putString("appName", getString(R.string.app_name));
		 }
		return bundle;
	}

	/**
	 * Copies the Sina message's text and first image into the shared fields; with no message, both
	 * fields keep their previous values.
	 */
	private void initSinaData() {
		 ShareMessage ifeng_item = shareMsgManager.getSinaMessage();
		 if (ifeng_item != null) {
			 strShareContent = ifeng_item.getContent();
			 ArrayList<String> imgUrls = ifeng_item.getImgUrls();
			 if (imgUrls != null && imgUrls.size() > 0) {
				 shareImageUrl = imgUrls.get(0);
			 }
		 }
	 }

	private void initTencentData() {
		 ShareMessage ifeng_item = shareMsgManager.getTencentMessage();
		 if (ifeng_item != null) {
			 strShareContent = ifeng_item.getContent();
			 ArrayList<String> imgUrls = ifeng_item.getImgUrls();
			 if (imgUrls != null && imgUrls.size() > 0) {
				 shareImageUrl = imgUrls.get(0);
			 }
		 }
	 }

	/**
	 * Shares with the stored Sina token when its session is valid; otherwise it goes through
	 * sinaAuthorize, which uploads after a successful login. A valid session with an empty token
	 * string does nothing.
	 */
	private void sinaShare() {
		accessToken = PreferencesUtil.readSinaToken();
		if (!accessToken.isSessionValid()) {
			sinaAuthorize();
		}else {
	        if(!TextUtils.isEmpty(accessToken.getToken())) {
	            api = new StatusesAPI(accessToken);
	            uploadSina();
	        }
		}
    }

    private void sinaAuthorize() {
    	// The SSO login result arrives through authorizeCallBack in onActivityResult. A null
    	// bundle, a missing token or expiry, or a token whose session is not valid each end in the
    	// auth_fail toast without uploading.
    	mSsoHandler.authorize(new SinaAuthDialogListener() {
    		 @Override
             public void onComplete(Bundle values) {
    			 super.onComplete(values);
    			 if(values == null) {
                     CustomToast.showCenterToast(ShareActivity.this, getString(R.string.auth_fail), Toast.LENGTH_LONG);
                     return;
                 }
    	
    			 String expires_in = values.getString("expires_in");
    			 String token = values.getString("access_token");
    			 if (TextUtils.isEmpty(token) || TextUtils.isEmpty(expires_in)) {
    		            CustomToast.showCenterToast(ShareActivity.this, getString(R.string.auth_fail), Toast.LENGTH_LONG);
    			 }else{
    				 accessToken = new Oauth2AccessToken(token, expires_in);
			            if (!accessToken.isSessionValid()) {
			                CustomToast.showCenterToast(ShareActivity.this, getString(R.string.auth_fail), Toast.LENGTH_LONG);
			              
			            }else{
				            String uid = values.getString("uid");
			                // Token and uid are saved before the upload so the next sinaShare can
			                // skip authorization.
			                PreferencesUtil.keepSinaToken(accessToken, uid);
			                PreferencesUtil.putString("user_sina_weibo_uid", uid);
			                api = new StatusesAPI(accessToken);
			                uploadSina();
			             
			            }
    			 }
             }
    	});
	}
    
    

	private void uploadSina() {
		// The loading dialog opened here is closed by shareHandler when either the success or the
		// error message arrives.
		showLoadingDialog(getString(R.string.sina_sharing));
		// The listener is created with SINA_CMD_SHARE, so success posts 7 with the response text
		// and failure posts 8 with the exception message.
		api.uploadUrlText(strShareContent,shareImageUrl, "", "", "", new SinaRequestListener(SINA_CMD_SHARE));
	}

    /**
     * Routes results through shareHandler, so toasts and dialogs run on the looper of the thread
     * that created this activity.
     */
    private void sendMessage(int cmd, Object data) {
        shareHandler.sendMessage(shareHandler.obtainMessage(cmd, data));
    }
    
    /**
     * Adapts Sina request callbacks to shareHandler messages; the failure code is always cmd + 1.
     */
    class SinaRequestListener implements RequestListener {
    	private int cmd = SINA_CMD_SHARE;

        public SinaRequestListener(int cmd) {
            this.cmd = cmd;
        }

        @Override
        public void onComplete(String response) {
            sendMessage(cmd, response);
        }

        @Override
        public void onWeiboException(WeiboException e) {
            sendMessage(cmd + 1, e.getMessage());
        }
    }

	private Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message closes the loading dialog first, whichever branch then handles it.
			closeLoadingDialog();
			switch (msg.what) {
            case SINA_CMD_SHARE:
            	// A null response counts as a failure; otherwise success is shown and the share is
            	// counted before the response is parsed.
            	if(msg.obj == null) {
                    CustomToast.showCenterToast(ShareActivity.this, getString(R.string.share_fail), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        CustomToast.showCenterToast(ShareActivity.this, getString(R.string.share_success), Toast.LENGTH_LONG).show();
                    	// Share-count report; both callbacks are empty, so its outcome never
                    	// reaches the user.
                    	HTTPInterface.getInstance().postShareCount(UConfig.SINAWEIBO, new HTTPResponseListener<BaseResult>() {
                			@Override
                			public void onRequestFinished(BaseResult entity, int requestCode, int requestId) {
                			}

                			@Override
                			public void onFailure(int requestCode, Throwable error, int requestId) {
                			}

                		}, 19, UApplication.getApplication().getAppContext());
                        
                        //获取当前登录用户的昵称
                        String response = (String)msg.obj;
                        // Reads user.screen_name from the Sina response; a JSON error here is only
                        // printed, because the success toast has already been shown.
                        JSONObject jsonObject = new JSONObject(response);
                        String userJson = jsonObject.getString("user");
                        JSONObject userJsonJson = new JSONObject(userJson);
                        String nickName = userJsonJson.getString("screen_name");
                        PreferencesUtil.setSinaNickname(nickName);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // 任务失败返回
            case SINA_CMD_SHARE_ERROR:
            	if(msg.obj == null) {
                    CustomToast.showCenterToast(ShareActivity.this, getString(R.string.share_fail_later), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        // The error body must be JSON with an integer error_code; anything else
                        // falls to the catch and shows share_fail_later.
                        final int errCode = jsonObject.getInt("error_code");
                        ULogger.v(TAG, msg.obj.toString());
                        ULogger.v(TAG, "errCode=" + errCode);
                        switch(errCode) {
                        // These three codes show auth_fail and start a fresh Sina authorization,
                        // which uploads again on success; 20019 shows share_repeat, and any other
                        // code shows share_fail.
                        case 21332:
                        case 10006:
                        case 21315:
                            CustomToast.showCenterToast(ShareActivity.this, getString(R.string.auth_fail), Toast.LENGTH_LONG);
                            sinaAuthorize();
                            break;
                        case 20019:
                            CustomToast.showCenterToast(ShareActivity.this, getString(R.string.share_repeat), Toast.LENGTH_LONG);
                            break;
                        default:
                            CustomToast.showCenterToast(ShareActivity.this, getString(R.string.share_fail), Toast.LENGTH_LONG);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CustomToast.showCenterToast(ShareActivity.this, getString(R.string.share_fail_later), Toast.LENGTH_LONG);
                    }
                }
            	break;
			case QZONE_OBTAIN_OAUTH:
				if (msg.obj == null) {
					CustomToast.showCenterToast(ShareActivity.this,getString(R.string.auth_qq_fail), Toast.LENGTH_LONG);
					break;
				}
				// obj holds the login's ret. 0 counts as success: it saves the token and reruns
				// qqFriendShare. Any other value shows auth_qq_fail.
				int result = (Integer)msg.obj;
				if (result == 0) {
					PreferencesUtil.keepQzoneToken(qqAuth.getQQToken());
					qqFriendShare();
					
					// Qzone user info is requested with a QzoneUiListener right after
					// qqFriendShare is called.
					myWeiboManager.getQzoneUserInfo(new  QzoneUiListener(ShareActivity.this));
					
				}else{
					CustomToast.showCenterToast(ShareActivity.this,getString(R.string.auth_qq_fail), Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
			}
		};
	};







	

	/**
	 * Shares at once when the QQ session is valid; otherwise it shows a loading dialog and starts
	 * qqLogin, whose result comes back as QZONE_OBTAIN_OAUTH and calls this method again.
	 */
	private void qqFriendShare() {
		qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", UApplication.getApplication());
		if (null != qqAuth && qqAuth.isSessionValid()) {
			onClickShareToQQ();
		}else{
			showLoadingDialog("正在QQ授权,请稍后....");
			qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
			qqLogin();
		}
	}
	



	
	private void onClickShareToQQ() {
		  // Posted to the BaseActivity handler; inside, the share is counted before QQShare is
		  // built from the current token and a newly built initQqData bundle.
		  getHandler().post(new Runnable() {
		   public void run() {
			   HTTPInterface.getInstance().postShareCount(UConfig.QQFRIENDS, new HTTPResponseListener<BaseResult>() {
					@Override
					public void onRequestFinished(BaseResult entity, int requestCode, int requestId) {
					}

					@Override
					public void onFailure(int requestCode, Throwable error, int requestId) {
					}

				}, 19, UApplication.getApplication().getAppContext());
		    QQShare qqShare = new QQShare(getApplicationContext(), qqAuth.getQQToken());
		    qqShare.shareToQQ(ShareActivity.this, initQqData(), new IUiListener() {
				
				@Override
				public void onError(UiError arg0) {
					if (UConfig.LOG_ENABLE) {
						ULogger.v(TAG,"error "+ arg0.errorMessage);
					}
				}
				
				@Override
				public void onComplete(Object obj) {
					// A null completion object is shown as a failure. Errors are only logged when
					// UConfig.LOG_ENABLE is set, and cancel is silent.
					if (obj == null) {
						CustomToast.showCenterToast(ShareActivity.this,getString(R.string.share_fail), Toast.LENGTH_LONG);
					}else {
						CustomToast.showCenterToast(ShareActivity.this,getString(R.string.share_success), Toast.LENGTH_LONG);
					}
				}
				
				@Override
				public void onCancel() {
				}
			});
		    
		   }
		  });

		 }
	
	
	/**
	 * Shares to Qzone when the Tencent session is valid; otherwise it logs in first and shares
	 * from onComplete. Every login callback closes the loading dialog; errors show the SDK's
	 * message and cancel shows auth_cancel.
	 */
	private void onClickShareToQZone() {
		 tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this );
		 if (null != tencent && tencent.isSessionValid()) {
			 ShareToQZone();
		 }else{
			 showLoadingDialog("正在QQ授权,请稍后....");
			 tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this );
			 if (tencent != null) {
				 tencent.login(this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends," +
							"upload_photo,add_share,add_topic,list_album,upload_pic,add_album," +
							"set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo," +
							"match_nick_tips_weibo", new IUiListener() {
				 
								@Override
								public void onError(UiError arg0) {
									closeLoadingDialog();
									CustomToast.showCenterToast(ShareActivity.this,arg0.errorMessage, Toast.LENGTH_LONG);
								}
								
								@Override
								public void onComplete(Object arg0) {
									closeLoadingDialog();
									ShareToQZone();
								}
								
								@Override
								public void onCancel() {
									closeLoadingDialog();
									CustomToast.showCenterToast(ShareActivity.this,getString(R.string.auth_cancel), Toast.LENGTH_LONG);
								}
							});
			}
			 	
		 }
		 
		 }
	
	/**
	 * Counts the share before handing the Qzone bundle to the SDK; the share listener ignores
	 * every result, so no toast follows.
	 */
	private void ShareToQZone() {
		HTTPInterface.getInstance().postShareCount(UConfig.QZONE, new HTTPResponseListener<BaseResult>() {
			@Override
			public void onRequestFinished(BaseResult entity, int requestCode, int requestId) {
			}

			@Override
			public void onFailure(int requestCode, Throwable error, int requestId) {
			}

		}, 19, UApplication.getApplication().getAppContext());
		tencent.shareToQzone(this, initQzoneData(), new IUiListener() {
			
			@Override
			public void onError(UiError arg0) {
			}
			
			@Override
			public void onComplete(Object obj) {
			}
			
			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Login screens of the QQ, Qzone and Sina SDKs return here. Each SDK object that exists gets
	 * the result, and a null Intent is passed to none of them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (tencent != null && data != null) {
			tencent.onActivityResult(requestCode, resultCode, data);
    }
		if (qqAuth != null && data != null) {
			qqAuth.onActivityResult(requestCode, resultCode, data);
    }
		
		if(mSsoHandler != null && data != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * Login runs on the BaseActivity handler; doComplete reads ret from the login JSON and passes
	 * it to shareHandler as QZONE_OBTAIN_OAUTH, or passes null when ret is missing.
	 */
	private void qqLogin() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				qqUiListener = new  QzoneUiListener(ShareActivity.this) {
				@Override
				protected void doComplete(JSONObject values) {
					closeLoadingDialog();
					try {
						int result = values.getInt("ret");
						sendMessage(QZONE_OBTAIN_OAUTH, result);
					} catch (JSONException e) {
						sendMessage(QZONE_OBTAIN_OAUTH, null);
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(UiError e) {
					super.onError(e);
					CustomToast.showCenterToast(ShareActivity.this,getString(R.string.auth_qzone_fail), Toast.LENGTH_LONG);
					// Errors and cancel close the loading dialog here, because no message reaches
					// shareHandler for them.
					closeLoadingDialog();
				}
				
				@Override
				public void onCancel() {
					super.onCancel();
					closeLoadingDialog();
				}
			};
			
			if (qqAuth != null) {
				qqAuth.login(ShareActivity.this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends," +
						"upload_photo,add_share,add_topic,list_album,upload_pic,add_album," +
						"set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo," +
						"match_nick_tips_weibo", qqUiListener);
			}
			}
		});
		
	}
	
	/**
	 * Uses the Tencent token saved by the SDK; with no token or an expired one it calls
	 * authTencent with the current text and image, otherwise it shares straight away.
	 */
	private void tcWeiboShare(){
		
		String accessToken = Util.getSharePersistent(this, "ACCESS_TOKEN");
		if (accessToken == null || "".equals(accessToken)) {
			myWeiboManager.authTencent(ShareActivity.this,shareImageUrl,strShareContent);
		}else{
			initTencentWeibo(accessToken);
			boolean isExpired = tencentWeiboApi.isAuthorizeExpired(this);
			if (isExpired ) {
				//重新进行授权
				myWeiboManager.authTencent(ShareActivity.this,shareImageUrl,strShareContent);
			}else{
				myWeiboManager.shareTencentWeibo(ShareActivity.this,tencentWeiboApi,shareImageUrl,strShareContent);
			}
		}
	}
	
	@Override
	protected void onResume() {
		// When MyWeiboManager.isAuthTencent is set, the flag is cleared first so this runs only
		// once. The saved token is then checked again, and the pending share is sent if the token
		// has not expired, using the text and image loaded before authorization.
		if (MyWeiboManager.isAuthTencent) {
			MyWeiboManager.isAuthTencent = false;
			String accessToken = Util.getSharePersistent(this, "ACCESS_TOKEN");
			if (accessToken == null || "".equals(accessToken)) {
				// An empty token after authorization is reported as a failed share, while an
				// expired one ends without any message.
				CustomToast.showToast(getApplicationContext(), "分享失败", Toast.LENGTH_LONG);
			}else{
				initTencentWeibo(accessToken);
				boolean isExpired = tencentWeiboApi.isAuthorizeExpired(this);
				if (!isExpired ) {
					myWeiboManager.shareTencentWeibo(ShareActivity.this,tencentWeiboApi,shareImageUrl,strShareContent);
				}
			}
		}
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the application's WeChat API object when this activity is destroyed.
		UApplication.getApplication().getWxAPI().unregisterApp();
	}
}
