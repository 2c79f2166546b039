/*
 * Builds and drives a home screen: onCreateView creates a HomePresenter, which feeds data back
 * through the MainDataView callbacks to fill the banner, function entries, recommendation row,
 * product list, broadcast ticker, online count and countdown. The row builders turn each HomeData
 * or Product into an inflated view whose click hands a fixed code and the item to the presenter.
 * Two self-reposting Runnables run the screen's animation: one steps a three-arrow strip every 150
 * ms, the other ticks a six-digit image clock once a second. The clock digits live in six int
 * fields shared by setCountDownTime and the tick. onResume resets the entry guard, redraws the
 * stored list and reloads if 1800 seconds have passed.
 */
package com.tordera.sfapp.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.sfapp.R;
import com.tordera.sfapp.bean.AboutInfo;
import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.OrderItem;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Section;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.customView.SlideBanner;
import com.tordera.sfapp.customView.VTextView;
import com.tordera.sfapp.presenter.HomePresenter;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.tool.RoundBackgroundDrawable;
import com.tordera.sfapp.tool.ScreenUtil;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.NewEnterActivity;
import com.tordera.sfapp.view.ProductDetailActivity;
import com.tordera.sfapp.view.contract.MainDataView;
import com.squareup.picasso.Picasso;
import com.youth.banner.b_2;

import java.util.ArrayList;
import java.util.List;

public class HomeMainFragment extends BaseFragment<HomePresenter> implements MainDataView {

    /**
     * Image views for the tens and ones digits of hours, minutes and seconds, bound in initView
     * and redrawn by setCountDownTime and countdownRunnable.
     */
    private ImageView hourTens, hourOnes, minTens, minOnes, secTens, secOnes;
    private ImageView arrow1, arrow2, arrow3;
    /**
     * Five frames for the arrow strip; entries 2 to 4 all repeat arr3, so once the strip fills it
     * stays the same for the rest of the cycle.
     */
    private int[] arrowImages = new int[]{R.mipmap.arr1, R.mipmap.arr2, R.mipmap.arr3, R.mipmap.arr3, R.mipmap.arr3};
    /**
     * Indexed by digit value, so digitImages[d] shows the digit d; every index used with it must
     * stay within 0 to 9.
     */
    private int[] digitImages = new int[]{R.mipmap.num0, R.mipmap.num1, R.mipmap.num2, R.mipmap.num3, R.mipmap.num4, R.mipmap.num5, R.mipmap.num6, R.mipmap.num7, R.mipmap.num8, R.mipmap.num9};
    /**
     * The six clock digits are the only countdown state; no total of seconds is kept, and each
     * tick borrows across these fields.
     */
    private int hourTensValue = 0;
    private int hourOnesValue = 0;
    private int minTensValue = 0;
    private int minOnesValue = 0;
    private int secTensValue = 0;
    private int secOnesValue = 0;
    private int arrowIndex = 0;
    /**
     * Epoch time in seconds of the last load or reload; onResume compares it with the current
     * time.
     */
    private long lastUpdateTime = 0;
    /**
     * Set by the first tap on the new-entry view and cleared in onResume, so extra taps before
     * leaving the screen start only one NewEnterActivity.
     */
    private boolean enterClicked = false;
    /**
     * The list last shown by showHotList, kept so onResume can rebuild the rows from it.
     */
    private List<Product> homeItems;
    VTextView broadcastView;
    private Handler handler = new Handler();

    /**
     * Steps the arrow strip: arrow1 shows frame arrowIndex, arrow2 the frame before, arrow3 the
     * one before that. Trace: index 0 gives arr1 on arrow1; index 1 gives arr2 and arr1; index 2
     * gives arr3, arr2, arr1.
     */
    Runnable arrowRunnable = new Runnable() {
        @Override
        public void run() {
            // arrowIndex counts 0 to 4 and wraps, matching the five entries of arrowImages.
            if (arrowIndex > 4) {
                arrowIndex = 0;
            }
            Picasso.with(getActivity()).load(arrowImages[arrowIndex]).into(arrow1);
            // At index 0 or 1 the trailing arrows are not reloaded and keep their frame from the
            // previous cycle.
            if (arrowIndex - 1 >= 0) {
                Picasso.with(getActivity()).load(arrowImages[arrowIndex - 1]).into(arrow2);
            }
            if (arrowIndex - 2 >= 0) {
                Picasso.with(getActivity()).load(arrowImages[arrowIndex - 2]).into(arrow3);
            }
            arrowIndex++;
            // Reposts itself, so the animation runs until onDestroy removes this callback.
            handler.postDelayed(this, 150);
        }
    };

