/*
 * A banner that shows one page per image address in a ViewPager, with a row of dots at the bottom
 * marking the current page, and turns the pages on a timer. The image, title, loader and
 * indicator-style setters only store values. start() builds every page and dot from them, sets a
 * new adapter and schedules the timer, so changes made through those setters after start() show
 * only on the next start(). The timer runs on a main-thread Handler, stops when the view leaves
 * its window and starts again when it is attached. A click on a page reports that page's index to
 * the listener.
 */
package com.tordera.sfapp.customView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片 banner：ViewPager + 底部圆点指示器
 */
public class SlideBanner extends FrameLayout {

    private final ViewPager pager;
    private final LinearLayout indicator;
    /**
     * The Handler is bound to the main looper, so playTask always runs on the UI thread, where the
     * pager may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one prepared View per image, built in start(). The adapter hands out these same
     * instances instead of creating pages.
     */
    private final List<View> pages = new ArrayList<>();
    private com.youth.banner.b.a imageLoader;
    private com.youth.banner.a.b clickListener;
    private List<String> images = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private int indicatorStyle = 1;
    private int delayTime = 3000;
    private boolean autoPlay = true;

    /**
     * Moves to the next page and posts itself again every delayTime ms. With 3 pages the items go
     * 0→1→2→0. The jump from the last page back to 0 is made without smooth scrolling, so the
     * pager does not scroll back across every page. With one page or none it only posts itself
     * again.
     */
    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 1) {
                int next = (pager.getCurrentItem() + 1) % pages.size();
                pager.setCurrentItem(next, next != 0);
            }
            handler.postDelayed(this, delayTime);
        }
    };

    public SlideBanner(Context context) {
        this(context, null);
    }

    public SlideBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        int padding = DensityUtil.dip2px(8);
        indicator.setPadding(padding, padding, padding, padding);
        // The indicator is added here with FrameLayout LayoutParams, which setIndicatorGravity
        // relies on when it casts them.
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Keeps the dots in step with the page, whether the page changed by the timer or by a
        // swipe.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    /** 指示器样式，1 为圆点，其他值不显示指示器 */
    public void setIndicatorStyle(int style) {
        indicatorStyle = style;
    }

    /** 图片加载器 */
    public void setImageLoader(com.youth.banner.b.a loader) {
        imageLoader = loader;
    }

    /** 图片地址 */
    public void setImages(List<String> imageList) {
        // The list is copied, so later changes to the caller's list do not alter the pages. Null
        // gives an empty list, and start() then builds no pages.
        images = imageList == null ? new ArrayList<String>() : new ArrayList<>(imageList);
    }

    /** 翻页动画 */
    public void setPageTransformer(Class<? extends ViewPager.PageTransformer> transformer) {
        if (transformer == null) {
            return;
        }
        // The transformer class is created by reflection through its no-argument constructor. If
        // it has none, cannot be reached or throws, the failure is only logged and the pager's
        // transformer is left as it was.
        try {
            pager.setPageTransformer(true, transformer.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            Logger.warn("SlideBanner", "setPageTransformer failed: " + e);
        }
    }

    /** 每页标题，空白的不显示 */
    public void setTitles(ArrayList<String> titleList) {
        titles = titleList == null ? new ArrayList<String>() : new ArrayList<>(titleList);
    }

    /** 自动轮播间隔(ms) */
    public void setDelayTime(int delayMs) {
        // Read on each run of playTask and in startPlay, so a change applies from the next
        // scheduled turn.
        delayTime = delayMs;
    }

    /**
     * Checked only in startPlay, that is by start() and on attach. Setting it to false does not
     * remove a turn that is already posted.
     */
    public void setAutoPlay(boolean isAutoPlay) {
        autoPlay = isAutoPlay;
    }

    /** 指示器位置：5 居左，6 居中，7 居右 */
    public SlideBanner setIndicatorGravity(int gravity) {
        // 5 gives LEFT, 7 gives RIGHT, and any other value, 6 included, centres the dots. The dots
        // always stay at the bottom.
        int horizontal = gravity == 5 ? Gravity.LEFT : gravity == 7 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        ((LayoutParams) indicator.getLayoutParams()).gravity = Gravity.BOTTOM | horizontal;
        indicator.requestLayout();
        return this;
    }

    /** 点击第 i 页时回调 listener.a(i) */
    public SlideBanner setOnPageClickListener(com.youth.banner.a.b listener) {
        clickListener = listener;
        return this;
    }

    /** 按图片列表生成页面并开始轮播，可重复调用 */
    public void start() {
        // The pending turn, the old pages and the old dots are removed first, so calling start()
        // again replaces the content instead of adding to it.
        handler.removeCallbacks(playTask);
        pages.clear();
        indicator.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            pages.add(createPage(i));
            // Dots are created only for style 1. For any other style, selectDot finds no children
            // and does nothing.
            if (indicatorStyle == 1) {
                View dot = new View(getContext());
                int size = DensityUtil.dip2px(6);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size / 2, 0, size / 2, 0);
                indicator.addView(dot, params);
            }
        }
        // A single page shows no dots, because there is nothing to switch to.
        indicator.setVisibility(indicatorStyle == 1 && pages.size() > 1 ? VISIBLE : GONE);
        // Setting a fresh adapter makes the pager drop the views it held and return to the first
        // item, which selectDot(0) then marks.
        pager.setAdapter(new BannerAdapter());
        selectDot(0);
        startPlay();
    }

    /**
     * Builds the page at this position: a centre-cropped image filled through imageLoader.a with
     * the image address, an optional title bar over the bottom, and a click handler that reports
     * the position.
     */
    private View createPage(final int position) {
        FrameLayout page = new FrameLayout(getContext());
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        page.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Without a loader the ImageView stays empty.
        if (imageLoader != null) {
            imageLoader.a(getContext(), images.get(position), imageView);
        }
        // Titles are matched to pages by index. A missing index, a null title or a blank-only
        // title adds no title bar; for example, 3 images with 2 titles leave the third page
        // untitled.
        String title = position < titles.size() ? titles.get(position) : null;
        if (title != null && !TextUtils.isEmpty(title.trim())) {
            TextView textView = new TextView(getContext());
            textView.setText(title);
            textView.setTextSize(12);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(0x66000000);
            textView.setSingleLine(true);
            int padding = DensityUtil.dip2px(4);
            textView.setPadding(padding * 2, padding, padding * 2, padding);
            page.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.a(position);
                }
            }
        });
        return page;
    }

    /**
     * Gives every dot a new oval background: white for the selected index and half-transparent
     * white for the rest. A position past the last dot leaves all of them dim.
     */
    private void selectDot(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            indicator.getChildAt(i).setBackgroundDrawable(dot);
        }
    }

    /**
     * Removing before posting keeps exactly one pending turn, even when both start() and
     * onAttachedToWindow call this.
     */
    private void startPlay() {
        handler.removeCallbacks(playTask);
        if (autoPlay && pages.size() > 1) {
            handler.postDelayed(playTask, delayTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer while the view is detached; onAttachedToWindow starts it again.
        handler.removeCallbacks(playTask);
    }

    /**
     * Serves the views prepared in pages. The page View itself is the key object, so
     * isViewFromObject compares identity, and destroyItem only takes the view out of the container
     * so it can be added again later.
     */
    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
