/*
 * Displays a swipeable gallery of images whose names come from a JSON array in the "data" extra.
 * It opens at the "index" extra, and an IndicatorView follows the pager. Each page's ImageView is
 * created once, loaded by xUtils from the entry's name and cached in imageViews. The view then
 * stays in the pager, because destroyItem removes nothing. A static reference to the activity is
 * set on creation and cleared on destroy, for access through getInstance().
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.widget.IndicatorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 图片查看界面
 */
@ContentView(R.layout.activity_image)
public class ImageActivity extends BaseActivity {
    @ViewInject(R.id.image_indicatorview)
    private IndicatorView indicatorView;
    @ViewInject(R.id.image_viewpager)
    private ViewPager viewPager;
    /**
     * 图片数据
     */
    private JSONArray images;
    /**
     * 图片视图数组
     */
    private ImageView[] imageViews;

    /**
     * Holds the most recently created activity; it is null before any creation and after that
     * activity is destroyed.
     */
    private static ImageActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        this.getActionBar().setTitle("图片");
        try {
            this.images = new JSONArray(this.getIntent()
                    .getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or malformed data extra leaves an empty array, so the pager has no pages
            // and imageViews has length zero.
            this.images = new JSONArray();
        }
        // 生成图片控件数组
        this.imageViews = new ImageView[this.images.length()];
        this.viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return ImageActivity.this.images.length();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewPager viewPager = (ViewPager) container;
                // An entry without a name falls back to an empty string before binding.
                String name = "";
                try {
                    name = ImageActivity.this.images.getJSONObject(position)
                            .getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A view is added to the pager only when it is first created. Later calls return
                // the cached view, which is still attached because destroyItem does nothing.
                if (ImageActivity.this.imageViews[position] == null) {
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    x.image().bind(imageView, name);
                    ImageActivity.this.imageViews[position] = imageView;
                    viewPager.addView(imageView);
                    return imageView;
                } else {
                    return ImageActivity.this.imageViews[position];
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        this.indicatorView.setViewPager(this.viewPager);
        // Defaults to the first page when no index is given.
        int index = this.getIntent().getIntExtra("index", 0);
        this.viewPager.setCurrentItem(index);
    }

    public static ImageActivity getInstance(){
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only while it still points to this activity, so destroying
        // an older activity does not clear a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean haActionBar() {
        return true;
    }
}
