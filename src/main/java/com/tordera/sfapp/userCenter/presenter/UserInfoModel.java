/*
 * Drives the user info page: loading and showing the profile, logging out, and picking, copying
 * and cropping a new head image through a PhotoPicker. Requests are signed maps sent with
 * HttpRequestThread; replies are parsed by JsonParser and shown from UserCache. Image picking
 * spans Activity results. openAlbum or openCamera starts a pick, onActivityResult copies an album
 * file to photoPicker.imagePath or uses the camera file already there, launchCrop starts cropping,
 * and the crop result goes back to photoPicker. After destroy() the picker methods do nothing and
 * both flag getters return true.
 */
package com.tordera.sfapp.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.JsonParser;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.bean.UserCache;
import com.tordera.sfapp.userCenter.callback.UserInfoView;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;
import com.tordera.sfapp.userCenter.login.PhotoPicker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户信息
 */
public class UserInfoModel implements UserInfoView {
    // log
    private String logTag = "MyInfoModel";
    // 操作上下文
    private Context context;
    // 忙碌
    private boolean busy = false;

    /**
     * Owns imagePath, the single file that album copies and camera results are cropped from, plus
     * the camera and album flags this class reads and writes.
     */
    private PhotoPicker photoPicker = null;
    // 销毁
    private boolean destroyed = false;

    // 初始化操作
    public UserInfoModel(Context context) {
        // The picker is built from the same context, which must also be an Activity for the
        // request casts.
        this.context = context;
        // 创建图片选择工具
        this.photoPicker = new PhotoPicker(this.context);
    }

    /**
     * 把源文件拷贝到目标路径，成功后跳转修剪图片
     */
    private void copyFile(File sourceFile, File targetFile, Boolean overide) {
        // Returns silently, with no crop, when the source is missing, is not a regular file or
        // cannot be read.
        if (!sourceFile.exists()) {
            return;
        }
        if (!sourceFile.isFile()) {
            return;
        }
        if (!sourceFile.canRead()) {
            return;
        }
        // The target must have a parent directory; it is created, with any missing ancestors,
        // before writing.
        if (!targetFile.getParentFile().exists()) {// 检查文件目录是否存在
            targetFile.getParentFile().mkdirs();
        }
        // With overide false an existing target is not deleted, but FileOutputStream still
        // truncates and overwrites it.
        if (targetFile.exists() && overide) {// 如果存在目标文件且为重写，删除
            targetFile.delete();
        }

        try {
            FileInputStream sourceStream = new FileInputStream(sourceFile); // 输入流，源文件
            FileOutputStream targetStream = new FileOutputStream(targetFile); // 输出流，目标文件
            // Copies in 1024-byte chunks until read returns -1 at end of file. A 2500-byte file is
            // written as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int byteRead = 0;
            // 文件内容长度
            while ((byteRead = sourceStream.read(buffer)) > 0) {
                // 保存指定数据到文件
                targetStream.write(buffer, 0, byteRead);
            }
            // 关闭流
            sourceStream.close();
            targetStream.close();

            // Cropping starts only after both streams close, so the cropper sees the whole file;
            // an IOException at any step skips the crop.
            launchCrop();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 跳转修剪图片
    private void launchCrop() {
        Logger.log("-------------0", photoPicker.imagePath);
        // There are three cases by API level. 24 and up share the file through the FileProvider
        // authority; 23 uses a plain file Uri but still calls startCropForN; below 23 uses
        // startCrop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File imagePath = new File(photoPicker.imagePath);
            Uri contentUri = null;
            // 7.0设备（api： 24）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // uri为FileProvider共享的文件位置
                contentUri = FileProvider.getUriForFile(this.context, "com.tordera.sfapp.fileProvider", imagePath);
            }
            // 非7.0（api 23）
            else {
                contentUri = Uri.fromFile(imagePath);
            }
            // 跳转入修剪图片
            photoPicker.startCropForN(contentUri);
        }
        else {
            Uri imageUri = Uri.fromFile(new File(photoPicker.imagePath));
            photoPicker.startCrop(imageUri);
        }
    }


