/*
 * A single line of text that moves to the next entry of a list by sliding it up, on a timer. The
 * two TextViews come from makeView through setFactory. The timer task writes the next text into
 * whichever child is hidden and then shows that child, so the set animations play. The index of
 * the shown entry is kept in currentIndex, which both the timer and the click listener read.
 * Auto-scrolling starts with startAutoScroll and afterwards follows attach and detach.
 */
package com.tordera.sfapp.customView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tordera.sfapp.tool.DensityUtil;

import java.util.ArrayList;

/**
 * 竖直向上滚动的单行文字轮播
 */
public class VTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<CharSequence> textList = new ArrayList<>();
    private int currentIndex = 0;
    private int stillTime = 3000;
    private boolean autoScroll = false;
    private OnItemClickListener itemClickListener;

    /**
     * For example, 3 entries with the index at 2 move back to 0, so the list loops. On an empty
     * list the task only posts itself again.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (textList.size() > 0) {
                currentIndex = (currentIndex + 1) % textList.size();
                // 把下一条写到另一个子 View 上，再切换过去(播放上滑动画)
                int next = getDisplayedChild() == 0 ? 1 : 0;
                ((TextView) getChildAt(next)).setText(textList.get(currentIndex));
                setDisplayedChild(next);
            }
            handler.postDelayed(this, stillTime);
        }
    };

    public VTextView(Context context) {
        this(context, null);
    }

    public VTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(this);
        // The whole view is one click target and reports the entry currently shown. The bounds
        // check skips the click when the list is empty.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && currentIndex < textList.size()) {
                    itemClickListener.onItemClick(currentIndex);
                }
            }
        });
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * @param textSizeSp 字号(sp)
     * @param paddingDp  内边距(dp)
     * @param color      文字颜色
     */
    public void setTextStyle(float textSizeSp, int paddingDp, int color) {
        int padding = DensityUtil.dip2px(paddingDp);
        for (int i = 0; i < getChildCount(); i++) {
            TextView textView = (TextView) getChildAt(i);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(color);
        }
    }

    /**
     * 每条文字停留的时间(ms)
     */
    public void setTextStillTime(int ms) {
        // Read each time the task is posted, so a change applies from the next turn.
        stillTime = ms;
    }

    /**
     * 上滑进入/退出动画的时长(ms)
     */
    public void setAnimTime(int ms) {
        // The incoming text starts one own height below its place and moves up into it. The
        // outgoing text moves from its place up by one own height. Both last ms, which should stay
        // below stillTime so each slide finishes before the next one starts.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(ms);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
        out.setDuration(ms);
        setInAnimation(in);
        setOutAnimation(out);
    }

    /**
     * Sets the flag that setTextList and onAttachedToWindow check. It then removes any pending
     * turn and posts a first one after stillTime, so turns never run twice.
     */
    public void startAutoScroll() {
        autoScroll = true;
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, stillTime);
    }

    /**
     * 替换文字列表并立即显示第 0 条
     */
    public void setTextList(ArrayList<CharSequence> list) {
        // The list is copied, so later changes to the caller's list are not seen. setCurrentText
        // puts entry 0 on the current child without animation; an empty list clears the text.
        textList = list == null ? new ArrayList<CharSequence>() : new ArrayList<>(list);
        currentIndex = 0;
        setCurrentText(textList.size() > 0 ? textList.get(0) : "");
        // Restarting the timer gives the new first entry a full stillTime on screen.
        if (autoScroll) {
            startAutoScroll();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the task stops scrolling while the view is detached. autoScroll stays true, so
        // attaching again resumes it.
        handler.removeCallbacks(scrollTask);
    }

    /**
     * Receives currentIndex as it is at the moment of the click.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
