/*
 * Collects a feedback title and content and submits them through the presenter along with the
 * spinner view. Each edit in either field recomputes the commit button's background: one image
 * when both fields have text and another otherwise. A submit can come from the Go action on the
 * content keyboard or from onCommitClick. Both run the same trim-and-check before calling the
 * presenter. initInputs must run before bindListeners, since the watchers read the fields and
 * button it assigns.
 */
package com.tordera.sfapp.userCenter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.callback.FeedbackSubmitter;
import com.tordera.sfapp.userCenter.presenter.FeedbackModel;
import com.tordera.sfapp.view.BaseActivity;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

    private EditText titleEdit, contentEdit;
    private Button commitButton;
    private View spinKit;

    private FeedbackSubmitter presenter;

    /**
     * Tag for the title field's log lines.
     */
    private String tag = "FeedbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40));
            rl_title.setLayoutParams(layoutParams);
        }

        initInputs();
        initTitle();
        bindListeners();
    }

    @Override
    protected void initViews() {

    }

    private void initInputs() {
        titleEdit = (EditText) findViewById(R.id.feedback_edit);
        contentEdit = (EditText) findViewById(R.id.feedback_edit1);
        commitButton = (Button) findViewById(R.id.feedback_commit);
        spinKit = findViewById(R.id.feedback_spin_kit);
        presenter = new FeedbackModel(this).asFeedbackSubmitter();
    }


    private void initTitle() {
        ((TextView)findViewById(R.id.theme_txt)).setText(getString(R.string.feedback));
        LinearLayout theme_back = (LinearLayout)findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });
    }


    private void bindListeners() {
        // Only the title watcher logs; both watchers end by refreshing the commit button.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.log(tag,"输入文本之前的状态");//输入文本之前的状态
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.log(tag,"输入文字中的状态");//输入文字中的状态
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logger.log(tag,"输入文字后的状态");//输入文字后的状态
                updateCommitButton();
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateCommitButton();
            }
        });

        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action submits; returning false leaves the action unconsumed, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitFeedback();
                }
                return false;
            }
        });
    }


    private void updateCommitButton() {

        // The check uses raw text, so spaces-only input still gets btn_bg_2, while submitFeedback
        // trims it to empty and shows the reminder toast.
        if (!TextUtils.isEmpty(titleEdit.getText()) && !TextUtils.isEmpty(contentEdit.getText())) {
            commitButton.setBackgroundResource(R.mipmap.btn_bg_2);
        } else {
            commitButton.setBackgroundResource(R.mipmap.btn_bg_1);
        }
    }


    /**
     * Runs the same checks as the keyboard Go action.
     */
    public void onCommitClick(View view) {
        submitFeedback();
    }

    private void submitFeedback() {
        String title = titleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        // Both trimmed values must be non-empty; otherwise nothing is sent and a long toast asks
        // for complete input. Example: title "Bug" with content "  " is refused.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
            if (presenter != null) {
                presenter.submit(title, content, spinKit);
            }
        } else {
            Toast.makeText(getApplicationContext(), "请完善输入信息!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // The null check covers a destroy before initInputs assigned the presenter.
            presenter.cancel();
        }
    }
}
