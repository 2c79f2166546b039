/*
 * Shows the static registerList of products with their download and install state, and keeps that
 * state current. onCreate may put the product named by download_id at the front, builds the list
 * with a LinkResolver adapter, marks entries whose download file exists, and asks for storage
 * permission. Each onResume rechecks installed packages, hands the adapter the pending download id
 * once, and redraws the list. The back button and the back key either leave edit mode or finish,
 * depending on the edit button's text.
 */
package com.tordera.sfapp.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.presenter.ProductHolder;
import com.tordera.sfapp.presenter.ProductPresenter;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.view.adapter.LinkResolver;
import com.tordera.sfapp.view.contract.ItemListView;

import java.util.ArrayList;
import java.util.List;

public class Pre2Activity extends BaseActivity implements ItemListView {

    /**
     * Static and used by the static helpers, so it lives for the whole process and is not reloaded
     * here.
     */
    public static List<Product> registerList = new ArrayList<Product>();
    private LinkResolver adapter;
    private String downloadId;

    private ProductPresenter presenter;
    private TextView editButton;

    /*
           * 检查应用安装状态
           */
    public static void refreshRegisterStatus(Context context) {
        // Compares each entry's packageName with every installed package name.
        List<String> installedList = AppUtil.getInstalledPackages(context);
        Logger.debug("mRegisterList.size() = " + registerList.size());
        for (int i = 0; i < registerList.size(); i++) {
            Logger.info(" mRegisterList getPackageName = " + registerList.get(i).getPackageName());
            int j = 0;
            for (; j < installedList.size(); j++) {
                // An item with an empty packageName never matches, so j reaches the end. If that item
                // was at 3, it is reset to 1.
                if (TextUtils.isEmpty(registerList.get(i).getPackageName())) {
                    continue;
                }
                if (registerList.get(i).getPackageName().equals(installedList.get(j))) {
                    // 3 marks an installed package (packageName compared with installed package names).
                    registerList.get(i).setDownloadState(3);
                    LinkResolver.markInstalled(context, registerList.get(i).getId());
                    break;
                }
            }

            // An entry not found among the installed packages drops from 3 to 1; other states are
            // kept. With no installed packages at all, j is 0 and equals the size, so every entry
            // at 3 drops to 1.
            if (j == installedList.size() && registerList.get(i).getDownloadState() == 3) {
                registerList.get(i).setDownloadState(1);
            }
        }
    }

    private void checkStoragePermission() {
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请开通存储权限，否则无法正常下载App！", Toast.LENGTH_SHORT).show();
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ApiConstants.requestStoragePermission);
        } else {
            Logger.info("checkPermission: 已经授权！");
        }
    }

    public static boolean isInRegisterList(String id) {
        Logger.debug("isInRegisterList id = " + id);
        for (int i = 0; i < registerList.size(); i++) {
            Logger.debug("mRegisterList id = " + registerList.get(i).getId());
            // id must be non-null. Matching is by getId().
            if (id.equals(registerList.get(i).getId())) {
                return true;
            }
        }
        return false;
    }

    /*
     * 获取申请链接地址
     */
    public static String getRegisterUrl(String id) {
        Logger.debug("getRegisterUrl id = " + id);
        for (int i = 0; i < registerList.size(); i++) {
            if (id.equals(registerList.get(i).getId())) {
                return registerList.get(i).getLink();
            }
        }
        // Returns null when no entry has this id.
        return null;
    }

    private void updateInstalledStatus(Context context) {
        for (int i = 0; i < registerList.size(); i++) {
            String path = LinkResolver.getDownloadPath(context, registerList.get(i).getId());
            // An existing file at the entry's download path sets state 2; entries without one keep
            // their state. onCreate runs this before onResume's refreshRegisterStatus, which can
            // then raise installed entries to 3.
            if (AppUtil.isFileExists(path)) {
                registerList.get(i).setDownloadState(2);
            }
        }
    }

    private boolean handleBack() {
        // The edit button's text tells the mode: while it shows "编辑" there is no edit mode to
        // leave, so the activity finishes and false is returned; otherwise edit mode ends and true
        // is returned.
        if ("编辑".equals(editButton.getText().toString())) {
            finish();
            return false;
        } else {
            adapter.exitEditMode();
            return true;
        }
    }

    @Override
    protected void initViews() {
        if (registerList.size() == 0) {
            View tvEmpty = findViewById(R.id.tv_no_record);
            tvEmpty.setVisibility(View.VISIBLE);
        }

        editButton = (TextView) findViewById(R.id.tv_edit);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("申请记录");

        ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter takes presenter, so presenter must exist before initViews runs.
        adapter = new LinkResolver(this, registerList, presenter);
        adapter.setEditButton(editButton);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setFocusable(false);

        ImageView imBack = (ImageView) findViewById(R.id.im_back);
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    @Override
    public void showItemList(List<Product> list) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre2);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View statusBk = findViewById(R.id.v_status_bk);
            statusBk.setVisibility(View.GONE);
        }
        downloadId = getIntent().getStringExtra("download_id");
        Logger.debug("onCreate mDownloadID = " + downloadId);
        // A non-empty download_id requires ProductHolder.product to be set. The product is put
        // first only if no entry with that id exists, so ids stay unique.
        if (!TextUtils.isEmpty(downloadId) && downloadId.equals(ProductHolder.product.getId())) {
            if (!isInRegisterList(downloadId)) {
                registerList.add(0, ProductHolder.product);
            }
        }

        presenter = new ProductPresenter(this);
        initViews();
        updateInstalledStatus(this);
        checkStoragePermission();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Only the back key is handled, and its result is what handleBack returns; any other key
        // returns false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = handleBack();
        }

        return handled;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("Pre2Activity resume()");
        presenter.refresh();
        // Install states are refreshed before the redraw so the rows show them.
        refreshRegisterStatus(this);
        // The pending id goes to the adapter once and is then cleared, so later resumes pass an
        // empty id.
        adapter.setDownloadId(downloadId);
        downloadId = "";
        adapter.notifyDataSetChanged();
    }


}
