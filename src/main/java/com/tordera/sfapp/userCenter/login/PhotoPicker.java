/*
 * Lets the user take a picture from the camera or the gallery through a bottom popup, crop it, and
 * then either upload it or return it as Base64. showPopupWindow records cropMode and wires both
 * choices to permission checks that lead to openCamera or openAlbum, and each of these launches a
 * system activity with a request code from ApiConstants. The results are then expected to be
 * passed back into startCrop or startCropForN, and next into handleCameraResult or
 * getBase64FromIntent, which write the cropped bitmap to imagePath. imagePath is the state that
 * ties these steps together, and context is cast to Activity throughout.
 */
package com.tordera.sfapp.userCenter.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.callback.Resettable;
import com.tordera.sfapp.userCenter.imageupload.ImageUploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoPicker {

    /**
     * Selects the crop shape used by startCrop and startCropForN; each showPopupWindow call sets
     * it.
     */
    private int cropMode;
    private Context context;

    /**
     * Path of the file the current picture goes to; getImageFile sets it, or on API 23 takePhoto
     * sets it from the new MediaStore row.
     */
    public String imagePath = "";
    /**
     * Generated once per instance, so every capture or pick from the same PhotoPicker reuses and
     * overwrites one file name.
     */
    public String fileName = "";
    public boolean cameraFlag = false;
    public boolean albumFlag = false;

    private PopupWindow popupWindow;



    public PhotoPicker(Context context) {
        this.context = context;
        fileName = generateFileName();
    }

    /**
     * Reads the whole file and Base64-encodes it with DEFAULT flags, which insert line breaks. A
     * missing file or the literal path "null" encodes zero bytes and yields an empty string, and a
     * read error keeps only the bytes read before it.
     */
    public static String encodeFileBase64(String filepath) {
        File file = new File(filepath);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (!"null".equals(filepath) && file.exists()) {
            try {
                InputStream is = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(Base64.encode(os.toByteArray(), Base64.DEFAULT));

    }

    /**
     * 调用系统相机拍摄照片
     */
    private void takePhoto(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Below 6.0 the camera writes straight to a file URI on external storage, and imagePath
        // points at that file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//6.0以下

            File file = getImageFile();
            if (file != null) {
                // 指定拍照后图片的存储路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }

        } else {//6.0及以上
            // On 6.0 and up an empty MediaStore row is inserted, and its content URI is handed to
            // the camera as the output.
            ContentValues values = new ContentValues();
            Uri uri = context.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // imagePath is the file the new row stands for, where the camera writes the picture.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                imagePath = cursor.getString(0);
            if (cursor != null)
                cursor.close();
        }
        Logger.info("--------", imagePath);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * On 7.0 and up file URIs cannot be handed to other apps, so a FileProvider content URI for
     * the same file is passed instead, while imagePath keeps the plain path.
     */
    private void takePhotoForN(int requestCode){
        File file = getImageFile();

        Intent intent = new Intent();
        Uri u;
        //7.0及以上用FileProvider将File转化为URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //中间的字段要与AndroidManifest中provider的android:authorities字段相匹配
            u = FileProvider.getUriForFile(context, "com.tordera.sfapp.fileProvider", file);
        } else {
            u = Uri.fromFile(file);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, u);
        ((Activity) context).startActivityForResult(intent, requestCode);

    }

    private File getImageFile() {
        // Sets imagePath as a side effect, so a caller that only needs the path can ignore the
        // returned File.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
        imagePath = file.getAbsolutePath();
        return file;
    }

    @SuppressLint("SimpleDateFormat")
    private String generateFileName() {
        // The name is JPEG_ plus a local timestamp to the second plus .png, and the result
        // handlers write PNG data into it.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".png";
        return imageFileName;
    }


    /**
     * The gallery path checks only write storage permission before opening the picker.
     */
    private void checkStoragePermission() {
        // When the permission is missing, this only requests it under requestStoragePermission;
        // openAlbum is not called on that path.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ApiConstants.requestStoragePermission);

        } else {
            // Permission has already been granted

            openAlbum();
        }
    }


    private void checkCameraPermissions() {
        // Runtime permissions exist from 6.0; below that they are granted at install, so the
        // camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // If any one of the three is missing, all three are requested under
                // requestCameraPermission, and openCamera is not called here.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        ApiConstants.requestCameraPermission);
            } else {
                openCamera();
            }

        } else {
            openCamera();
        }
    }

    public void dismissPopup() {
        // popupWindow exists only after showPopupWindow has run.
        popupWindow.dismiss();
    }

    /**
     * Shows a full-width popup one third of the screen tall and dims the activity window until the
     * popup is dismissed.
     */
    public void showPopupWindow(int cropMode, String message) {
        this.cropMode = cropMode;
        Logger.info("showPopupWindow() = " + message);
        View view = View.inflate(context, R.layout.popupwindow_camera_need, null);
        final TextView fromAlbum = (TextView) view.findViewById(R.id.btn_pop_album);//相册
        final TextView fromCamera = (TextView) view.findViewById(R.id.btn_pop_camera);//相机
        Button cancel = (Button) view.findViewById(R.id.btn_pop_cancel);//取消按钮

        // A null or empty message keeps the layout's default title.
        if (!TextUtils.isEmpty(message)) {
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            title.setText(message);
        }


        //获取屏幕的宽高
        @SuppressWarnings("deprecation")
        int width = context.getResources().getDisplayMetrics().widthPixels;
        @SuppressWarnings("deprecation")
        int height = context.getResources().getDisplayMetrics().heightPixels / 3;

        Logger.info("height = " + height);
        Logger.info("weight = " + width);

        // For example, a 1080x1920 display gives a 1080x640 popup.
        popupWindow = new PopupWindow(view, width, height);
        popupWindow.setAnimationStyle(R.style.popup_window_anim);//设置pop弹出动画
        popupWindow.setFocusable(true);//获取焦点
        // Being focusable and outside-touchable lets a touch outside or the back key dismiss the
        // popup, which fires the dim reset below.
        popupWindow.setOutsideTouchable(true);//点击外部消失

        //设置各个控件的点击监听
        fromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                albumFlag = false;
                // The permission check runs before the dismiss; when permission is already
                // granted, the gallery opens at once.
                checkStoragePermission();
                popupWindow.dismiss();
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
        });
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraFlag = false;
                checkCameraPermissions();

                popupWindow.dismiss();
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("bt_cancel onClick");
                popupWindow.dismiss();
            }
        });
        // Restores full opacity however the popup closes, undoing the 0.5 dim that is set just
        // before it is shown.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Logger.info("bt_cancel onDismiss");
                final WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
                lp.alpha = 1f;
                ((Activity) context).getWindow().setAttributes(lp);
            }
        });
        // Dims the activity to half opacity while the popup shows at the bottom, 10 pixels above
        // the edge.
        final WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 0.5f;
        ((Activity) context).getWindow().setAttributes(lp);
        //在底部显示
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 10);
    }

    /**
     * Reads the cropped bitmap from the "data" extra, writes it as PNG over imagePath, and then
     * uploads that file on a new ImageUploadTask thread; context must implement Resettable to
     * receive reset() after a successful upload.
     */
    public void handleCameraResult(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            File file = new File(imagePath);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value 90 has no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.info("------sentPicToNext = ", imagePath);
            ImageUploadTask task = new ImageUploadTask((Resettable) context,imagePath);
            task.start();
        }
    }

    /**
     * Sends the picture's URI to whatever app handles the com.android.camera.action.CROP action;
     * from 7.0 on, that app is granted read access to the URI.
     */
    public void startCrop(Uri data) {
        Logger.info("--1----startPhotoZoom = ", data.getPath());
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        // cropMode 0 asks for a 1:1 crop at 120x120 and 1 asks for 16:10 at 160x100; any other
        // value leaves the ratio and size to the cropper.
        if (cropMode == 0) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 120);
            intent.putExtra("outputY", 120);
        } else if (cropMode == 1) {
            intent.putExtra("aspectX", 16);
            intent.putExtra("aspectY", 10);
            intent.putExtra("outputX", 160);
            intent.putExtra("outputY", 100);
        }
        // return-data puts the cropped bitmap in the "data" extra, which handleCameraResult and
        // getBase64FromIntent read. The result arrives under requestCrop.
        intent.putExtra("return-data", true);
        // This is the only difference from startCropForN, which does not send this extra.
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("circleCrop", "false");
        ((Activity) context).startActivityForResult(intent, ApiConstants.requestCrop);
    }

    /**
     * Writes the bitmap the same way handleCameraResult does, but returns it as Base64 text
     * instead of uploading it; with no extras it encodes whatever file is already at imagePath.
     */
    public String getBase64FromIntent(Intent data) {
        Logger.info("getPicBase64");
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            File file = new File(imagePath);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                photo.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.info("------sentPicToNext = ", imagePath);
        }
        return encodeFileBase64(imagePath);
    }

    public void openAlbum() {
        // imagePath is set to the target file before picking; the picked image comes back under
        // requestAlbum.
        File file = getImageFile();
        imagePath = file.getAbsolutePath();
        Logger.info("------goAlbum = ", imagePath);
        //启动系统相册
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) context).startActivityForResult(intent, ApiConstants.requestAlbum);
    }

    /**
     * Builds the same crop request as startCrop except for the noFaceDetection extra; the order of
     * the extras makes no difference.
     */
    public void startCropForN(Uri data){
        Logger.info("--1----cropForN = ", data.getPath());
        //调用系统裁剪
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        if (cropMode == 0) {
            intent.putExtra("aspectY", 1);
            intent.putExtra("aspectX", 1);
            intent.putExtra("outputX", 120);
            intent.putExtra("outputY", 120);
        } else if (cropMode == 1) {
            intent.putExtra("aspectY", 10);
            intent.putExtra("aspectX", 16);
            intent.putExtra("outputX", 160);
            intent.putExtra("outputY", 100);
        }
        intent.putExtra("return-data", true);
        intent.putExtra("circleCrop", "false");
        ((Activity) context).startActivityForResult(intent, ApiConstants.requestCrop);

    }

    /**
     * On 7.0 and up takePhotoForN is used with a FileProvider URI; older versions use takePhoto.
     */
    public void openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePhotoForN(ApiConstants.requestCamera);
        } else {
            takePhoto(ApiConstants.requestCamera);
        }
    }
}
