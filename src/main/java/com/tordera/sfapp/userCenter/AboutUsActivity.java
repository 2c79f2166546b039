/*
 * Shows a cooperation contact screen. The mail and WeChat values come from saved preferences, with
 * built-in fallbacks, and are shown in text views; tapping a value or its label copies it to the
 * system clipboard. The app icon is loaded by resource name and counts taps, revealing hidden info
 * on every sixth tap. onCreate must set the layout and obtain the clipboard service before any
 * click can reach the copy helpers, which both write through that shared field.
 */
package com.tordera.sfapp.userCenter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.sfapp.AppConfig;
import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.view.BaseActivity;
import com.squareup.picasso.Picasso;

public class AboutUsActivity extends BaseActivity{
    /**
     * 复制字符串
     */
    private ClipboardManager clipboardManager;
    @Override
    protected void initViews() {
        //读取保存的合作邮箱和合作微信号
        String mail = PrefsHelper.getPref(this,"coop_mail");
        String wxNumber = PrefsHelper.getPref(this,"coop_wx");
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank preference both fall
        // back to the built-in value.
        if(TextUtils.isEmpty(mail)){
            mail = "coop@mail.example";
        }
        if(TextUtils.isEmpty(wxNumber)){
            wxNumber = "demo_wechat";
        }
        //合作邮箱
        TextView mTextView = (TextView) findViewById(R.id.tv_mail);
        TextView textView = (TextView) findViewById(R.id.tv_mail_t);
        mTextView.setText(mail);
        // The listeners need effectively final copies because mail and wxNumber may be reassigned
        // above.
        final String finalMail = mail;
        // The label and the value view copy the same address, so a tap on either gives the same
        // result.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyMail(finalMail);
            }
        });
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                copyMail(finalMail);
            }
        });
        //合作微信号
        TextView wxTextview = (TextView) findViewById(R.id.tv_wx);
        TextView tv_wxtext = (TextView) findViewById(R.id.tv_wx_t);
        wxTextview.setText(wxNumber);
        final String finalWxNumber = wxNumber;
        tv_wxtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyWx(finalWxNumber);
            }
        });
        wxTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyWx(finalWxNumber);
            }
        });
        //应用图标，连续点击超过5次显示隐藏信息
        ImageView iv_icon = (ImageView) findViewById(R.id.im_icon);
        int id = AppUtil.getResourceId(AppConfig.aboutIcon);
        Logger.log("resourceId = " + id);
        // A zero id is skipped, leaving the layout's image in place; any other id is loaded and
        // scaled to 80dp by 80dp before display.
        if(0 != id){
            Picasso.with(this).load(id).resize(DensityUtil.dip2px(80),DensityUtil.dip2px(80)).into(iv_icon);
        }
        iv_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps add up no matter how far apart they are. Taps one to five raise the count
                // to 5; the sixth makes it 6, which passes the check, shows the hidden info and
                // restarts the count from 0.
                clickCount++;
                if(clickCount > 5){
                    clickCount = 0;
                    Toast.makeText(AboutUsActivity.this,AppConfig.hiddenInfo,Toast.LENGTH_LONG).show();
                }

            }
        });


        //设置标题信息
        TextView    theme_txt  = (TextView) findViewById(R.id.theme_txt);
        theme_txt.setText(getString(R.string.user_coop));
        LinearLayout theme_back = (LinearLayout)findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Icon tap count; it lives only as long as this activity instance.
     */
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since every findViewById there reads from it.
        setContentView(R.layout.activity_about_us);
        //判断系统的版本
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40));
            rl_title.setLayoutParams(layoutParams);
        }
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        initViews();
        clickCount = 0;
    }

    /**
     * Puts the WeChat id on the clipboard as plain text labelled "text", replacing the current
     * clip, then confirms with a short toast.
     */
    private void copyWx(final  String wx){
        //复制字符串
        ClipData data =  ClipData.newPlainText("text",wx);
        clipboardManager.setPrimaryClip(data);
        //提示复制成功
        Toast.makeText(getApplicationContext(),"微信号已复制到粘贴板",Toast.LENGTH_SHORT).show();
    }

    /**
     * Same clipboard write as copyWx, differing only in the confirmation message.
     */
    private void copyMail(final String mail) {
        ClipData data =  ClipData.newPlainText("text",mail);
        clipboardManager.setPrimaryClip(data);
        //提示复制成功
        Toast.makeText(getApplicationContext(),"邮箱已复制到粘贴板",Toast.LENGTH_SHORT).show();
    }
}
