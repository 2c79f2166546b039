package com.tordera.sfapp.userCenter.callback;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 用户信息逻辑控制
 */
public interface UserInfoView {
    // 用户退出
    void logout();
    // 处理Activity返回的结果
    void onActivityResult(int requestCode, int resultCode, Intent data);

    // 将手机号、用户名、头像显示在主页上
    void showUserInfo(TextView txtPhone, TextView txtName, ImageView imgHead);

    // 设置相机标记
    void setCameraFlag(boolean enabled);
    // 页面销毁
    void destroy();

    // 设置相册标记
    void setAlbumFlag(boolean enabled);
    // 打开相册
    void openAlbum();
    // 打开相机
    void openCamera();
    // 相机标记
    boolean getCameraFlag();
    // 相册标记
    boolean getAlbumFlag();

    // 点击头像
    void onHeadImgClick(View view);
}
