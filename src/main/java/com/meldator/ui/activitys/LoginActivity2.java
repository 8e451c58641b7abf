/*
 * Runs the phone-number login screen and, on a second page of one view flipper, two three-step
 * flows: registering an account and resetting a forgotten password, each going from phone number
 * to SMS code to new password. The byte currentView records which page or flow is active, and
 * every click handler, back-press path and server reply branches on it. All server calls go
 * through HTTPInterface with the one shared httpResponseListener. The integer request id passed
 * with each call (2 login, 3 register, 4 get code, 5 reset, 6 check code) picks the branch that
 * handles the reply. A successful register or reset feeds the stored regname and regpwd back into
 * doLogin, and a successful login saves the account in PreferencesUtil and opens TabActivity.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.EncryptUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.CodeResult;
import com.meldator.http.result.RegisterResult;
import com.meldator.ui.view.AutoEditText;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.CustomViewFlipper;

/**
 * 登录界面
 */
public class LoginActivity2 extends BaseActivity implements View.OnClickListener {
    /**
     * Value of currentView while the password-reset flow is shown; getverifyCode and the code
     * check send purpose code 2 to the server in this state.
     */
    private final static byte VIEW_LOGIN_USE_RESET_PASSWORD = 1;

    /**
     * Value of currentView while the registration flow is shown; server requests then carry
     * purpose code 1.
     */
    private final static byte VIEW_LOGIN_USE_REGISTER = 2;

    /**
     * Passed to changeTab to slide back to the login page; onBack treats any currentView other
     * than the two flow values as the login page.
     */
    private final static byte VIEW_LOGING_USE = 3;

    /**
     * Holds the login page and the register/reset page. changeTab moves between them, while the
     * goTo methods only switch step visibility inside the second page.
     */
    private CustomViewFlipper viewFlipperLogin;

    // 当前的界面
    private byte currentView = 0;

    private TextView tvRegister;

    private TextView tvGetPwdBack;

    /**
     * AutoEditText.getText() is assigned straight to a String elsewhere in this class, so its text
     * can be read without toString().
     */
    private AutoEditText etLoginAccout;

    private AutoEditText etPwd;

    private Button btnLogin;

    /**
     * Phone field shared by both flows. It is read again at every step, so the number sent with
     * the code request, the code check and the final submit is whatever the field holds at that
     * moment.
     */
    private AutoEditText etRegisterPhone;

    private Button btnRegisterNextStep;

    private CheckBox cbReadAgree;

    /**
     * SMS code entry on the second step; goToVerifyCodeView empties it each time the step is
     * shown.
     */
    private AutoEditText etverifycode;

    private Button btnVerifyNextStep;

    private AutoEditText autoSetpwd;

    private AutoEditText pwdEnsure;

    /**
     * Nickname field; it is only shown and only required in the registration flow.
     */
    private AutoEditText etNickName;

    private Button btnSetpwd;

    private Animation animRightIn, animLeftOut;

    /**
     * First step (phone entry). Together with verifyCodeView and restPasswordView, exactly one is
     * made visible at a time, and onBack reads their visibility to tell which step the user is on.
     */
    private LinearLayout llRegisterView;

    private View verifyCodeView;

    private View restPasswordView;

    private TextView tvReadAgree1;

    private UCore uCore;

    private TextView tvVerifyViewTips;

    private TextView tvVerifyViewOneTips;

    private TextView tvVerifyViewTwoTips;

    /**
     * Phone number of the last register or reset submit that passed validation; the register and
     * reset callbacks log in with it.
     */
    private String regname;

    /**
     * Plain password of that submit, kept so the follow-up doLogin and the preference save can use
     * it.
     */
    private String regpwd;

    /**
     * Upper-case hex MD5 of regpwd; it is what the register and reset requests send and what is
     * saved as the MD5 password.
     */
    private String md5RegPwd;

    private RelativeLayout rlPwdEnsure;

    private RelativeLayout rlNickName;

    /**
     * True once doLogin has sent a request; on the login page a back press then calls cancelLogin
     * instead of asking to exit. Cleared by initView and cancelLogin.
     */
    private boolean logining = false;

    /**
     * Name, plain password and MD5 of the login in flight; the login callback saves these, not the
     * current field text, on success.
     */
    private String strLoginName;

    private String strLoginPwd;

    private String strMd5Passwd;

    /**
     * Full-screen overlay shown while logging in; imgLoignAnim's drawable is the frame animation
     * it plays.
     */
    private View loginViewAnim;

    private ImageView imgLoignAnim;

    private AnimationDrawable animationDrawable;

    /**
     * Starts true and is set false by goToVerifyCodeView in the reset flow; onBack uses it to
     * choose between asking for confirmation and stepping straight back from the code step.
     */
    private boolean isResetBack = true;

    /**
     * Set only by onBack when isResetBack is true; once true, back presses on the reset code step
     * also jump to the phone step.
     */
    private boolean ensureBack = false;

    /** 正在处理本地发送 注册短信 */
    public boolean isLocalSmsRegister;

    /** 正在处理本地发送 重置密码短信 */
    public boolean isLocalSmsResetPswd;