    @Override
    public void logout() {
        // busy blocks a second logout while one is in flight. Both reply paths clear it, so after
        // any reply or error logout can be called again.
        if (busy) {
            return;
        }

        busy = true;

        // 请求时间戳
        String timestamp = RequestUtils.currentTimestamp();

        // 登出请求参数
        Map<String, String> params = new HashMap<>();
        // Signed over session, key and timestamp; the session being ended is sent as keyword.
        params.put("TYPE", "Login/logout?");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timestamp);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timestamp));

        // 请求登出
        HttpRequestThread.send((Activity) context, params, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String message) {
                // 释放锁，允许重试
                busy = false;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String responseText) {
                // 释放锁
                busy = false;

                // 解析返回的result
                ApiResult result = JsonParser.parseResult(responseText);

                // 登出失败
                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // 登出成功
                else {
                    // 清空session
                    ApiConstants.session = null;
                    // Clears the session both in memory and in saved preferences. The page is not
                    // closed or redirected here, and UserCache keeps its values.
                    PrefsHelper.savePref(context, "session", null);
                }
            }
        });

    }

    /**
     * Activity获取到图片调用
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理图库返回的data
        if (requestCode == ApiConstants.requestAlbum && null != data) {
            // The album branch runs only with non-null data. resultCode is never read in this
            // method; only requestCode and, for the album, non-null data decide what runs.
            Uri uri = data.getData();
            // MediaStore.Images.ImageColumns.DATA返回图片数据的路径
            String[] proj = {"_data"};

            // 获取图像的路径
            assert uri != null;
            // Reads the "_data" path column of the first row, then copies that file to
            // photoPicker.imagePath before cropping.
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            // No cursor, no row or no path: there is no file to copy, and nothing is cropped.
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(proj[0]);
                String imgPath = cursor.getString(column_index);
                // The copy always goes to photoPicker.imagePath, replacing any earlier image, so
                // cropping reads one fixed location.
                File finalFile = new File(photoPicker.imagePath);
                // 把图片拷贝到实际路径
                if (imgPath != null)
                    copyFile(new File(imgPath), finalFile, true);
            }
            // The cursor is closed whether or not a row or path was found.
            if (cursor != null)
                cursor.close();
        }
        // 对已保存的图片跳转修剪
        else if (requestCode == ApiConstants.requestCamera) {
            // Crops whatever is already at photoPicker.imagePath, with no copy step.
            launchCrop();
        }
        // 交给图片工具处理返回的数据
        else if (requestCode == ApiConstants.requestCrop) {
            // Crop results are handed to photoPicker as they are; any other requestCode is
            // ignored.
            photoPicker.handleCameraResult(data);
        }
    }

    /**
     * 显示用户数据，设置至主界面上
     */
    @Override
    public void showUserInfo(final TextView txtPhone, final TextView txtName, final ImageView imgHead) {
        // 请求用户信息
        String timestamp = RequestUtils.currentTimestamp();

        // 添加Post Body
        Map<String, String> params = new HashMap<>();
        // Signed over session, key and timestamp only.
        params.put("TYPE", "user/userInfo?");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timestamp);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timestamp));

        // 发出请求
        HttpRequestThread.send((Activity) context, params, new ResponseCallback() {
            // Errors are toasted even after destroy().
            @Override
            public void onError(int errorCode, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String responseText) {
                // 解析请求到的用户信息
                ApiResult result = JsonParser.parseUserInfo(responseText);

                // 获取失败
                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // 获取成功
                else {
                    // After destroy() the reply writes to none of the three views, though a
                    // failure toast above still runs.
                    if (!destroyed){
                        // 刷新UI并显示
                        txtPhone.setText(TextUtils.isEmpty(UserCache.phone) ? context.getString(R.string.none) : UserCache.phone);
                        // A null or empty phone or name falls back to R.string.none.
                        txtName.setText(TextUtils.isEmpty(UserCache.name) ? context.getString(R.string.none) : UserCache.name);

                        // 获取图片
                        if (!TextUtils.isEmpty(UserCache.headImgUrl)) {
                            // A load is attempted only for a non-empty URL; otherwise imgHead
                            // keeps its current image. A failed load shows head_default.
                            Picasso.with(context).load(UserCache.headImgUrl).error(R.mipmap.head_default).into(imgHead);
                        }
                    }
                }
            }
        });
    }




    @Override
    public void setCameraFlag(boolean enabled) {
        // Writes photoPicker.cameraFlag and is ignored after destroy().
        if (photoPicker!=null && !destroyed){
            photoPicker.cameraFlag = enabled;
        }
    }

    @Override
    public void destroy() {
        // Nothing in this class resets the flag, so after destroy() the picker methods stay
        // disabled for the life of this object.
        destroyed = true;
    }

    @Override
    public void setAlbumFlag(boolean enabled) {
        // Writes photoPicker.albumFlag and is ignored after destroy().
        if (photoPicker!=null && !destroyed){
            photoPicker.albumFlag = enabled;
        }
    }

    @Override
    public void openAlbum() {
        if (photoPicker!=null && !destroyed){
            photoPicker.openAlbum();
        }
    }

    @Override
    public void openCamera() {
        if (photoPicker!=null && !destroyed){
            photoPicker.openCamera();
        }
    }

    @Override
    public boolean getCameraFlag() {
        if (photoPicker!=null && !destroyed){
            return photoPicker.cameraFlag;
        }
        else{
            // After destroy(), or with no picker, this reports true without reading the picker.
            return true;
        }
    }

    @Override
    public boolean getAlbumFlag() {
        if (photoPicker!=null && !destroyed){
            return photoPicker.albumFlag;
        }
        else{
            // Same fallback as getCameraFlag: true after destroy() or with no picker.
            return true;
        }
    }

    // 点击头像时，显示选择图片的界面
    @Override
    public void onHeadImgClick(View myInfoPhoto) {
        if (photoPicker!=null && !destroyed){
            // The clicked view argument is unused, and the popup is raised through photoPicker.
            photoPicker.showPopupWindow(0, context.getResources().getString(R.string.changeHead));
        }
    }

    /**
     * Returns this same object, typed as UserInfoView.
     */
    public UserInfoView asUserInfoView(){
        return this;
    }

}
