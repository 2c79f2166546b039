/*
 * Shows the user's account, nickname, head image and app version. Taps are routed to the about
 * page, the nickname editor, logout and a head image change. Showing user data, the head image
 * change, returned activity results and storage or camera permission grants are all handed to the
 * presenter built in initContent. User data is redrawn on every onResume and whenever reset is
 * called. One clicked flag stops repeated launches of the about and nickname screens until the
 * next onResume clears it.
 */
package com.tordera.sfapp.userCenter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.customView.FilletImageView;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.userCenter.callback.Resettable;
import com.tordera.sfapp.userCenter.callback.UserInfoView;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.presenter.UserInfoModel;
import com.tordera.sfapp.view.BaseActivity;

/**
 * 功能：我的设置信息界面
 */
public class MyInfoActivity extends BaseActivity implements Resettable {

    private FilletImageView headImage;
    private TextView accountText, nickNameText, versionText;
    private View spinKit;

    private UserInfoView presenter;
    private String tag = "MyInfoActivity";

    /**
     * Shared by onAboutUsClick and onNickClick, so after either one launches a screen, both are
     * blocked until onResume.
     */
    private boolean clicked = false;

    // 初始化界面控件并显示版本号
    private void initContent() {
        // Created first so onResume, reset and the click handlers find it; onDestroy calls destroy
        // on it without a null check, relying on onCreate having run this.
        presenter = new UserInfoModel(this).asUserInfoView();

        headImage = (FilletImageView) findViewById(R.id.myInfo_head);
        accountText = (TextView) findViewById(R.id.myInfo_account);
        nickNameText = (TextView) findViewById(R.id.myInfo_nickName);
        spinKit = findViewById(R.id.myInfo_spin_kit);
        versionText = (TextView) findViewById(R.id.myInfo_version);

        // 获取程序版本号
        versionText.setText(getAppVersion());
    }

    private void initTitle() {
        ((TextView)findViewById(R.id.theme_txt)).setText(getString(R.string.editNickName));
        LinearLayout theme_back = (LinearLayout)findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInfoActivity.this.finish();
            }
        });
    }


    /**
     * 获得项目版本信息
     */
    private String getAppVersion() {
        // Returned when the package lookup throws; otherwise the manifest's versionName is used.
        String version = "1.0.0";
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 检测版本按钮点击，暂无操作
     */
    public void onCheckVersionClick(View view) {
    }

    /**
     * 处理权限请求结果
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        // grantResults is empty when the request was interrupted, hence the length check. The flag
        // is set before openAlbum, so a repeated grant does not reopen the album while the flag
        // stays true. Example: a grant with the flag false opens the album; a repeat with the flag
        // true does nothing.
        if (requestCode == ApiConstants.requestStoragePermission) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !presenter.getAlbumFlag()) {
                presenter.setAlbumFlag(true);
                presenter.openAlbum();
            }

        } else if (requestCode == ApiConstants.requestCameraPermission) {
            // Same rule for requestCameraPermission, using the camera flag and openCamera.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !presenter.getCameraFlag()) {
                presenter.setCameraFlag(true);
                presenter.openCamera();
            }
        }
    }

    public void onAboutUsClick(View view) {
        if (!clicked) {
            clicked = true;
            startActivity(new Intent(MyInfoActivity.this, AboutUsActivity.class));
        }
    }

    public void onExitClick(View view) {
            // Logout is handed entirely to the presenter and has no click guard.
            presenter.logout();
    }

    public void onHeadImgClick(View view) {
        // Reports action code "5005" before the presenter handles the tap with the spinner view.
        ActionSender.send("5005");
        presenter.onHeadImgClick(spinKit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results reach the presenter, but the spinner is hidden for every result,
        // cancelled ones included.
        if (resultCode == RESULT_OK) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
        if (spinKit != null) {
            spinKit.setVisibility(View.GONE);
        }
    }

    public void onNickClick(View view) {
        // The nickname is read before the guard; an empty one is not sent as an extra, so the
        // editor opens with a blank field.
        String nickName = nickNameText.getText().toString();
        if (!clicked) {
            clicked = true;
            ActionSender.send("5006");
            Intent intent = new Intent(this, EditNameActivity.class);

            if (!TextUtils.isEmpty(nickName)) {
                intent.putExtra("nickName", nickName);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40));
            rl_title.setLayoutParams(layoutParams);
        }

        initTitle();
        // initContent builds the presenter here, before onResume first uses it.
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.presenter.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the launch guard on return from the about or nickname screen, then redraws the
        // user info through the presenter.
        clicked = false;

        if (this.presenter != null) {
            this.presenter.showUserInfo(accountText, nickNameText, headImage);
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void reset() {
        if (this.presenter != null) {
            this.presenter.showUserInfo(accountText, nickNameText, headImage);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and results are passed on; the permission names are not used.
        handlePermissionResult(requestCode, grantResults);
    }
}
