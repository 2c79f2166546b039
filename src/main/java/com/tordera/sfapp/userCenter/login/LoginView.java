/*
 * Drives a login overlay that is inflated into a host container and verifies a stored session,
 * tries a phone login, or lets the user sign in with an account and SMS code. checkLogin must run
 * first: it stores the callback and either confirms the saved session, tries requestPhoneLogin, or
 * falls back to showPanel. The panel inflates its views once and then reuses them. An SMS request
 * starts a one-second Timer countdown whose ticks are posted to the UI thread. A global-layout
 * listener on the window's decor view repositions the form when the soft keyboard appears and is
 * removed once login succeeds.
 */
package com.tordera.sfapp.userCenter.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.sfapp.AnalyticsApplication;
import com.tordera.sfapp.AppConfig;
import com.tordera.sfapp.R;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.JsonParser;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.bean.UserCache;
import com.tordera.sfapp.view.Pre1Activity;
import com.tordera.sfapp.view.Pre2Activity;
import com.tordera.sfapp.view.ProductDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoginView {
    
    private Activity activity;
    private ViewGroup container;
    private RelativeLayout rootLayout;
    private RelativeLayout loginLayout;
    private EditText accountInput;
    private EditText authCodeInput;
    private TextView loginButton;
    private TextView authButton;
    private ImageView backgroundImage;
    private View loadingView;
    /**
     * Set only by checkLogin; onLoginResult and the session check call it without a null check, so
     * checkLogin must run before any login result arrives.
     */
    private PhotoPickerListener callback;
    /**
     * Seconds left before another code may be requested; each timer tick decrements it, and it is
     * set back to 60 once a tick finds it at zero.
     */
    private int countdown = 60;
    /**
     * Non-null while a countdown runs; startCountdown schedules a new task only when this is null.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * While true, taps on the code button are ignored, so repeated SMS requests are blocked until
     * the countdown ends.
     */
    private boolean countingDown = false;
    public boolean loggedIn = false;
    /**
     * Set when a login request goes out and cleared in both callbacks, so a second tap or IME
     * action cannot send a duplicate request.
     */
    private boolean busy = false;
    /**
     * Created once in showPanel, added to the decor view's observer on each show, and removed in
     * hideLoginPanel.
     */
    public ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Starts at 0 so the first layout pass always runs adjustLayout; afterwards the layout is
     * recalculated only when the visible height changes.
     */
    private int lastUsableHeight = 0;
    
    
    public LoginView(Activity activity, ViewGroup container) {
        attach(activity, container);
    }
    
    private void attach(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }
    
    private void inflateViews() {
        // With a non-null root, inflate attaches the layout to container and returns the
        // container, so the lookups below search the whole container.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_login, container);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_login);
        // 拦截点击，避免穿透到下层界面
        rootLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
            
        });
        loginLayout = (RelativeLayout) view.findViewById(R.id.login_layout);
        backgroundImage = (ImageView) view.findViewById(R.id.im_bk);

        // 登录按钮
        loginButton = (TextView) view.findViewById(R.id.login_btn);

        // 验证码按钮
        authButton = (TextView) view.findViewById(R.id.login_auth);

        accountInput = (EditText) view.findViewById(R.id.login_account);
        authCodeInput = (EditText) view.findViewById(R.id.login_authCode);
        // Clearing focus here keeps the soft keyboard from opening as soon as the panel appears.
        accountInput.clearFocus();
        authCodeInput.clearFocus();
        // Prefills the account that onLoginResult stored after the last successful login.
        String account = PrefsHelper.getPref(activity, "account");
        if (!TextUtils.isEmpty(account))
            accountInput.setText(account);
       
        loadingView = view.findViewById(R.id.login_spin_kit);
    }

    private void bindListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }

        });
        authButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The phone number is checked only for emptiness here; any other validation is
                // left to the server reply.
                if (!countingDown) {
                    String account = accountInput.getText().toString();
                    if (!TextUtils.isEmpty(account))
                        sendSmsCode(account);
                    else
                        Toast.makeText(activity, "请输入电话号码！", Toast.LENGTH_LONG).show();
                }
            }
        });

        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the trimmed input reaches 11 characters, for example an 11-digit phone
                // number, focus moves to the code field automatically.
                int length = accountInput.getText().toString().trim().length();
                if (length >= 11)
                    authCodeInput.requestFocus();
                updateLoginButton();
            }
        });
        authCodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }

        });
        authCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                }
                // Returning false lets the editor's default action handling continue after the
                // login attempt.
                return false;
            }
        });
    }

    private void attemptLogin() {
        String account = accountInput.getText().toString();
        String code = authCodeInput.getText().toString();

        // The raw input length must lie between 6 and 16 inclusive, so 5 characters are rejected
        // and 16 are accepted. The check runs before hashing because the hash always has a fixed
        // length.
        if (code.length() < 6 || code.length() > 16) {
            Toast.makeText(activity, "密码必须在6~16位之间", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the MD5 of the input with a fixed suffix is sent and signed; the plain text never
        // leaves this method.
        code = RequestUtils.md5(code + "YOUR_PASSWORD_SALT");
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(code)) {
            submitLogin(loadingView, account, code);
        }
    }

    private void updateLoginButton() {
        // The highlighted background appears only when both fields are non-empty; it is only a
        // visual cue and does not disable the button.
        if (!TextUtils.isEmpty(authCodeInput.getText())
                && !TextUtils.isEmpty(accountInput.getText()))
            loginButton.setBackgroundResource(R.mipmap.btn_bg_2);
        else
            loginButton.setBackgroundResource(R.mipmap.btn_bg_1);
    }

    private void submitLogin(final View progress, String username, String password) {
        if (busy)
            return;
        // The progress view is shown before the request and hidden in both callbacks below.
        progress.setVisibility(View.VISIBLE);
        busy = true;
        // The same channel and timestamp feed both the plain parameters and the signature, so the
        // server can recompute the sign from the values it receives.
        String channel = AppConfig.channel;
        String timestamp = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<String, String>();
        params.put("TYPE", "Login/login?");
        params.put("chan", channel);
        params.put("smId", String.valueOf(AppConfig.smsId));
        params.put("code", password);
        params.put("from", "android");
        params.put("phone", username);
        params.put("timeStr", timestamp);
        params.put("appName", AppUtil.getAppName(AnalyticsApplication.getAppContext()));
        // The signature covers channel, hashed code, platform, phone, key and timestamp, in that
        // order.
        params.put("sign",
                RequestUtils.signParams(channel, password, "android", username, ApiConstants.key, timestamp));

        HttpRequestThread.send(activity, params, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                // Clearing the spinner and busy first means the form can be submitted again
                // whatever onLoginResult then decides.
                progress.setVisibility(View.GONE);
                busy = false;
                onLoginResult(response);
            }

            @Override
            public void onError(int statusCode, String responseString) {
                progress.setVisibility(View.GONE);
                busy = false;
                Toast.makeText(activity, responseString, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendSmsCode(String account) {
        String timestamp = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<String, String>();
        params.put("TYPE", "Login/sendMsg?");
        params.put("phone", account);
        params.put("timeStr", timestamp);
        params.put("smId", String.valueOf(AppConfig.smsId));
        params.put("sign", RequestUtils.signParams(account, ApiConstants.key, timestamp));

        HttpRequestThread.send(activity, params, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                // The server message is toasted in every case. Code "0" starts the countdown, "-7"
                // takes the button out of use through resetAuthButton, and any other code returns
                // focus to the account field.
                ApiResult result = JsonParser.parseResult(response);
                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                if (TextUtils.equals(result.getCode(), "-7"))
                    resetAuthButton();
                else if (TextUtils.equals(result.getCode(), "0"))
                    startCountdown();
                else
                    focusAccount();
            }

            @Override
            public void onError(int statusCode, String responseString) {
                Toast.makeText(activity, responseString, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when the parsed code is "0". requestPhoneLogin uses the false result to
     * decide whether to show the panel.
     */
    private boolean onLoginResult(String response) {
        ApiResult result = JsonParser.parseLoginResult(response);
        boolean ret = true;
        if (!TextUtils.equals(result.getCode(), "0")) {
            ret = false;
            busy = false;
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            loggedIn = true;
            // Persists the values held in ApiConstants.session and UserCache.phone after parsing;
            // checkLogin reads the session back and inflateViews prefills the account.
            PrefsHelper.savePref(activity, "session", ApiConstants.session);
            PrefsHelper.savePref(activity, "account", UserCache.phone);
            ActionSender.send("1002", AppConfig.uniqueId);
            hideLoginPanel();
            // Because the panel is hidden first, the listener runs with the overlay already gone.
            callback.onLoginSuccess();
        }
        return ret;
    }

    public void resetAuthButton() {
        // Removing the click listener makes later taps on the code button do nothing, and the
        // pending countdown is cancelled.
        authButton.setOnClickListener(null);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        authButton.setText(activity.getString(R.string.loginTxt3));
        authButton.setTextColor(activity.getResources().getColor(R.color.p_default_edit));
    }

    private void hideLoginPanel() {
        // removeOnGlobalLayoutListener only exists from API 16, so older devices keep the listener
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(keyboardListener);
        if (rootLayout != null)
            rootLayout.setVisibility(View.GONE);
        
        hideKeyboard();
    }

    /**
     * The task runs on the Timer's background thread, so every view change is posted through
     * runOnUiThread.
     */
    private void createCountdownTask() {
        timerTask = new TimerTask() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The text is set before the zero check. With a period of 1000 ms the
                        // button shows 60 down to 1, then 0 briefly, and then the original label,
                        // about 60 seconds in total.
                        authButton.setText(countdown + "秒后重试");
                        if (countdown <= 0) {
                            countdown = 60;
                            countingDown = false;
                            // A cancelled java.util.Timer cannot schedule again, so the field is
                            // cleared and startCountdown builds a fresh Timer next time.
                            timer.cancel();
                            timer.purge();
                            timer = null;
                            authButton.setTextColor(activity.getResources().getColor(
                                    R.color.p_light_edit));
                            authButton.setText(activity.getResources()
                                    .getString(R.string.loginTxt3));
                            return;
                        }
                        countdown--;
                    }

                });
            }

        };
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the decor view's window token, so the keyboard is closed whichever field holds
            // focus.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Attempts a login without stored credentials through the com.tordera.sfapp.net request class.
     * The panel opens only if the reply is not code "0" or the request fails.
     */
    private void requestPhoneLogin() {
        Logger.debug("requestRegister()");

        String timestamp = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<String, String>();
        // This request names its endpoint under "at", unlike the "TYPE" key used by the other
        // calls here.
        params.put("at", "Login/loginPhone");
        params.put("timeStr", timestamp);
        params.put("sign",
                RequestUtils.signParams(AppConfig.channel, "android", ApiConstants.key, timestamp));
        params.put("from", "android");
        params.put("chan", AppConfig.channel);
        params.put("appName", AppUtil.getAppName(activity));

        com.tordera.sfapp.net.HttpRequestThread.execute(params, new com.tordera.sfapp.net.ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                if(!onLoginResult(response))
                    showPanel(false);
            }

            @Override
            public void onError(int statusCode, String responseString) {
                showPanel(false);
            }

        });
    }

    public ViewTreeObserver.OnGlobalLayoutListener createKeyboardListener(
            final View rootView, final View viewToScroll) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                Rect r = new Rect();
                // The visible frame excludes the area covered by the soft keyboard, so its height
                // shrinks while the keyboard is open.
                rootView.getWindowVisibleDisplayFrame(r);
                int usableHeightNow = r.bottom - r.top;// 可见屏幕的高度
                int usableHeightOri = rootView.getRootView().getHeight();// 整个屏幕的高度

                Logger.debug("usableHeightNow = " + usableHeightNow);
                Logger.debug("height = " + usableHeightOri);
                if (usableHeightNow != lastUsableHeight) {
                    // 当屏幕高度不一，表示键盘状态有更新
                    // 应有的键盘高度：整体高度 - 状态栏高度 - 可见高度
                    int hiddenHeight = usableHeightOri - usableHeightNow - r.top;
                    // Example: with root height 1920, top 60 and visible height 1000, hidden is
                    // 860, which is more than 480, so the keyboard counts as shown; with visible
                    // height 1860, hidden is 0.
                    boolean isKeyboardShown = hiddenHeight > usableHeightOri / 4;
                    // The keyboard flag is passed as adjustLayout's hasNav argument, along with
                    // the current visible height.
                    adjustLayout(isKeyboardShown, usableHeightNow);
                    if (viewToScroll != null)
                        viewToScroll.requestLayout();
                    lastUsableHeight = usableHeightNow;
                }
            }
        };
    }

    /**
     * Loads the saved session into the shared static ApiConstants.session before branching, so
     * later requests read the same value.
     */
    public void checkLogin(PhotoPickerListener callback) {
        this.callback = callback;
        ApiConstants.session = PrefsHelper.getPref(activity, "session");
        Logger.debug("checkLogin hasSession = " + !TextUtils.isEmpty(ApiConstants.session));
        if (TextUtils.isEmpty(ApiConstants.session)) {
            requestPhoneLogin();
        } else {
            String timestamp = RequestUtils.currentTimestamp();
            Map<String, String> params = new HashMap<String, String>();
            params.put("TYPE", "Login/isLogin?");
            params.put("keyword", ApiConstants.session);
            params.put("timeStr", timestamp);
            // The signature covers the session, the key and the same timestamp sent in timeStr.
            params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timestamp));

            HttpRequestThread.send(activity, params, new ResponseCallback() {

                @Override
                public void onSuccess(String response) {
                    ApiResult result = JsonParser.parseLoginResult(response);
                    if (!TextUtils.equals(result.getCode(), "0")) {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                        showPanel(false);
                    } else {
                        loggedIn = true;
                        ActionSender.send("1003", AppConfig.uniqueId);
                        // On a valid session the panel is never inflated; only the callback is
                        // told.
                        LoginView.this.callback.onAlreadyLoggedIn();
                    }
                }

                @Override
                public void onError(int statusCode, String responseString) {
                    Toast.makeText(activity, responseString, Toast.LENGTH_SHORT).show();
                    showPanel(false);
                }
            });
        }

    }
    
    public void showPanel(boolean immediate) {
        // Returning while the panel is visible also keeps keyboardListener from being added a
        // second time.
        if (rootLayout != null && rootLayout.getVisibility() == View.VISIBLE)
            return;
        // Clears shared static state held by ProductDetailActivity, Pre2Activity and Pre1Activity
        // each time the panel opens.
        ProductDetailActivity.registerList = null;
        Pre2Activity.registerList = new ArrayList<>();
        Pre1Activity.records = null;
        // Views are inflated and wired only on first show; later shows reuse them and clear only
        // the code field.
        if (rootLayout == null) {
            inflateViews();
            bindListeners();
        } else
            authCodeInput.setText("");
        if (keyboardListener == null)
            keyboardListener =
                createKeyboardListener(activity.getWindow().getDecorView(),
                        accountInput);
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(keyboardListener);
        // immediate controls only whether the background image is shown behind the form.
        if (immediate)
            backgroundImage.setVisibility(View.VISIBLE);
        else
            backgroundImage.setVisibility(View.GONE);
        rootLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * With hasNav true the 300dp form is centred in the visible height and then moved 20dp down.
     * For example, with dip2px(300) at 900, dip2px(20) at 60 and height 1000, the top margin is
     * (1000 - 900) / 2 + 60 = 110 px.
     */
    public void adjustLayout(boolean hasNav, int height) {
        if(loginLayout != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(300));
            if(hasNav) {
                int marginTop = (height - DensityUtil.dip2px(300)) / 2 + DensityUtil.dip2px(20);
                params.setMargins(DensityUtil.dip2px(25), marginTop, DensityUtil.dip2px(25), 0);
            } else {
                // Without the keyboard the form is simply centred vertically in its parent with
                // 25dp side margins.
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins(DensityUtil.dip2px(25), 0, DensityUtil.dip2px(25), 0);
            }
            loginLayout.setLayoutParams(params);
        }
    }

    public void startCountdown() {
        authCodeInput.requestFocus();
        countingDown = true;
        authButton.setTextColor(activity.getResources().getColor(R.color.p_default_edit));
        // A second call during a running countdown only refocuses and recolours; it does not add
        // another timer.
        if (timer == null) {
            timer = new Timer();
            createCountdownTask();
            timer.schedule(timerTask, 0, 1000);
        }
    }

    public void focusAccount() {
        accountInput.requestFocus();
    }
}