    private boolean countingDown = false;
    private Handler countdownHandler = new Handler();
    /**
     * One second of the countdown. It decrements the seconds-ones digit and borrows upward through
     * the fields. Example: 1:00:00 ripples through seconds and minutes, and hours ones drops from
     * 1 to 0, giving 0:59:59.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            secOnesValue--;
            if (secOnesValue < 0) {
                secOnesValue = 9;
                secTensValue--;
                // Each borrow loads the wrapped digit (5 or 9) through the ternary, because the
                // field is reset to that value only after this load.
                Picasso.with(getActivity()).load(digitImages[secTensValue < 0 ? 5 : secTensValue]).into(secTens);
                if (secTensValue < 0) {
                    secTensValue = 5;
                    minOnesValue--;
                    Picasso.with(getActivity()).load(digitImages[minOnesValue < 0 ? 9 : minOnesValue]).into(minOnes);
                    if (minOnesValue < 0) {
                        minOnesValue = 9;
                        minTensValue--;
                        Picasso.with(getActivity()).load(digitImages[minTensValue < 0 ? 5 : minTensValue]).into(minTens);
                        if (minTensValue < 0) {
                            minTensValue = 5;
                            hourOnesValue--;
                            Picasso.with(getActivity()).load(digitImages[hourOnesValue < 0 ? 9 : hourOnesValue]).into(hourOnes);
                            if (hourOnesValue < 0) {
                                hourOnesValue = 9;
                                hourTensValue--;
                                Picasso.with(getActivity()).load(digitImages[hourTensValue >= 0 ? hourTensValue : 5]).into(hourTens);
                                // The borrow reached past 0:00:00, so the clock is redrawn as
                                // zeros, the running flag is cleared and the presenter is told;
                                // returning without posting ends the tick loop.
                                if (hourTensValue < 0) {
                                    hourTensValue = 0;
                                    setCountDownTime(0);
                                    countingDown = false;
                                    presenter.onCountdownEnd();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // Reached on every tick that did not finish, so countingDown stays true while the loop
            // runs.
            countingDown = true;
            Picasso.with(getActivity()).load(digitImages[secOnesValue]).into(secOnes);
            // The tick reposts itself; startCountDown starts it and onDestroy removes it.
            countdownHandler.postDelayed(this, 1000);
        }
    };

    private int[] timeViewIds = new int[]{R.id.im_t0, R.id.im_t1, R.id.im_t2, R.id.im_t3,
            R.id.im_t4, R.id.im_t5, R.id.im_t6, R.id.im_t7, R.id.im_t8, R.id.im_t9};

    /**
     * Resets the idle timer and asks the presenter to reload; the presenter may still be null if
     * this runs before onCreateView.
     */
    public void updatePage() {
        lastUpdateTime = System.currentTimeMillis() / 1000;
        Logger.info("home main updatePage");

        if (presenter != null)
            presenter.reload();
    }


