/*
 * Lets the user edit a nickname passed in as the "nickName" extra and submit it through the
 * presenter. The save button in the title bar is shown only while the field has text. A tap sends
 * the trimmed text and shows the spinner. initTitle must run before bindListeners because it
 * assigns saveButton, which the text watcher and click listener use.
 */
package com.tordera.sfapp.userCenter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.userCenter.callback.NameEditor;
import com.tordera.sfapp.userCenter.presenter.EditNameModel;
import com.tordera.sfapp.view.BaseActivity;

/**
 * 编辑昵称
 */
public class EditNameActivity extends BaseActivity {

    private EditText nameEdit;
    private View spinKit;
    private TextView saveButton;

    private NameEditor presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40));
            rl_title.setLayoutParams(layoutParams);
        }

        initTitle();
        initInputs();
        bindListeners();
    }

    @Override
    protected void initViews() {
    }

    /**
     * 输入框绑定
     */
    private void initInputs() {
        String oldName = getIntent().getStringExtra("nickName");
        nameEdit = (EditText) findViewById(R.id.editName_edit);
        spinKit = findViewById(R.id.eidtName_spin_kit);

        // The old name is filled in before the text watcher is added, so this prefill does not
        // change the save button; its visibility stays as the layout sets it until the first edit.
        if (!TextUtils.isEmpty(oldName)) {
            nameEdit.setText(oldName);
        }
        presenter = new EditNameModel(this).asEditor();
    }

    private void bindListeners() {

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Visibility uses the untrimmed text, so a name of only spaces shows the button
                // even though the save click then sends nothing.
                String nickName = nameEdit.getText().toString();
                if (!TextUtils.isEmpty(nickName)) {
                    saveButton.setVisibility(View.VISIBLE);
                } else {
                    saveButton.setVisibility(View.GONE);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: "  Tom " is sent as "Tom", while "   " trims to empty and the click
                // does nothing.
                String nickName = nameEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(nickName)) {
                    // The spinner view is handed to the presenter along with the name, and it is
                    // made visible right after the call.
                    presenter.submitName(spinKit, nickName);
                    spinKit.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initTitle() {
        saveButton = (TextView) findViewById(R.id.theme_save);
        ((TextView)findViewById(R.id.theme_txt)).setText(getString(R.string.editNickName));
        LinearLayout theme_back = (LinearLayout)findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditNameActivity.this.finish();
            }
        });
    }
}
