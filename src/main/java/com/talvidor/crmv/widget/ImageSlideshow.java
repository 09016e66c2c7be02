/*
 * Builds an auto-turning picture carousel: a ViewPager fills the frame and a row of dots sits at
 * its bottom centre. Pictures and settings are only collected until commit(), which turns them
 * into one ImageView and one dot per picture, installs an adapter over those views and posts
 * turnPage on a main-looper handler. turnPage re-posts itself after each turn, so the chain runs
 * until releaseResource() or the next commit() removes it. Page changes, whether by the timer or
 * by a swipe, repaint the dots through the listener set up in init.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作台顶部的轮播图：图片来自网址（addImageUrl）或资源（addImageId），按加入顺序排列，
 * 每隔 delay 毫秒自动翻到下一张，到最后一张后回到第一张；底部圆点标出当前页。
 * commit() builds the pages and starts the turning; a tap on a picture reports its position
 * (from 0) to the OnItemClickListener. releaseResource() stops the turning.
 */
public class ImageSlideshow extends FrameLayout {
    /**
     * Each entry is either an Integer resource id or a String address; commit tells them apart by
     * type.
     */
    private List<Object> images = new ArrayList<>();
    /**
     * Page views built by commit; the adapter hands out these same view objects, so each page is
     * created once per commit.
     */
    private List<ImageView> pages = new ArrayList<>();
    private ViewPager viewPager;
    private LinearLayout dots;
    private int dotSpace = 12;
    private int dotSize = 12;
    private int delay = 3000;
    private OnItemClickListener onItemClickListener;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Moves one page forward and wraps with modulo: with 3 pages, page 2 goes to page 0. It
     * re-posts itself only while there is more than one page, so a single picture never turns.
     */
    private Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size());
                handler.postDelayed(this, delay);
            }
        }
    };

    public ImageSlideshow(Context context) {
        super(context);
        init(context);
    }

    public ImageSlideshow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams dotsParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Set here so the dots sit off the bottom edge before any commit; commit sets it again in
        // case setDotSpace changed the spacing.
        dotsParams.bottomMargin = dotSpace;
        addView(dots, dotsParams);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
    }

    public void addImageUrl(String url) {
        images.add(url);
    }

    public void addImageId(int resId) {
        images.add(resId);
    }

    /** Space between the dots, in pixels. */
    public void setDotSpace(int dotSpace) {
        // Takes effect at the next commit, which is when the dots and their margins are laid out.
        this.dotSpace = dotSpace;
    }

    /** Diameter of a dot, in pixels. */
    public void setDotSize(int dotSize) {
        this.dotSize = dotSize;
    }

    /** Time each picture stays, in milliseconds. */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void commit() {
        // Cancelling the pending turn first keeps a repeated commit from running two turning
        // chains at once; pages and dots are rebuilt from scratch so they always match the images
        // one to one.
        handler.removeCallbacks(turnPage);
        pages.clear();
        dots.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            // Copied into a final local so each click listener reports the index of its own
            // picture.
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Object image = images.get(i);
            if (image instanceof Integer) {
                imageView.setImageResource((Integer) image);
            } else {
                x.image().bind(imageView, (String) image);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            pages.add(imageView);

            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            // Half the spacing on each side puts a full dotSpace between neighbouring dots.
            params.leftMargin = dotSpace / 2;
            params.rightMargin = dotSpace / 2;
            dots.addView(dot, params);
        }
        ((LayoutParams) dots.getLayoutParams()).bottomMargin = dotSpace;
        // One picture or none shows no dots, in line with turnPage, which only turns with two or
        // more.
        dots.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key returned by instantiateItem is the page view itself, so identity is the
                // test.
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
        });
        // Marks the first dot as current for the freshly built set.
        updateDots(0);
        if (pages.size() > 1) {
            handler.postDelayed(turnPage, delay);
        }
    }

    private void updateDots(int current) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // A new oval per dot on every call: white for the current page, half-transparent white
            // (alpha 128) for the rest.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == current ? Color.WHITE : Color.argb(128, 255, 255, 255));
            dots.getChildAt(i).setBackground(circle);
        }
    }

    /**
     * Only cancels the pending turn; the pages stay, and commit() starts the turning again.
     */
    public void releaseResource() {
        handler.removeCallbacks(turnPage);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
