/*
 * Builds the user-centre tab, which shows the cached account name and avatar and an unread-message
 * dot sized through ScreenUtil.scale. Each row opens an activity, a presenter page or a web page
 * and logs an action code through ActionSender. onCreateView runs initViews before presenter and
 * accountManager exist, which works because the listeners read those fields only when clicked. The
 * message, avatar and about handlers share presenter.clickLocked: each sets it and returns early
 * while it is true. onResume redraws the dot, avatar and account text so changes made in screens
 * opened from here show on return.
 */
package com.tordera.sfapp.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.api.UpdateChecker;
import com.tordera.sfapp.presenter.UserPresenter;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.RoundBackgroundDrawable;
import com.tordera.sfapp.tool.ScreenUtil;
import com.tordera.sfapp.userCenter.AboutUsActivity;
import com.tordera.sfapp.userCenter.MyInfoActivity;
import com.tordera.sfapp.userCenter.MyMsgActivity;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.bean.UserCache;
import com.tordera.sfapp.userCenter.callback.UserInfoView;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.userCenter.presenter.UserInfoModel;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.Pre1Activity;
import com.tordera.sfapp.view.contract.EmptyView;
import com.squareup.picasso.Picasso;

/**
 * UserPresenter is built with this fragment as its view; EmptyView adds no methods for it to call
 * back.
 */
public class HomeUserFragment extends Fragment implements EmptyView {

    /**
     * Inflated layout that every findViewById in initViews goes through, so it must be set before
     * initViews runs.
     */
    private View rootView;
    private ImageView iconView;
    private TextView accountView;
    /**
     * Assigned after initViews, so it must only be touched inside listeners, never while views are
     * being built.
     */
    private UserPresenter presenter;
    /**
     * Used only by the quit dialog to perform logout.
     */
    private UserInfoView accountManager;
    /**
     * Unread marker, visible when a cached count exceeds the count stored in preferences.
     */
    private ImageView dotView;

