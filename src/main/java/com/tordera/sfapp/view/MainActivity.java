/*
 * Hosts four tab fragments in one container, creating each one the first time its tab is chosen
 * and afterwards only hiding and showing it. A static reference to the live instance lets relogin
 * show the login panel from anywhere. onCreate sets up the tabs, then the login panel and its
 * callback, selects tab 0 and finally opens any product or link that the launching intent carries.
 */
package com.tordera.sfapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.api.UpdateChecker;
import com.tordera.sfapp.presenter.BasePresenter;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.login.LoginView;
import com.tordera.sfapp.userCenter.login.PhotoPickerListener;
import com.tordera.sfapp.view.fragment.CreditFragment;
import com.tordera.sfapp.view.fragment.GiftFragment;
import com.tordera.sfapp.view.fragment.HomeMainFragment;
import com.tordera.sfapp.view.fragment.HomeUserFragment;

/**
 * 主界面: the home, loan list, credit and user tabs, with the login panel over them.
 */
public class MainActivity extends BaseActivity {

    // The page on screen, so that a request can bring its login panel back.
    private static MainActivity instance;

    private LoginView loginView;
    private Fragment[] fragments = new Fragment[4];
    private TextView[] tabs = new TextView[4];
    private int currentTab = -1;

    /**
     * The session has expired: shows the login panel.
     */
    public static void relogin(boolean immediate) {
        // Does nothing when no MainActivity is alive.
        if (instance != null) {
            instance.loginView.showPanel(immediate);
        }
    }

    public static void setLogout(boolean logout) {
        // Only true shows the panel, and never immediately; false does nothing.
        if (logout) {
            relogin(false);
        }
    }

    public void selectTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // currentTab starts at -1, so the first call hides nothing; choosing the current tab again
        // just shows it.
        if (currentTab >= 0 && currentTab != index) {
            transaction.hide(fragments[currentTab]);
        }
        if (fragments[index] == null) {
            // index must be 0..3 to fit the arrays; any index other than 0, 1 or 2 creates a
            // HomeUserFragment.
            fragments[index] = index == 0 ? new HomeMainFragment() : index == 1 ? new GiftFragment()
                    : index == 2 ? new CreditFragment() : new HomeUserFragment();
            transaction.add(R.id.fl_content, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        // Allowing state loss lets a tab switch made after onSaveInstanceState go through instead
        // of throwing; such a switch can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
        currentTab = index;
        // Recolors all four labels, so initViews must have filled tabs before the first call.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.orangeWord : R.color.grayWord2));
        }
    }

    @Override
    protected void initViews() {
        int[] ids = {R.id.tv_tab0, R.id.tv_tab1, R.id.tv_tab2, R.id.tv_tab3};
        for (int i = 0; i < ids.length; i++) {
            // A final copy of i for the listener, so each tab selects its own index.
            final int index = i;
            tabs[i] = (TextView) findViewById(ids[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are the fragments this screen makes and keeps in fragments, so none is restored:
        // a restored one would stay beside them, out of the tabs' reach.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        instance = this;
        initViews();

        loginView = new LoginView(this, (ViewGroup) findViewById(R.id.login_parent));
        loginView.checkLogin(new PhotoPickerListener() {
            @Override
            public void onAlreadyLoggedIn() {
                Logger.debug("already logged in");
            }

            @Override
            public void onLoginSuccess() {
                // 登录成功, the home page loads again with the new session, and each other tab
                // already made is made again, as when first shown
                ((HomeMainFragment) fragments[0]).updatePage();
                for (int i = 1; i < fragments.length; i++) {
                    if (fragments[i] != null) {
                        // Detaching and reattaching destroys and rebuilds the fragment's view, so
                        // it loads again; tabs never shown stay null and are built fresh later.
                        getSupportFragmentManager().beginTransaction().detach(fragments[i]).attach(fragments[i])
                                .commitAllowingStateLoss();
                    }
                }
            }
        });
        selectTab(0);
        UpdateChecker.checkUpdate(this, true);

        // 启动页带来的产品或链接
        Product product = getIntent().getParcelableExtra("product_info");
        String url = getIntent().getStringExtra("web_url");
        // A product takes precedence; the link is opened only when no product came and the URL is
        // not empty.
        if (product != null) {
            new BasePresenter().openProduct(null, this, product);
        } else if (!TextUtils.isEmpty(url)) {
            new BasePresenter().openLink(null, this, url, "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still points here, so a newer MainActivity that is already
        // registered is not lost.
        if (instance == this) {
            instance = null;
        }
    }
}