    @Override
    public void initData() {
        // Keeps the core singleton for this activity; registerListener and unregisterListener
        // fetch it again on their own.
        uCore = UCore.getInstance();

        // Only on first use is the version checked, and the user guide is opened only if that
        // check reports a changed version.
        if (PreferencesUtil.isFirstUse()) {
            check2ShowWelcomePages();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flipper's own detach handling is called by hand here, after the activity's.
        viewFlipperLogin.onDetachedFromWindow();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {
        // The login page has no back arrow; changeTab shows it only on the register and reset
        // pages.
        titleBar.setTitleName(getString(R.string.login));
        titleBar.hideBtnLeft();

        View loginView = findViewById(R.id.login_view);
        // Both page roots hide the soft keyboard on any touch outside the fields.
        loginView.setOnTouchListener(onTouchListener);

        View registerView = findViewById(R.id.register_view);
        registerView.setOnTouchListener(onTouchListener);

        viewFlipperLogin = (CustomViewFlipper) findViewById(R.id.vf_login_view);

        loginViewAnim = findViewById(R.id.login_view_anim);
        imgLoignAnim = (ImageView) findViewById(R.id.img_loign_anim);
        // The image's drawable must be an animation list in the layout, otherwise this cast throws
        // ClassCastException.
        animationDrawable = (AnimationDrawable) imgLoignAnim.getDrawable();

        // 注册
        tvRegister = (TextView) findViewById(R.id.tv_register);
        tvGetPwdBack = (TextView) findViewById(R.id.tv_get_pwd_back);
        etLoginAccout = (AutoEditText) findViewById(R.id.login_edit_account);
        etPwd = (AutoEditText) findViewById(R.id.login_edit_pwd);
        btnLogin = (Button) findViewById(R.id.img_btn_login);
        tvVerifyViewTips = (TextView) findViewById(R.id.tv_register_tip);
        tvVerifyViewOneTips = (TextView) findViewById(R.id.tv_register_tip_one);
        tvVerifyViewTwoTips = (TextView) findViewById(R.id.tv_register_tip_two);
        llRegisterView = (LinearLayout) findViewById(R.id.ll_register);
        verifyCodeView = findViewById(R.id.verify_code_view);
        restPasswordView = findViewById(R.id.rest_password_view);

        // 提示中的电话号码可点击拨打
        TextView tvCannotReceive = (TextView) verifyCodeView.findViewById(R.id.tv_verify_code_tip);
        // Phone numbers in the code tip become tappable links that open the dialer.
        Linkify.addLinks(tvCannotReceive, Linkify.PHONE_NUMBERS);

        etRegisterPhone = (AutoEditText) findViewById(R.id.et_register_phone);
        btnRegisterNextStep = (Button) findViewById(R.id.btn_register_next_step);

        tvReadAgree1 = (TextView) findViewById(R.id.tv_read_agree1);
        cbReadAgree = (CheckBox) findViewById(R.id.cb_read_agree);

        etverifycode = (AutoEditText) verifyCodeView.findViewById(R.id.et_verifycode);
        btnVerifyNextStep = (Button) verifyCodeView.findViewById(R.id.btn_verify_next_step);

        autoSetpwd = (AutoEditText) restPasswordView.findViewById(R.id.autoed_setpwd);
        pwdEnsure = (AutoEditText) restPasswordView.findViewById(R.id.ed_setpwd_ensure);
        etNickName = (AutoEditText) restPasswordView.findViewById(R.id.auto_nick_name);
        rlNickName = (RelativeLayout) findViewById(R.id.rl_nick_name);
        rlPwdEnsure = (RelativeLayout) findViewById(R.id.rl_pwd_ensure);
        btnSetpwd = (Button) restPasswordView.findViewById(R.id.btn_setpwd);

        initAnimation();

        // Restores the saved account from the "login_username" key and the saved plain password.
        String strName = PreferencesUtil.getString("login_username", "");
        String strPwd = PreferencesUtil.getUserPassword();
        etLoginAccout.setText(strName);
        etPwd.setText(strPwd);
        logining = false;
        // 不为空，直接登录
        if (!TextUtils.isEmpty(strName) && !TextUtils.isEmpty(strPwd)) {
            etPwd.setSelection(strPwd.length());
            doLogin(strName, strPwd);
        } else if (!TextUtils.isEmpty(strName) && TextUtils.isEmpty(strPwd)) {
            etPwd.setSelection(strPwd.length());
            UUtil.setFocus(etPwd);
            etPwd.showKeyBoard(this);
        } else {
            UUtil.setFocus(etLoginAccout);
            etLoginAccout.showKeyBoard(this);
            etLoginAccout.setSelection(strName.length());
        }

        etLoginAccout.setHint(getString(R.string.hint_login_code));
        // Account input is numeric only.
        etLoginAccout.setInputType(InputType.TYPE_CLASS_NUMBER);

        etPwd.setHint(getString(R.string.pwd_hint_txt));
        etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // The 16 here lines up with the 6–16 password length range that loginAction checks.
        etPwd.setInputFilter(16);

        etRegisterPhone.setHint(getString(R.string.hint_register_num));
        etRegisterPhone.setInputType(InputType.TYPE_CLASS_NUMBER);

        autoSetpwd.setHint(getString(R.string.pwd_hint_txt));
        autoSetpwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        autoSetpwd.setInputFilter(16);
        pwdEnsure.setHint(getString(R.string.pwd_sec_hint_txt));
        pwdEnsure.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        pwdEnsure.setInputFilter(16);
        etNickName.setHint(getString(R.string.nick_name_hint_txt));
        etNickName.setInputFilter(8);
        etverifycode.setHint(getString(R.string.hint_msg_code));
        etverifycode.setInputType(InputType.TYPE_CLASS_NUMBER);

        // 根据内容来判一断按钮是否为可点处理
        String strAccount = etLoginAccout.getText().toString();
        String strPasswd = etPwd.getText().toString();
        // Login is disabled only when both fields are empty; for example a saved name with no
        // password leaves it enabled, and loginAction then reports the missing password.
        if (TextUtils.isEmpty(strAccount) && TextUtils.isEmpty(strPasswd)) {
            // 设置登录键不可点击
            btnLogin.setEnabled(false);
        } else {
            btnLogin.setEnabled(true);
        }

        // 注册
        btnRegisterNextStep.setEnabled(false);
        btnVerifyNextStep.setEnabled(false);
        btnSetpwd.setEnabled(false);

        // 添加输入框的监听器,为了在登录文本为空的情况下，让下一步的按钮显示为不可点击状态,,登录和注册
        etLoginAccout.addTextChangedListener(addTextChangedListener);
        etPwd.addTextChangedListener(addTextChangedListener);
        etRegisterPhone.addTextChangedListener(registerAddTextChangedListener);
        etverifycode.addTextChangedListener(verifyTextChangedListener);
        // The three password-step fields share one listener, so text in any one of them enables
        // btnSetpwd.
        autoSetpwd.addTextChangedListener(pwdTextChangedListener);
        etNickName.addTextChangedListener(pwdTextChangedListener);
        pwdEnsure.addTextChangedListener(pwdTextChangedListener);
    }

    @Override
    public void setListener() {
        // Every button routes to onClick(View), which switches on the view id.
        tvRegister.setOnClickListener(this);
        tvGetPwdBack.setOnClickListener(this);
        tvReadAgree1.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegisterNextStep.setOnClickListener(this);
        btnVerifyNextStep.setOnClickListener(this);
        btnSetpwd.setOnClickListener(this);
        // The title bar back arrow takes the same path as the hardware back key.
        titleBar.setBtnLeftOnClickListener(onBackOnClickListener);
    }

    /**
     * 切换登录标签
     */
    public void changeTab(byte type) {
        // The help listener is attached first on every switch; the register case attaches it again
        // after setting the icon.
        titleBar.setBtnRightOnClickListener(mOnClickListener);
        switch (type) {
            // Reset and register both slide the second page in from the right with showPrevious,
            // prefill the phone from the login account and differ only in title, hint and tip
            // texts.
            case VIEW_LOGIN_USE_RESET_PASSWORD:// 重置密碼
                titleBar.showBtnLeft();
                titleBar.hideBtnRight();
                // 切换重置密码标题头
                titleBar.setTitleName(getString(R.string.reset_passwd1));

                viewFlipperLogin.setInAnimation(animRightIn);
                viewFlipperLogin.setOutAnimation(animLeftOut);
                viewFlipperLogin.showPrevious();
                String account = etLoginAccout.getText();
                etRegisterPhone.setText(account);
                etRegisterPhone.setHint(getString(R.string.hint_register_num));
                // 修改验证码的提示信息
                tvVerifyViewTips.setVisibility(View.VISIBLE);
                tvVerifyViewTips.setText(R.string.default_tips);
                tvVerifyViewOneTips.setVisibility(View.VISIBLE);
                tvVerifyViewTwoTips.setVisibility(View.VISIBLE);

                break;
            case VIEW_LOGIN_USE_REGISTER:// 注冊
                titleBar.showBtnLeft();
                titleBar.showBtnRight();
                // 切换注册标题头
                titleBar.setTitleName(getString(R.string.user_register_one));
                titleBar.setBtnRight(R.drawable.selector_register_help);
                titleBar.setBtnRightOnClickListener(mOnClickListener);

                viewFlipperLogin.setInAnimation(animRightIn);
                viewFlipperLogin.setOutAnimation(animLeftOut);
                viewFlipperLogin.showPrevious();
                String accounts = etLoginAccout.getText();
                etRegisterPhone.setText(accounts);
                etRegisterPhone.setHint(getString(R.string.register_num_tips));
                tvVerifyViewTips.setVisibility(View.VISIBLE);
                tvVerifyViewTips.setText(R.string.register_tips);
                tvVerifyViewOneTips.setVisibility(View.GONE);
                tvVerifyViewTwoTips.setVisibility(View.GONE);
                break;
            case VIEW_LOGING_USE:
                titleBar.showBtnRight();
                titleBar.setTitleName(getString(R.string.login));
                titleBar.hideBtnLeft();
                titleBar.hideBtnRight();
                // Going back to the login page uses showNext, which plays whatever in and out
                // animations were set last.
                viewFlipperLogin.showNext();
                // 将注册其他界面的编辑内容文本清空
                clearnLoginViewText();
                tvVerifyViewTips.setVisibility(View.GONE);
                tvVerifyViewOneTips.setVisibility(View.GONE);
                tvVerifyViewTwoTips.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Stored after the UI switch; getverifyCode, the button handlers, onBack and the callbacks
        // all read it later.
        currentView = type;
    }

    /**
     * 切换登录标签 包括跳章导到获取验证码界面，重置密码界面
     * 
     * @param type
     */
    public void changeTabView(byte type) {
        // Unlike changeTab, this only resets step visibility inside the already shown second page
        // and flips the flow. For example, a number found already registered during sign-up (reply
        // 301) leads here with reset, and the next code request then carries purpose 2.
        switch (type) {
            case VIEW_LOGIN_USE_RESET_PASSWORD:// 重置密碼
                goToResetPwdVerifyView();
                break;
            case VIEW_LOGIN_USE_REGISTER:// 注冊
                goToRegisterView();
                break;
            default:
                break;
        }
        // Changing currentView without a flipper move is what lets the register page be reused for
        // the reset flow and back.
        currentView = type;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Title bar help button: opens the settings page on its help section.
            Intent intent = new Intent(LoginActivity2.this, SettingPageActivity.class);
            intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_HELP);
            startActivity(intent);
        }
    };

    private View.OnClickListener onBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBack();
        }
    };

    /**
     * 获取验证码
     */
    private void getverifyCode() {
        // The first argument is the purpose code (2 reset, 1 register) and 4 is the request id
        // that sends the reply to the get-code branch. In any other state no request is sent.
        String phoneNum = etRegisterPhone.getText().toString();
        switch (currentView) {
            case VIEW_LOGIN_USE_RESET_PASSWORD:// 重置密碼
                HTTPInterface.getInstance().getCodeInterface(2, phoneNum, httpResponseListener, 4);
                break;
            case VIEW_LOGIN_USE_REGISTER:// 注冊
                HTTPInterface.getInstance().getCodeInterface(1, phoneNum, httpResponseListener, 4);
                break;
            default:
                break;
        }
    }

    private void initAnimation() {
        // Animations loaded once and reused by every changeTab switch.
        animRightIn = AnimationUtils.loadAnimation(this, R.anim.pull_right_in);
        animLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_read_agree1:
                startHelpCenter();
                break;
            case R.id.btn_register_next_step:
                // The keyboard is hidden and focus dropped before any toast so the message isn't
                // covered.
                etRegisterPhone.hideKeyBoard(this);
                etRegisterPhone.clearFocus();
                String devicePhoneNumber = etRegisterPhone.getText().toString();
                // Checks run in order: empty phone gives a toast, no network stops here with
                // nothing further in this method, and an unchecked agreement box gives the agree
                // tip.
                if (TextUtils.isEmpty(devicePhoneNumber)) {
                    CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.you_phone_empty), Toast.LENGTH_LONG);
                } else if (NetworkUtil.checkNetwork(this)) {
                    if (cbReadAgree.isChecked()) {
                        // http submit
                        showLoadingDialog(getString(R.string.getting_data));
                        getverifyCode();
                    } else {
                        CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.agree_tip), Toast.LENGTH_LONG);
                    }

                }
                break;
            case R.id.btn_verify_next_step:
                etverifycode.hideKeyBoard(this);
                String vrifycode = etverifycode.getText().toString();
                // The code must be non-empty, at least 4 characters and digits only; for example
                // "12a4" and "123" are rejected, while "1234" or "123456" are sent. No upper
                // length is checked.
                if (TextUtils.isEmpty(vrifycode)) {
                    CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.you_verify_code_empty), Toast.LENGTH_LONG);
                } else if (vrifycode.length() < 4 || !TextUtils.isDigitsOnly(vrifycode)) {
                    CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.error_code_warning), Toast.LENGTH_LONG);
                } else {
                    // HTTP verification code
                    String phoneNum = etRegisterPhone.getText().toString();
                    String code = etverifycode.getText().toString();
                    // Request id 6 routes the reply to the check-code branch, which opens the
                    // password step on success.
                    if (currentView == VIEW_LOGIN_USE_RESET_PASSWORD) {
                        HTTPInterface.getInstance().checkCodeInterface(2, phoneNum, code, httpResponseListener, 6);
                    } else if (currentView == VIEW_LOGIN_USE_REGISTER) {
                        HTTPInterface.getInstance().checkCodeInterface(1, phoneNum, code, httpResponseListener, 6);
                    }
                }
                break;
            case R.id.btn_setpwd:
                String firstPwd = autoSetpwd.getText().toString();
                String strNickName = etNickName.getText().toString();
                String secondPwd = pwdEnsure.getText().toString();
                // Without network nothing below runs and no message is shown from this method.
                if (NetworkUtil.checkNetwork(this)) {
                    if (currentView == VIEW_LOGIN_USE_RESET_PASSWORD) {
                        // Reset checks in order: both empty, either shorter than 6, Chinese
                        // characters (UUtil.checkCN), then mismatch. For example "abc123" and
                        // "abc124" pass the length test and fail equality; one empty field fails
                        // the length test.
                        if (TextUtils.isEmpty(firstPwd) && TextUtils.isEmpty(secondPwd)) {
                            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.input_isnull), Toast.LENGTH_LONG);
                        } else if (firstPwd.length() < 6 || secondPwd.length() < 6) {
                            CustomToast.showCenterToast(this, getString(R.string.pwd_hint_txt), Toast.LENGTH_LONG);
                        } else if (UUtil.checkCN(firstPwd) || UUtil.checkCN(secondPwd)) {
                            CustomToast.showCenterToast(this, "您输入的密码不能包含中文字符!", Toast.LENGTH_LONG);
                        } else if (!TextUtils.equals(firstPwd, secondPwd)) {
                            CustomToast.showCenterToast(this, getString(R.string.different_pwd_input), Toast.LENGTH_LONG);
                        } else {
                            // regname, regpwd and md5RegPwd are stored before the request so the
                            // reset callback can log in with them.
                            showLoadingDialog(getString(R.string.resetting_pwd_wating));
                            String strPhone = etRegisterPhone.getText().toString();
                            regname = strPhone;
                            regpwd = secondPwd;
                            md5RegPwd = EncryptUtil.MD5(regpwd).toUpperCase();
                            // Request id 5 routes the reply to the reset branch.
                            HTTPInterface.getInstance().resetPwdInterface(strPhone, md5RegPwd, httpResponseListener, 5);

                        }

                    } else if (currentView == VIEW_LOGIN_USE_REGISTER) {
                        // Registration runs the same four checks, then requires a nickname, so an
                        // empty nickname is reported only once both passwords are valid.
                        if (TextUtils.isEmpty(firstPwd) && TextUtils.isEmpty(secondPwd)) {
                            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.input_isnull), Toast.LENGTH_LONG);
                        } else if (firstPwd.length() < 6 || secondPwd.length() < 6) {
                            CustomToast.showCenterToast(this, getString(R.string.pwd_hint_txt), Toast.LENGTH_LONG);
                        } else if (UUtil.checkCN(firstPwd) || UUtil.checkCN(secondPwd)) {
                            CustomToast.showCenterToast(this, "您输入的密码不能包含中文字符!", Toast.LENGTH_LONG);
                        } else if (!TextUtils.equals(firstPwd, secondPwd)) {
                            CustomToast.showCenterToast(this, getString(R.string.different_pwd_input), Toast.LENGTH_LONG);
                        } else if (TextUtils.isEmpty(strNickName)) {
                            CustomToast.showCenterToast(this, getString(R.string.nick_name_warning), Toast.LENGTH_LONG);
                        } else {
                            showLoadingDialog(getString(R.string.getting_data));
                            String strPhone = etRegisterPhone.getText().toString();
                            regname = strPhone;
                            // After the equality check firstPwd equals secondPwd, so either one
                            // gives the same stored value.
                            regpwd = firstPwd;
                            md5RegPwd = EncryptUtil.MD5(regpwd).toUpperCase();
                            // Request id 3 routes the reply to the register branch.
                            HTTPInterface.getInstance().registerInterface(strPhone, strNickName, md5RegPwd, httpResponseListener, 3);
                        }
                    }
                }
                break;
            case R.id.btn_title_right:// 标题栏右侧帮助按钮
                Intent intent = new Intent(this, SettingPageActivity.class);
                intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_HELP);
                startActivity(intent);
                break;
            case R.id.img_btn_login:// 登录按钮
                loginAction();
                break;
            case R.id.tv_register:
                // Taps within 500 ms of the previous one are ignored, so a double tap can't flip
                // the pages twice.
                if (!UUtil.isFastDoubleClick(500L)) {
                    changeTab(VIEW_LOGIN_USE_REGISTER);
                }
                break;
            case R.id.tv_get_pwd_back:
                if (!UUtil.isFastDoubleClick(500L)) {
                    changeTab(VIEW_LOGIN_USE_RESET_PASSWORD);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the activity never closes from the key alone; onBack
        // decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBack() {
        // Reset flow: from the password step, back returns to the code step.
        if (currentView == VIEW_LOGIN_USE_RESET_PASSWORD) {
            if (restPasswordView.getVisibility() == View.VISIBLE) {
                llRegisterView.setVisibility(View.GONE);
                restPasswordView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.VISIBLE);
                titleBar.setTitleName(getString(R.string.reset_passwd2));
            } else if (verifyCodeView.getVisibility() == View.VISIBLE) {
                // On the code step, after goToVerifyCodeView has cleared isResetBack, a
                // confirmation dialog is shown and its confirm button returns to the phone step.
                if (isResetBack) {
                    ensureBack = true;
                } else {
                    String verifyMsg = getString(R.string.verify_prompt);
                    CustomDialog.createBottomDilaogMenu(LoginActivity2.this, null, verifyMsg, true,

                            null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goToResetPwdVerifyView();
                                }
                            }, true, null, null, true);
                }
                // A true ensureBack skips the dialog's answer and returns to the phone step at
                // once.
                if (ensureBack) {
                    restPasswordView.setVisibility(View.GONE);
                    verifyCodeView.setVisibility(View.GONE);
                    llRegisterView.setVisibility(View.VISIBLE);
                    titleBar.setTitleName(getString(R.string.reset_passwd1));
                }

            } else {
                // From the phone step, back leaves the flow for the login page.
                changeTab(VIEW_LOGING_USE);
            }
        } else if (currentView == VIEW_LOGIN_USE_REGISTER) {
            // Registration steps back one step per press with no confirmation, and from the phone
            // step returns to the login page.
            if (restPasswordView.getVisibility() == View.VISIBLE) {
                llRegisterView.setVisibility(View.GONE);
                restPasswordView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.VISIBLE);
                titleBar.setTitleName(getString(R.string.user_register_two));
            } else if (verifyCodeView.getVisibility() == View.VISIBLE) {
                restPasswordView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                llRegisterView.setVisibility(View.VISIBLE);
                titleBar.setTitleName(getString(R.string.user_register_one));
            } else {
                changeTab(VIEW_LOGING_USE);
            }

        } else {
            // On the login page a back press during a login cancels it; otherwise the user is
            // asked to exit.
            if (logining) {
                cancelLogin();
            } else {
                CustomDialog.createBottomDilaogMenu(LoginActivity2.this, getString(R.string.dialog_title_warning), getString(R.string.isexit_xmpp), true, null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Exit clears the app's ready state, runs the app exit with false
                                // and closes this screen.
                                UApplication.getApplication().setReady(false);
                                UApplication.getApplication().onExit(false);
                                LoginActivity2.this.finish();
                            }
                        }, true, null, null, true);
            }
        }
    }

    /**
     * One listener for all five request kinds; requestId, set by the caller, picks the branch.
     */
    private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {
        @Override
        public void onRequestFinished(BaseResult result, int stateCode, int requestId) {
            // Every reply first closes the loading dialog and the login overlay, whatever the
            // request, so neither can outlast a response.
            closeLoadingDialog();
            closeLoginAnim();
            switch (requestId) {
                case 2: {// 登录回调
                    RegisterResult loginResult = (RegisterResult) result;
                    // A valid login saves the name as typed, the server's uid, phone and number,
                    // and both password forms, then opens the main screen and closes this one.
                    if (loginResult != null && loginResult.isValid()) {
                        PreferencesUtil.putString("login_username", strLoginName);
                        // save use info
                        PreferencesUtil.setUserID(loginResult.getUid());
                        PreferencesUtil.setUserPhone(loginResult.getName());
                        PreferencesUtil.setUserNumber(loginResult.getNumber());
                        PreferencesUtil.setUserPassword(strLoginPwd);
                        PreferencesUtil.setUserPasswordMD5(strMd5Passwd);
                        gotoTabActivity();
                    } else if (loginResult == null) {
                        CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.alert_login_error), Toast.LENGTH_LONG);
                    } else {
                        // Reply 304 offers to switch to the register tab; the dialog's other
                        // button only hides the keyboards.
                        if (304 == loginResult.getResult()) {
                            // 号码未注册，提示先注册
                            CustomDialog.createBottomDilaogMenu(LoginActivity2.this, null, getString(R.string.unregisted_phonenum_warning), true, getString(R.string.register),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            changeTab(VIEW_LOGIN_USE_REGISTER);
                                        }
                                    }, true, null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            etLoginAccout.hideKeyBoard(LoginActivity2.this);
                                            etPwd.hideKeyBoard(LoginActivity2.this);
                                        }
                                    }, true);
                        } else if (402 == loginResult.getResult()) {
                            CustomDialog.createBottomDilaogMenu(LoginActivity2.this, null, getString(R.string.forget_pwd_warning), true, getString(R.string.forget_pwd),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            changeTab(VIEW_LOGIN_USE_RESET_PASSWORD);
                                        }
                                    }, false, getString(R.string.Cancel), null, true);
                        } else if (!TextUtils.isEmpty(String.valueOf(loginResult.getResult()))) {
                            // Other codes show the text looked up in HTTPUtil.errMap under the
                            // result code.
                            CustomDialog.createBottomDilaogMenu(LoginActivity2.this, null, HTTPUtil.errMap.get(loginResult.getResult()), true, getString(R.string.close), null,
                                    false, null, null, true);
                        } else {
                            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.alert_login_error), Toast.LENGTH_LONG);
                        }

                        // 提交登录事件
                        HTTPInterface.getInstance().sendLoginReportAsync(strLoginName, "Get user info failed," + "return:" + result.getResult(),
                                result.getResult() + "PES");
                    }
                    break;
                }

                case 3:// 注册
                {
                    final RegisterResult resResult = (RegisterResult) result;
                    // A valid registration shows the phone, assigned number and granted minutes;
                    // nothing is saved until the user taps the start button.
                    if (resResult != null && resResult.isValid()) {

                        String tipsMsg = new StringBuilder().append(getString(R.string.phone_nums)).append(resResult.getName()).append("\r\n")
                                .append(getString(R.string.xmpp_num)).append(resResult.getNumber()).append("\n").append("恭喜您已获赠")
                                .append(resResult.getMinute()).append("分钟国内通话时长，快来体验吧！").toString();
                        CustomDialog.createBottomDilaogMenu(LoginActivity2.this, getString(R.string.register_success), tipsMsg, true, getString(R.string.start_use),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // On start, all preferences are wiped, then the new
                                        // account is saved with its number as the login name, then
                                        // both password forms and the app version, before logging
                                        // in with the phone and password just entered.
                                        PreferencesUtil.clearSharedPreferences();
                                        // 保存用户信息
                                        PreferencesUtil.putString("login_username", resResult.getNumber());
                                        PreferencesUtil.setUserID(resResult.getUid());
                                        PreferencesUtil.setUserPhone(resResult.getName());
                                        PreferencesUtil.setUserNumber(resResult.getNumber());
                                        // 保存密码及其MD5
                                        PreferencesUtil.setUserPassword(regpwd);
                                        PreferencesUtil.setUserPasswordMD5(md5RegPwd);
                                        PreferencesUtil.saveAppVersion();
                                        // 注册成功，直接登录
                                        doLogin(regname, regpwd);

                                    }
                                }, false, null, null, true);

                    } else {
                        // A null reply gives the generic register failure; otherwise the errMap
                        // text for the code is shown.
                        if (resResult == null || TextUtils.isEmpty(String.valueOf(resResult.getResult()))) {
                            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.register_fail), Toast.LENGTH_LONG);
                        } else {
                            CustomToast.showCenterToast(LoginActivity2.this.getApplicationContext(), HTTPUtil.errMap.get(resResult.getResult()), Toast.LENGTH_LONG);

                        }
                    }
                    break;
                }
                case 4:// 获取验证码
                {
                    final CodeResult verifyCodeResult = (CodeResult) result;
                    if (verifyCodeResult != null && verifyCodeResult.isValid()) {
                        // Type 1: the server sends the SMS itself and the code step opens.
                        if (1 == verifyCodeResult.getType()) {
                            CustomToast.showToast(getApplicationContext(), getString(R.string.get_verify_code_success), Toast.LENGTH_LONG);
                            // 跳转到手机短信验证
                            goToVerifyCodeView();

                        } else if (2 == verifyCodeResult.getType()) {
                            // 需要本地发送短信
                            if (currentView == VIEW_LOGIN_USE_REGISTER) {
                                String registerNeedLocalSms = getString(R.string.register_need_local_sms);
                                CustomDialog.createBottomDilaogMenu(LoginActivity2.this, getString(R.string.dialog_title_warning), registerNeedLocalSms, true, true,
                                        getString(R.string.Ensure), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                UUtil.sendSystemMsg(LoginActivity2.this, verifyCodeResult.getNumber(), verifyCodeResult.getUporder());
                                                setLocalSmsRegister(true);
                                            }
                                        }, true, null, null, true);
                            } else if (currentView == VIEW_LOGIN_USE_RESET_PASSWORD) {
                                // 忘記密碼本地發送短信
                                String forgetPwdNeedLocalSms = getString(R.string.forget_pwd_need_local_sms);
                                // The "{phone}" placeholder in the reset text is filled with the
                                // entered number.
                                forgetPwdNeedLocalSms = forgetPwdNeedLocalSms.replace("{phone}", etRegisterPhone.getText().toString());
                                CustomDialog.createBottomDilaogMenu(LoginActivity2.this, getString(R.string.dialog_title_warning), forgetPwdNeedLocalSms, false,
                                        true, getString(R.string.Ensure), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                UUtil.sendSystemMsg(LoginActivity2.this, verifyCodeResult.getNumber(), verifyCodeResult.getUporder());
                                                setLocalSmsResetPswd(true);
                                            }
                                        }, true, null, null, true);
                            }
                        }

                    } else if (verifyCodeResult == null) {
                        CustomToast.showCenterToast(getApplicationContext(), getString(R.string.get_verify_code_fail), Toast.LENGTH_LONG);
                    } else if (109 == verifyCodeResult.getResult()) {
                        String getVorfyCodeOflow = getString(R.string.get_virify_code_overflow);
                        CustomToast.showCenterToast(getApplicationContext(), getVorfyCodeOflow, Toast.LENGTH_LONG);
                    }
                    // 301 已经注册的用户取获取验证码的提示
                    else if (verifyCodeResult.getResult() == 301) {
                        // 获取验证码的请求，已经注册的用户提示
                        String strContent = new StringBuilder().append(getString(R.string.your_phonenumber)).append(etRegisterPhone.getText().toString())
                                .append(getString(R.string.registered_reset_psw)).toString();

                        CustomDialog.createBottomDilaogMenu(LoginActivity2.this, null, strContent, true, getString(R.string.Ensure), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                changeTabView(VIEW_LOGIN_USE_RESET_PASSWORD);
                            }
                        },

                                true, getString(R.string.Cancel), null, true);
                    } else if (304 == verifyCodeResult.getResult()) {
                        // 获取验证码的请求，未注册的用户提示
                        String strCotent = new StringBuilder().append(getString(R.string.your_phonenumber)).append(etRegisterPhone.getText().toString())
                                .append(getString(R.string.registered_not_registered)).toString();
                        CustomDialog.createBottomDilaogMenu(LoginActivity2.this, null, strCotent, true, getString(R.string.Ensure), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                changeTabView(VIEW_LOGIN_USE_REGISTER);
                            }
                        },

                                true, getString(R.string.Cancel), null, true);
                    } else {
                        // Any other code shows its errMap text.
                        if (!TextUtils.isEmpty(String.valueOf(verifyCodeResult.getResult()))) {
                            CustomToast.showCenterToast(getApplicationContext(), HTTPUtil.errMap.get(verifyCodeResult.getResult()), Toast.LENGTH_LONG);
                        } else {
                            CustomToast.showCenterToast(getApplicationContext(), getString(R.string.get_verify_code_fail), Toast.LENGTH_LONG);
                        }
                    }
                    break;
                }
                case 5:// 重置密码
                {
                    // On success the new password and its MD5 are written under "user_password"
                    // and "user_password_md5", then login runs with the reset number and password.
                    if (result != null && result.isValid()) {
                        CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.reset_pwd_success), Toast.LENGTH_LONG);
                        PreferencesUtil.putString("user_password", regpwd);
                        PreferencesUtil.putString("user_password_md5", md5RegPwd);
                        // 提交密码重置后进行一次登录
                        doLogin(regname, regpwd);
                    } else {
                        if (result != null && !TextUtils.isEmpty(String.valueOf(result.getResult()))) {
                            CustomToast.showCenterToast(getApplicationContext(), HTTPUtil.errMap.get(result.getResult()), Toast.LENGTH_LONG);
                        } else {
                            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.reset_pwd_fail), Toast.LENGTH_LONG);
                        }

                    }
                    break;
                }
                case 6:// 验证验证码
                    // A valid code opens the password step, with nickname shown or hidden by
                    // currentView.
                    if (result != null && result.isValid()) {

                        CustomToast.showCenterToast(getApplicationContext(), getString(R.string.verify_code_success), Toast.LENGTH_LONG);
                        goToResetPwdView();
                    } else {
                        // Reply 301 asks the user to request a new code; any other failure gives
                        // the generic verify message.
                        if (result != null && result.getResult() == 301) {
                            CustomToast.showCenterToast(getApplicationContext(), getString(R.string.verify_again_get_code), Toast.LENGTH_LONG);
                        } else {
                            CustomToast.showCenterToast(getApplicationContext(), getString(R.string.verify_fail), Toast.LENGTH_LONG);
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable error, int requestId) {
            closeLoadingDialog();
            closeLoginAnim();
            CustomToast.showCenterToast(getApplicationContext(), getString(R.string.request_error), Toast.LENGTH_LONG);
        }
    };

    /** 触摸关闭键盘 */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the touch still reaches the touched views after the keyboard is
            // hidden.
            UUtil.hideKeyboard(LoginActivity2.this, getCurrentFocus());
            return false;
        }
    };

    /** 登录界面账号添加输入框的监听器 */
    private AutoEditText.AddTextChangedListener addTextChangedListener = new AutoEditText.AddTextChangedListener() {
        // Decides from the firing field's text alone: any text enables login, empty text disables
        // it.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String strKey = s.toString();
            if (strKey.length() > 0) {
                btnLogin.setEnabled(true);
                btnLogin.setClickable(true);
            } else {
                btnLogin.setEnabled(false);
                btnLogin.setClickable(false);
            }
        }
    };

    /**
     * Enables the phone step's next button once the phone field holds text.
     */
    private AutoEditText.AddTextChangedListener registerAddTextChangedListener = new AutoEditText.AddTextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String strKey = s.toString();
            if (strKey.length() > 0) {
                btnRegisterNextStep.setEnabled(true);
                btnRegisterNextStep.setClickable(true);
            } else {
                btnRegisterNextStep.setEnabled(false);
                btnRegisterNextStep.setClickable(true);
            }
        }
    };

    /**
     * Enables the code step's next button once the code field holds text.
     */
    private AutoEditText.AddTextChangedListener verifyTextChangedListener = new AutoEditText.AddTextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String strKey = s.toString();
            if (strKey.length() > 0) {
                btnVerifyNextStep.setEnabled(true);
                btnVerifyNextStep.setClickable(true);
            } else {
                btnVerifyNextStep.setEnabled(false);
                btnVerifyNextStep.setClickable(false);
            }
        }
    };

    /**
     * Enables the password step's submit button while the field that changed holds text.
     */
    private AutoEditText.AddTextChangedListener pwdTextChangedListener = new AutoEditText.AddTextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String strKey = s.toString();
            if (strKey.length() > 0) {
                btnSetpwd.setEnabled(true);
                btnSetpwd.setClickable(true);
            } else {
                btnSetpwd.setEnabled(false);
                btnSetpwd.setClickable(false);
            }
        }
    };

    @Override
    public void handleUIEvent(Object sender, int event, Object data) {

    }

    @Override
    public void registerListener() {
        // Adds this activity to the core's UI listeners; unregisterListener removes it again.
        UCore.getInstance().addUIListener(this);
    }

    @Override
    public void unregisterListener() {
        UCore.getInstance().removeUIListener(this);
    }

    private void check2ShowWelcomePages() {
        // The guide opens only on a version change, and the version is saved right after so later
        // launches skip it.
        if (PreferencesUtil.isVersionChanged()) {
            startActivity(new Intent().setClass(LoginActivity2.this, UserGuideActivity.class));
            PreferencesUtil.saveAppVersion();
        }
    }

    /** 登录用户 */
    public void doLogin(String name, String passwd) {
        // Without network nothing happens here, so no overlay appears and logining stays
        // unchanged.
        if (NetworkUtil.checkNetwork(this)) {
            UApplication.getApplication().setReady(true);
            // 显示登录动画
            startLoginAnim();
            // The fields are rewritten so they show the account being logged in, which matters
            // when called after register or reset.
            etLoginAccout.setText(name);
            etPwd.setText(passwd);
            PreferencesUtil.saveAppVersion();
            // 此处做HTTP 登录
            strLoginName = name;
            strLoginPwd = passwd;
            // Only the upper-case MD5 goes to the server; the plain password is kept for saving on
            // success.
            strMd5Passwd = EncryptUtil.MD5(passwd).toUpperCase();
            // Names starting with "95013" go in the third account argument, all others in the
            // second; request id 2 sends the reply to the login branch.
            if (name.startsWith("95013")) {
                HTTPInterface.getInstance().getUserInfoInterface("", "", name, strMd5Passwd, httpResponseListener, 2);
            } else {
                HTTPInterface.getInstance().getUserInfoInterface("", name, "", strMd5Passwd, httpResponseListener, 2);
            }
            // Set after the request is sent; it turns the next back press on the login page into
            // cancelLogin.
            logining = true;
        }
    }

    public void loginAction() {
        etLoginAccout.hideKeyBoard(this);
        etPwd.hideKeyBoard(this);
        String name = etLoginAccout.getText();
        String passwd = etPwd.getText().toString();
        // Checks in order: empty account, empty password, then length outside 6–16; for example a
        // 5-character password is rejected and 6 or 16 characters pass.
        if (TextUtils.isEmpty(name)) {
            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.you_account_empty), Toast.LENGTH_LONG);
        } else if (TextUtils.isEmpty(passwd)) {
            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.you_pwd_empty), Toast.LENGTH_LONG);
        } else if (passwd.length() < 6 || passwd.length() > 16) {
            CustomToast.showCenterToast(LoginActivity2.this, getString(R.string.you_pwd_error), Toast.LENGTH_LONG);
        } else {
            doLogin(name, passwd);
        }
    }

    private void startHelpCenter() {
        Intent intent = new Intent();
        intent.setClass(this, SettingPageActivity.class);
        // The agreement link opens the settings page on its service section, not the help section
        // the title button uses.
        intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SERVICE);
        startActivity(intent);
    }

    /**
     * Shows step one of registration with the help button on the right.
     */
    public void goToRegisterView() {
        titleBar.showBtnRight();
        titleBar.setBtnRight(R.drawable.selector_register_help);
        // 切换注册标题头
        titleBar.setTitleName(getString(R.string.user_register_one));
        titleBar.setBtnRightOnClickListener(mOnClickListener);
        verifyCodeView.setVisibility(View.GONE);
        restPasswordView.setVisibility(View.GONE);
        llRegisterView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows step one (phone entry) of the reset flow, with no right button.
     */
    public void goToResetPwdVerifyView() {
        titleBar.hideBtnRight();
        // 切换重置密码标题头
        titleBar.setTitleName(getString(R.string.reset_passwd1));
        verifyCodeView.setVisibility(View.GONE);
        restPasswordView.setVisibility(View.GONE);
        llRegisterView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the code step with the title for the current flow; in the reset flow it clears
     * isResetBack so a later back press asks for confirmation.
     */
    public void goToVerifyCodeView() {
        if (currentView == VIEW_LOGIN_USE_REGISTER) {
            titleBar.showBtnRight();
            titleBar.setBtnRight(R.drawable.selector_register_help);
            // 切换注册标题头
            titleBar.setTitleName(getString(R.string.user_register_two));

        } else if (currentView == VIEW_LOGIN_USE_RESET_PASSWORD) {
            titleBar.hideBtnRight();
            // 切换重置密码标题头
            titleBar.setTitleName(getString(R.string.reset_passwd2));
            isResetBack = false;
        }
        // The code field is emptied each time the step is shown.
        etverifycode.setText("");
        restPasswordView.setVisibility(View.GONE);
        llRegisterView.setVisibility(View.GONE);
        verifyCodeView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the password step; the nickname row is shown only when registering.
     */
    public void goToResetPwdView() {
        if (currentView == VIEW_LOGIN_USE_RESET_PASSWORD) {
            titleBar.hideBtnRight();
            // 切换重置密码标题头
            titleBar.setTitleName(getString(R.string.reset_passwd3));
            // 重置密码的時候，隱藏暱稱
            rlNickName.setVisibility(View.GONE);
        } else if (currentView == VIEW_LOGIN_USE_REGISTER) {
            titleBar.showBtnRight();
            titleBar.setTitleName(getString(R.string.user_register_three));
            rlNickName.setVisibility(View.VISIBLE);
        }
        // All three password-step fields are emptied each time the step is shown.
        autoSetpwd.setText("");
        etNickName.setText("");
        pwdEnsure.setText("");
        llRegisterView.setVisibility(View.GONE);
        verifyCodeView.setVisibility(View.GONE);
        restPasswordView.setVisibility(View.VISIBLE);
    }

    public void clearnLoginViewText() {
        // Empties phone, code, password and nickname before returning to the login page.
        etRegisterPhone.setText("");
        etverifycode.setText("");
        autoSetpwd.setText("");
        etNickName.setText("");
    }

    /** 跳转到主界面 */
    public void gotoTabActivity() {
        // This screen is finished after starting the main screen, so back from there doesn't
        // return here.
        Intent intent = new Intent(this, TabActivity.class);
        startActivity(intent);
        this.finish();
    }

    public boolean isLocalSmsRegister() {
        return isLocalSmsRegister;
    }

    public void setLocalSmsRegister(boolean isLocalSmsRegister) {
        this.isLocalSmsRegister = isLocalSmsRegister;
    }

    public boolean isLocalSmsResetPswd() {
        return isLocalSmsResetPswd;
    }

    public void setLocalSmsResetPswd(boolean isLocalSmsResetPswd) {
        this.isLocalSmsResetPswd = isLocalSmsResetPswd;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {

        // Runs when the user comes back from the SMS composer. Each flag is cleared right after
        // its dialog, so it shows once, and confirming returns to the login page.
        if (isLocalSmsRegister) {
            // 本地发送注册短信后的提示，返回登录界面
            String msg = getString(R.string.register_local_sms_alert);
            CustomDialog.createBottomDilaogMenu(LoginActivity2.this, getString(R.string.dialog_title_warning), msg, true, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab(VIEW_LOGING_USE);
                }
            }, false, null, null, false);
            isLocalSmsRegister = false;
        } else if (isLocalSmsResetPswd) {
            // 本地发送重置密码短信后的提示，返回登录界面
            String msg = getString(R.string.forget_pwd_local_sms_alert);
            CustomDialog.createBottomDilaogMenu(LoginActivity2.this, getString(R.string.dialog_title_warning), msg, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab(VIEW_LOGING_USE);
                }
            }, false, null, null, false);
            isLocalSmsResetPswd = false;
        }
        // The base class resume runs after the dialogs are created.
        super.onResume();

    }

    /**
     * Hides the base title layout, shows the overlay and starts the frame animation.
     */
    private void startLoginAnim() {
        showBaseTitleLayout(false);
        loginViewAnim.setVisibility(View.VISIBLE);
        animationDrawable.start();
    }

    private void closeLoginAnim() {
        showBaseTitleLayout(true);
        loginViewAnim.setVisibility(View.GONE);
        // The null check lets this run even when the drawable was never set.
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

    private void cancelLogin() {
        // Clears the login flag, closes the overlay and posts the core logout event, so the user
        // stays on the login page.
        logining = false;
        closeLoginAnim();
        UCore.getInstance().postCoreEvent(UCore.U_LOGOUT, null);
    }
}