    /**
     * Rebinds every view and listener, and runs once per onCreateView, so a recreated view gets
     * fresh bindings.
     */
    private void initViews() {
        ImageView msgView = (ImageView) rootView.findViewById(R.id.iv_msg);
        msgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the lock is set before startActivity, a second tap arriving before the
                // new screen covers this one returns here.
                if (presenter.clickLocked) {//防连点
                    return;
                }
                presenter.clickLocked = true;

                startActivity(new Intent(getContext(), MyMsgActivity.class));
                ActionSender.send("5001");
            }
        });
        // Design-grid sizes are converted by ScreenUtil.scale; padding of 36 on each side leaves a
        // 36 by 44 drawing area inside the 108 by 116 touch target.
        RelativeLayout.LayoutParams msgViewParams = new RelativeLayout.LayoutParams(
                ScreenUtil.scale(108), ScreenUtil.scale(116));
        msgViewParams.setMargins(0, ScreenUtil.scale(38), 0, 0);
        msgViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        msgView.setLayoutParams(msgViewParams);
        msgView.setPadding(ScreenUtil.scale(36), ScreenUtil.scale(36), ScreenUtil.scale(36), ScreenUtil.scale(36));

        dotView = (ImageView) rootView.findViewById(R.id.im_dot);
        RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(
                ScreenUtil.scale(20), ScreenUtil.scale(20));
        // The dot's top margin of 74 equals the icon's top margin 38 plus its padding 36, and its
        // 30 right margin with width 20 overlaps the drawing area's right edge at 36, placing it
        // on the icon's top-right corner.
        dotParams.setMargins(0, ScreenUtil.scale(74), ScreenUtil.scale(30), 0);
        dotParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dotView.setLayoutParams(dotParams);
        // Sets the dot's first visibility as soon as it is sized, before any onResume.
        updateMsgDot();

        accountView = (TextView) rootView.findViewById(R.id.tv_userAccount);
        updateAccount();

        iconView = (ImageView) rootView.findViewById(R.id.im_icon);
        loadAvatar();
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter.clickLocked) {//防连点
                    return;
                }
                presenter.clickLocked = true;
                ActionSender.send("5004");
                startActivity(new Intent(getContext(), MyInfoActivity.class));

            }
        });

        ((LinearLayout) rootView.findViewById(R.id.ll_layout)).
                setBackgroundDrawable(new RoundBackgroundDrawable(getActivity(), 10, R.color.white));

        // Each of the next four rows passes its action code, a page index from 1 to 4 and a title
        // to presenter.openPage, and none checks the click lock here.
        rootView.findViewById(R.id.rl_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openPage("5008", getActivity(), 1, getString(R.string.user_new), null);
            }
        });

        rootView.findViewById(R.id.rl_way).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openPage("5010", getActivity(), 2, getString(R.string.user_way), null);
            }
        });

        rootView.findViewById(R.id.rl_package).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openPage("5012", getActivity(), 3, getString(R.string.user_package), null);
            }
        });

        rootView.findViewById(R.id.rl_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openPage("5014", getActivity(), 4, getString(R.string.user_flash), null);
            }
        });

        rootView.findViewById(R.id.rl_inspect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reqMUrl is filled from req_m_url and kept globally, so later readers of
                // ServerConfig.reqMUrl see it too. The path is appended with no separator, so reqMUrl
                // must end with "/".
                if (TextUtils.isEmpty(ServerConfig.reqMUrl)) {
                    ServerConfig.reqMUrl = getResources().getString(R.string.req_m_url);
                }
                presenter.openWeb("5024", getActivity(), ServerConfig.reqMUrl + "Inspect/index", "");
            }
        });

        rootView.findViewById(R.id.rl_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the lazy fill because any of these web rows may be the first one tapped.
                if (TextUtils.isEmpty(ServerConfig.reqMUrl)) {
                    ServerConfig.reqMUrl = getResources().getString(R.string.req_m_url);
                }
                presenter.openWeb("5016", getActivity(), ServerConfig.reqMUrl + "api/help", "帮助中心");
            }
        });

        rootView.findViewById(R.id.rl_advise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ServerConfig.reqMUrl)) {
                    ServerConfig.reqMUrl = getResources().getString(R.string.req_m_url);
                }
                // The current ApiConstants.session is appended as the keyword query value, so the
                // URL follows whichever session is active at click time.
                presenter.openWeb("5018", getActivity(), ServerConfig.reqMUrl + "Api/enquiry?keyword=" + ApiConstants.session, "意见反馈");
            }
        });

        rootView.findViewById(R.id.rl_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSender.send("5022");
                Intent intent = new Intent(getActivity(), Pre1Activity.class);
                // Request code 1002 is what onActivityResult matches to switch tabs.
                startActivityForResult(intent, 1002);
            }
        });

        rootView.findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter.clickLocked) {//防连点
                    return;
                }
                presenter.clickLocked = true;
                ActionSender.send("5007");
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent);
            }
        });

        // Runs the update check on every tap, with no click lock. The version label below reads
        // UpdateChecker.hasNewVersion only while views are built, and onResume does not refresh
        // it.
        rootView.findViewById(R.id.rl_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateChecker.checkUpdate(getActivity(), false);
            }
        });

        ((TextView) rootView.findViewById(R.id.tv_version)).setText(AppUtil.getVersionName(getActivity()) +
                (UpdateChecker.hasNewVersion ? " 有新版本" : ""));

        TextView tvQuit = (TextView) rootView.findViewById(R.id.tv_quit);
        tvQuit.setBackgroundDrawable(new RoundBackgroundDrawable(getActivity(), 6, R.color.grayLine));
        tvQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logout needs confirmation; the cancel button's empty handler just lets the
                // dialog dismiss.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle("提示");
                builder.setMessage("确认退出登录？");
                builder.setCancelable(true);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // Logs the action, logs out through accountManager, then raises
                                // MainActivity's static logout flag, in that order.
                                ActionSender.send("5019");
                                accountManager.logout();
                                MainActivity.setLogout(true);
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * A non-empty name is shown in preference to the phone number.
     */
    private void updateAccount() {
        // Both values come from the static UserCache, so the text reflects whatever the last
        // profile load stored.
        accountView.setText(!TextUtils.isEmpty(UserCache.name) ? UserCache.name : UserCache.phone);
    }

    private void loadAvatar() {
        // With no cached URL the ImageView keeps its current image; a failed load shows
        // head_default.
        if (!TextUtils.isEmpty(UserCache.headImgUrl)) {
            Picasso.with(getActivity()).load(UserCache.headImgUrl).error(R.mipmap.head_default).into(iconView);
        }
    }

    private void updateMsgDot() {
        // The stored strings are the counts last seen; a missing or empty one counts as 0, and
        // non-numeric text makes Integer.parseInt throw NumberFormatException.
        String msgCountNotification = PrefsHelper.getPref(getActivity(), "msgNotification");
        String msgCountActioN = PrefsHelper.getPref(getActivity(), "msgAction");
        int num1 = 0, num2 = 0;
        if (!TextUtils.isEmpty(msgCountNotification)) {
            num1 = Integer.parseInt(msgCountNotification);
        }

        if (!TextUtils.isEmpty(msgCountActioN)) {
            num2 = Integer.parseInt(msgCountActioN);
        }

        // Example: stored notification count 3 and cached notificationCount 5 gives 5 > 3, so the
        // dot shows; it hides only when neither cached count exceeds its stored one.
        dotView.setVisibility(UserCache.actionCount > num2 || UserCache.notificationCount > num1 ? View.VISIBLE : View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_home_user, container, false);
        initViews();
        // presenter.onCreate runs here and presenter.onResume in onResume, following the
        // fragment's lifecycle.
        presenter = new UserPresenter(this);
        presenter.onCreate();
        // accountManager is the UserInfoView side of a new UserInfoModel bound to the host
        // activity.
        accountManager = new UserInfoModel(getActivity()).asUserInfoView();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1002 with result 101 acts, and the host is cast to MainActivity, so this
        // fragment must live inside that activity for the tab switch to work.
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the browse records' "more", which leads to the loan list like the other "more" entries.
        if (requestCode == 1002 && resultCode == 101) {
            ((MainActivity) getActivity()).selectTab(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dot, avatar and account text are redrawn on every resume because screens opened from
        // here may change the cached counts, profile or stored preferences.
        updateMsgDot();
        presenter.onResume();
        loadAvatar();
        updateAccount();
    }
}
