/*
 * Message screen with three entries: notifications, actions, and a product list opened with a
 * fixed title and type 5. The presenter built in initPresenter redraws the notification and action
 * icons on every onResume. One clicked flag, cleared in onResume, lets only the first tap on any
 * entry launch a screen. Each launch also sends its own action code.
 */
package com.tordera.sfapp.userCenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.userCenter.callback.MessageIconView;
import com.tordera.sfapp.userCenter.presenter.MessageIconModel;
import com.tordera.sfapp.view.ProductListActivity;
import com.tordera.sfapp.view.BaseActivity;

/**
 * 功能：消息界面 */
public class MyMsgActivity extends BaseActivity {

    /**
     * Created in onCreate before onResume first reads it; onResume still null-checks it.
     */
    private MessageIconView presenter;
    private ImageView notificationIcon, actionIcon;
    private boolean clicked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40));
            rl_title.setLayoutParams(layoutParams);
        }

        initTitle();
        initPresenter();
    }

    @Override
    protected void initViews() {

    }

    // 初始化消息图标
    private void initPresenter() {
        this.presenter = new MessageIconModel(this).asMessageIconView();
        notificationIcon = (ImageView) findViewById(R.id.myMsg_notification);
        actionIcon = (ImageView) findViewById(R.id.myMsg_action);
    }

    private void initTitle() {
        ((TextView)findViewById(R.id.theme_txt)).setText(getString(R.string.myMsg));
        LinearLayout theme_back = (LinearLayout)findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMsgActivity.this.finish();
            }
        });
    }

    //点击通知
    public void onNotificationClick(View view) {
        // Here the screen starts before the flag is set, but both happen in the same click, so the
        // guard works as in the other handlers.
        if (!clicked) {
            startActivity(new Intent(this, NotificationActivity.class));
            clicked = true;
            ActionSender.send("5002");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.presenter != null) {
            // Icons are refreshed on every return, then the guard is cleared so entries can be
            // tapped again.
            this.presenter.showMessageIcons(notificationIcon, actionIcon);
        }
        clicked = false;
    }

    /**
     * 点击活动 */
    public void onActionClick(View view) {
        if (!clicked) {
            clicked = true;
            startActivity(new Intent(this, ActivitysActivity.class));
            ActionSender.send("5003");
        }
    }

    // 点击放水口子
    public void onEntranceClick(View view) {

        if (!clicked) {
            clicked = true;
            ActionSender.send("5020");
            // The product list receives the title text and the integer type 5 as extras.
            Intent intent = new Intent(this, ProductListActivity.class);
            intent.putExtra("title", "放水新口子");
            intent.putExtra("type", 5);
            startActivity(intent);
        }
    }
}