    /**
     * Builds one function entry; index is the entry's position in showFunctions and selects the
     * action code when the entry has no link.
     */
    private View createEnterItem(HomeData homeData, int index) {
        View vItem = View.inflate(getActivity(), R.layout.item_show, null);
        // Width 0 with weight 1 makes every entry in the row share the width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        vItem.setLayoutParams(params);

        ImageView imIcon = (ImageView) vItem.findViewById(R.id.im_icon);

        if (!TextUtils.isEmpty(homeData.getImage())) {
            Logger.info("n = " + homeData.getTitle() + ",icon = " + homeData.getImage());
            Picasso.with(getActivity()).load(homeData.getImage()).resize(DensityUtil.dip2px(52.0f), DensityUtil.dip2px(52.0f)).into(imIcon);
        }

        TextView tvName = (TextView) vItem.findViewById(R.id.tv_name);
        tvName.setText(homeData.getTitle());

        LinearLayout llItem = (LinearLayout) vItem.findViewById(R.id.ll_item);
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty link goes to openUrl; only entries without a link use their product
                // list.
                if (!TextUtils.isEmpty(homeData.getLink())) {
                    presenter.openUrl("2023", getActivity(), homeData.getLink(), "");
                } else {
                    String code = "";
                    // Each index has two codes, one for a single product and one for several.
                    // Example: index 2 with three products picks "2013". Indexes above 3 leave the
                    // code empty.
                    switch (index) {
                        case 0:
                            code = homeData.products.size() == 1 ? "2010" : "2009";
                            break;
                        case 1:
                            code = homeData.products.size() == 1 ? "2012" : "2011";
                            break;
                        case 2:
                            code = homeData.products.size() == 1 ? "2014" : "2013";
                            break;
                        case 3:
                            code = homeData.products.size() == 1 ? "2016" : "2015";
                            break;
                    }
                    // One product opens directly and several open as a list; an empty product list
                    // makes the tap do nothing.
                    if (homeData.products.size() == 1) {
                        presenter.openItem(code, getActivity(), homeData.products.get(0));
                    } else if (homeData.products.size() > 1) {
                        presenter.openProducts(code, getActivity(), 0, homeData.getTitle(), homeData.products);
                    }
                }
            }
        });
        return vItem;
    }

    /**
     * Builds one hot-list row, 73 dp tall, with icon, name, colored tags, amount range and days; a
     * tap opens the product with code "2021".
     */
    private View createHomeItem(Product product) {
        View vItem = View.inflate(getActivity(), R.layout.item_home, null);
        vItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(73.0f)));
        ImageView imIcon = (ImageView) vItem.findViewById(R.id.im_icon);
        if (!TextUtils.isEmpty(product.getIcon())) {
            Picasso.with(getActivity()).load(product.getIcon()).resize(DensityUtil.dip2px(24.0f), DensityUtil.dip2px(24.0f)).into(imIcon);
        }
        TextView tvName = (TextView) vItem.findViewById(R.id.tv_name);
        tvName.setText(product.getName());
        TextView tvDesc = (TextView) vItem.findViewById(R.id.tv_desc);
        tvDesc.setText("");
        LinearLayout llDesc = (LinearLayout) vItem.findViewById(R.id.ll_desc);
        llDesc.removeAllViews();
        // Tag i is colored by tagColors[i] only when such a color exists; extra tags keep the
        // default text color. Color.parseColor throws IllegalArgumentException for a string it
        // cannot parse.
        for (int i = 0; i < product.getTags().size(); i++) {
            TextView tv = new TextView(getActivity());
            if (i < product.getTagColors().size()) {
                tv.setTextColor(Color.parseColor(product.getTagColors().get(i)));
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tv.setText(product.getTags().get(i));
            llDesc.addView(tv);
        }
        TextView tvMoney = (TextView) vItem.findViewById(R.id.tv_money);
        // The amount range is min, then the R.string.line text, then max.
        tvMoney.setText(product.getMinAmount() + getString(R.string.line) + product.getMaxAmount());
        TextView tvTime = (TextView) vItem.findViewById(R.id.tv_time);
        tvTime.setText(product.getDays() + getString(R.string.pay));
        vItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("main vItem.setOnClickListener = " + product.getId());
                presenter.openItem("2021", getActivity(), product);
            }
        });
        return vItem;
    }

    /**
     * Builds one recommendation cell using the same item_show layout and equal-weight sizing as
     * the function entries; a tap opens the product with code "2019".
     */
    private View createRecommendItem(Product product) {
        View vItem = View.inflate(getActivity(), R.layout.item_show, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        vItem.setLayoutParams(params);

        ImageView imIcon = (ImageView) vItem.findViewById(R.id.im_icon);
        if (!TextUtils.isEmpty(product.getIcon())) {
            Picasso.with(getActivity()).load(product.getIcon()).resize(DensityUtil.dip2px(52.0f), DensityUtil.dip2px(52.0f)).into(imIcon);
        }

        TextView tvName = (TextView) vItem.findViewById(R.id.tv_name);
        tvName.setText(product.getName());

        LinearLayout llItem = (LinearLayout) vItem.findViewById(R.id.ll_item);
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openItem("2019", getActivity(), product);
            }
        });
        return vItem;
    }

    /**
     * Splits a second count into six digits and draws them. Example: 3725 gives hours 1, minutes
     * 2, seconds 5, drawn as 01:02:05. Each digit indexes the ten-entry digitImages, so hours must
     * stay below 100.
     */
    public void setCountDownTime(int timeSeconds) {
        Logger.info("setCountDownTime leftTime = " + timeSeconds);
        int hours = timeSeconds / 3600;
        int minutes = (timeSeconds / 60) % 60;
        int seconds = timeSeconds % 60;
        hourTensValue = 0;
        if (hours >= 10) {
            hourTensValue = hours / 10;
        }
        hourOnesValue = hours % 10;
        minTensValue = 0;
        if (minutes >= 10) {
            minTensValue = minutes / 10;
        }
        minOnesValue = minutes % 10;
        secTensValue = 0;
        if (seconds >= 10) {
            secTensValue = seconds / 10;
        }
        secOnesValue = seconds % 10;
        Picasso.with(getActivity()).load(digitImages[hourTensValue]).into(hourTens);
        Picasso.with(getActivity()).load(digitImages[hourOnesValue]).into(hourOnes);
        Picasso.with(getActivity()).load(digitImages[minTensValue]).into(minTens);
        Picasso.with(getActivity()).load(digitImages[minOnesValue]).into(minOnes);
        Picasso.with(getActivity()).load(digitImages[secTensValue]).into(secTens);
        Picasso.with(getActivity()).load(digitImages[secOnesValue]).into(secOnes);
    }

    /**
     * Stores the cooperation mail and wx values in preferences under "coop_mail" and "coop_wx".
     */
    @Override
    public void setCooperationData(AboutInfo aboutInfo) {
        Logger.debug("setCooperationData  getMail = " + aboutInfo.getMail());
        Logger.debug("setCooperationData  getWx = " + aboutInfo.getWx());
        PrefsHelper.savePref(getActivity(), "coop_mail", aboutInfo.getMail());
        PrefsHelper.savePref(getActivity(), "coop_wx", aboutInfo.getWx());
    }

    /**
     * Sets the introduction text and shows value with a percent sign appended, so 90 appears as
     * "90%".
     */
    public void setIntroduction(String str, int value) {
        TextView tvIntroduce = (TextView) rootView.findViewById(R.id.tv_introduce);
        tvIntroduce.setText(str);
        TextView tvPresent = (TextView) rootView.findViewById(R.id.tv_present);
        tvPresent.setText(value + "%");
    }

    /**
     * Turns each order into one ticker line and hands the lines to the scrolling VTextView. A tap
     * on line i opens that order's product with code "2017".
     */
    @Override
    public void showBroadcasts(final List<OrderItem> orderList) {
        // The ticker is styled and started only on the first call; later calls just replace its
        // lines and click listener.
        if (broadcastView == null) {
            broadcastView = (VTextView) rootView.findViewById(R.id.tv_broadcast);
            broadcastView.setTextStyle(13.0f, 5, getResources().getColor(R.color.grayWord2));
            broadcastView.setTextStillTime(5000);
            broadcastView.setAnimTime(300);
            broadcastView.startAutoScroll();
        }
        ArrayList<CharSequence> broadCastList = new ArrayList<>();
        for (int i = 0; i < orderList.size(); i++) {
            String content = orderList.get(i).getUser() + "在" + orderList.get(i).getProduct().getName() + "成功下款" + orderList.get(i).getAmount() + "元";
            int end1 = orderList.get(i).getUser().length();
            int end2 = orderList.get(i).getProduct().getName().length();
            SpannableStringBuilder ssBuffer = new SpannableStringBuilder(content);
            // The span offsets follow the fixed layout of content: user, then one character, then
            // the product name, then four characters, then the amount. Example: user length 3 and
            // name length 4 color the name at 4..8 and the amount plus its last character from 12
            // to the end.
            ssBuffer.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueWord)), end1 + 1, end1 + 1 + end2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ssBuffer.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orangeWord)), end1 + end2 + 5, content.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            broadCastList.add(ssBuffer);
        }
        broadcastView.setTextList(broadCastList);
        // The listener indexes the orderList of this call, so positions match the lines set just
        // above.
        broadcastView.setOnItemClickListener(new VTextView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Logger.info("setBroadcastInfo onItemClick = " + orderList.get(position).getCode());
                presenter.openItem("2017", getActivity(), orderList.get(position).getProduct());
            }
        });
    }

    /**
     * Loads the given seconds into the clock digits and starts the tick 100 ms later. If the tick
     * is already running, it just continues from the new digits, so no second loop is posted.
     */
    @Override
    public void startCountDown(int count) {
        setCountDownTime(count);
        if (!countingDown) {
            countingDown = true;
            countdownHandler.postDelayed(countdownRunnable, 100);
        }
    }

    /**
     * Sizes the banner and fills it with one image per section; a tap on a page opens that
     * section's product with code "2020".
     */
    @Override
    public void showBanners(final List<Section> bannerList) {
        SlideBanner banner = (SlideBanner) rootView.findViewById(R.id.banner);
        // Height keeps a 750:160 ratio to the screen width. Example: a width of 1080 gives 1080 *
        // 160 / 750 = 230 pixels, with the multiply done first so the integer division loses less.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , ScreenUtil.getScreenWidth() * 160 / 750);
        params.setMargins(0, DensityUtil.dip2px(6.0f), 0, 0);
        banner.setLayoutParams(params);

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        // Each banner image URL is read from the section's image field. The one-space captions
        // keep titles and images the same length.
        for (int i = 0; i < bannerList.size(); i++) {
            titles.add(" ");
            images.add(bannerList.get(i).getImage());
        }
        banner.setIndicatorStyle(1);
        banner.setImageLoader(new BannerImageLoader());
        banner.setImages(images);
        banner.setPageTransformer(b_2.a);
        banner.setTitles(titles);
        banner.setDelayTime(5000);
        banner.setAutoPlay(true);
        // Position is the page index, which matches bannerList because images were added in the
        // same order.
        banner.setIndicatorGravity(6).setOnPageClickListener(new com.youth.banner.a.b() {
            @Override
            public void a(int position) {
                presenter.openItem("2020", getActivity(), bannerList.get(position).getProduct());
            }
        }).start();
    }

    /**
     * Binds views, sets rounded backgrounds and click handlers, and starts the arrow animation. It
     * runs from onCreateView before the presenter exists, so the handlers only read presenter when
     * tapped.
     */
    @Override
    protected void initView() {
        // timeViewIds and digitImages both have ten entries, so view im_tN shows digit N.
        for (int i = 0; i < timeViewIds.length; i++) {
            ImageView imageView = (ImageView) rootView.findViewById(timeViewIds[i]);
            Picasso.with(getActivity()).load(digitImages[i]).into(imageView);
        }
        rootView.findViewById(R.id.v_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard lets only the first tap send "2003" and open NewEnterActivity until
                // onResume clears it.
                if (!enterClicked) {
                    enterClicked = true;
                    ActionSender.send("2003");
                    Intent intent = new Intent(getActivity(), NewEnterActivity.class);
                    startActivity(intent);
                }
            }
        });

        TextView tvNum = (TextView) rootView.findViewById(R.id.tv_new_num);
        tvNum.setBackgroundDrawable(new RoundBackgroundDrawable(getActivity(), 9, R.color.white));
        LinearLayout llHour = (LinearLayout) rootView.findViewById(R.id.ll_hour);
        llHour.setBackgroundDrawable(new RoundBackgroundDrawable(getActivity(), 3, R.color.black1));
        LinearLayout llMin = (LinearLayout) rootView.findViewById(R.id.ll_min);
        llMin.setBackgroundDrawable(new RoundBackgroundDrawable(getActivity(), 3, R.color.black1));
        LinearLayout llSecond = (LinearLayout) rootView.findViewById(R.id.ll_second);
        llSecond.setBackgroundDrawable(new RoundBackgroundDrawable(getActivity(), 3, R.color.black1));
        hourTens = (ImageView) rootView.findViewById(R.id.im_hour0);
        hourOnes = (ImageView) rootView.findViewById(R.id.im_hour1);
        minTens = (ImageView) rootView.findViewById(R.id.im_min0);
        minOnes = (ImageView) rootView.findViewById(R.id.im_min1);
        secTens = (ImageView) rootView.findViewById(R.id.im_second0);
        secOnes = (ImageView) rootView.findViewById(R.id.im_second1);

        RelativeLayout llBroadcast = (RelativeLayout) rootView.findViewById(R.id.ll_broadcast);
        llBroadcast.setBackgroundDrawable(new RoundBackgroundDrawable(getActivity(), 16, R.color.white));

        TextView tvChange = (TextView) rootView.findViewById(R.id.tv_change);
        tvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.changeRecommends();
                ActionSender.send("2018");
            }
        });

        LinearLayout llMore = (LinearLayout) rootView.findViewById(R.id.ll_more);
        // The tap casts the host to MainActivity, so this fragment must be hosted by MainActivity
        // for this handler to work.
        llMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectTab(1);
                ActionSender.send("2022");
            }
        });
        setIntroduction("经统计，同时申请以下4家，下款率达", 90);
        arrow1 = (ImageView) rootView.findViewById(R.id.im_arr1);
        arrow2 = (ImageView) rootView.findViewById(R.id.im_arr2);
        arrow3 = (ImageView) rootView.findViewById(R.id.im_arr3);
        // Starts the arrow loop after 100 ms; it then reposts itself every 150 ms.
        handler.postDelayed(arrowRunnable, 100);
    }

    /**
     * Shows the online count followed by the R.string.online_num2 text.
     */
    @Override
    public void setOnlineCount(int baseNum) {
        String strNum = baseNum + getString(R.string.online_num2);
        TextView tvNum = (TextView) rootView.findViewById(R.id.tv_new_num);
        tvNum.setText(strNum);
    }

    /**
     * Stores the list returned by ProductDetailActivity.sortByRegisterTime and rebuilds every row
     * from it; a null list leaves the current rows and homeItems unchanged.
     */
    @Override
    public void showHotList(List<Product> list) {
        if (list == null) return;
        homeItems = ProductDetailActivity.sortByRegisterTime(list);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.ll_home_list);
        llHome.removeAllViews();
        for (int i = 0; i < homeItems.size(); i++) {
            View v = createHomeItem(homeItems.get(i));
            llHome.addView(v);
            // The last row hides its bottom divider; INVISIBLE keeps its space, so row heights
            // stay equal.
            if (i == homeItems.size() - 1) {
                v.findViewById(R.id.v_bottom_line).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the recommendation row with at most the first four products; a null list leaves it
     * unchanged.
     */
    @Override
    public void showRecommends(List<Product> products) {
        if (products == null) return;
        LinearLayout llTopEnter = (LinearLayout) rootView.findViewById(R.id.ll_recommend);
        llTopEnter.removeAllViews();
        for (int i = 0; i < products.size() && i < 4; i++) {
            View v = createRecommendItem(products.get(i));
            llTopEnter.addView(v);
        }
    }

    /**
     * Rebuilds the function row in list order; each entry's position becomes the index that
     * createEnterItem uses to choose its code.
     */
    @Override
    public void showFunctions(List<HomeData> list) {
        Logger.info("setHomeButton size = " + list.size());
        for (HomeData g : list) {
            Logger.info("setHomeButton getName = " + g.getTitle());
        }
        LinearLayout llTopEnter = (LinearLayout) rootView.findViewById(R.id.ll_top_enter);
        llTopEnter.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            View vItem = createEnterItem(list.get(i), i);
            llTopEnter.addView(vItem);
        }
    }


    /**
     * Order matters here: rootView must be inflated before initView looks up views, and the
     * presenter is created and initialised after the views exist, so its callbacks find them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_main, container, false);
        // Below KitKat the status-bar background view is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        initView();
        presenter = new HomePresenter(this);
        presenter.init();
        lastUpdateTime = System.currentTimeMillis() / 1000;
        Logger.info("home main onCreateView");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop the self-reposting animations so they don't run without an activity
        handler.removeCallbacks(arrowRunnable);
        countdownHandler.removeCallbacks(countdownRunnable);
        // The presenter is released last, after both loops are stopped.
        if (presenter != null) presenter.release();
    }

    /**
     * On every return to the screen, restarts the presenter, clears the entry guard and redraws
     * the stored list. It reloads the page when more than 1800 seconds have passed since
     * lastUpdateTime.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.info("home main onResume");
        presenter.start();
        enterClicked = false;
        // Rebuilds the list rows from the stored data. This does nothing before the first
        // showHotList with data.
        showHotList(homeItems);
        presenter.resume();
        if (System.currentTimeMillis() / 1000 - lastUpdateTime > 1800) {
            updatePage();
        }
    }

    /**
     * Loads each banner page image with Picasso, resized to 600 by 160 dp; empty paths leave the
     * view unchanged.
     */
    private class BannerImageLoader extends com.youth.banner.b.a {
        @Override
        public void a(Context context, Object path, ImageView imageView) {
            Logger.info("displayImage path = " + path);
            // The cast holds because showBanners passes only String URLs to setImages.
            String str = (String) path;
            if (!TextUtils.isEmpty(str)) {
                Picasso.with(context).load(str).resize(DensityUtil.dip2px(600.0f), DensityUtil.dip2px(160.0f)).into(imageView);
            }
        }
    }
}
