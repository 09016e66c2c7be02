/*
 * Shows picture paths in a three-column RecyclerView whose adapter reads the shared data list and
 * the mode flags directly, so each setter that changes what cells show calls notifyDataSetChanged.
 * Photo cells and the optional "+" cell are separate view types, and the "+" cell is always last,
 * at position data.size(). Clicks become Delegate calls carrying the positions the adapter has at
 * click time, and the same data list is handed to the delegate and reordered in place by the drag
 * callback. Pictures load only once init(Activity) has supplied a live activity.
 */
package com.talvidor.crmv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talvidor.crmv.Global;

import java.util.ArrayList;

/**
 * 表单里的图片九宫格：每格一张图片（本地路径或网址），非只读时每张右上角有删除角标，
 * 打开“+”号时末尾多一个添加格（最多 getMaxItemCount() 张，满了不再显示）。
 * Taps go to the Delegate: the "+" cell to onClickAddNinePhotoItem, a picture to
 * onClickNinePhotoItem, a delete mark to onClickDeleteNinePhotoItem; the delegate decides what
 * happens, e.g. calls removeItem. With sorting on (and not read-only) a long press drags a picture
 * to a new place.
 */
public class MySortableNinePhotoLayout extends RecyclerView {
    private static final int SPAN_COUNT = 3;
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_PLUS = 1;

    /**
     * The pictures shown, in grid order; drags reorder this list in place, and getData returns it
     * rather than a copy.
     */
    private ArrayList<String> data = new ArrayList<>();
    private boolean isPlusSwitchOpened = true;
    private boolean isReadOnly = false;
    private boolean isSortable = false;
    private int plusDrawableResId = 0;
    private int maxItemCount = 9;
    private Delegate delegate;
    private Activity activity;
    private PhotoAdapter adapter = new PhotoAdapter();
    /**
     * Created on the first setIsSortable(true) and kept afterwards; if sorting is turned off later
     * it stays attached, and isLongPressDragEnabled then refuses drags.
     */
    private ItemTouchHelper touchHelper;

    public MySortableNinePhotoLayout(Context context) {
        super(context);
        initView();
    }

    public MySortableNinePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setLayoutManager(new GridLayoutManager(getContext(), SPAN_COUNT));
        setNestedScrollingEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setAdapter(adapter);
    }

    /**
     * The activity whose lifecycle the picture loading follows.
     */
    public void init(Activity activity) {
        // Rebinding lets cells that were bound before an activity was known load their pictures
        // now.
        this.activity = activity;
        adapter.notifyDataSetChanged();
    }

    public void setIsPlusSwitchOpened(boolean isPlusSwitchOpened) {
        this.isPlusSwitchOpened = isPlusSwitchOpened;
        adapter.notifyDataSetChanged();
    }

    public void setIsReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
        adapter.notifyDataSetChanged();
    }

    public void setIsSortable(boolean isSortable) {
        this.isSortable = isSortable;
        if (isSortable && touchHelper == null) {
            touchHelper = new ItemTouchHelper(new SortCallback());
            touchHelper.attachToRecyclerView(this);
        }
    }

    public void setPlusDrawableResId(int plusDrawableResId) {
        this.plusDrawableResId = plusDrawableResId;
        adapter.notifyDataSetChanged();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public int getMaxItemCount() {
        return maxItemCount;
    }

    /** Replaces the pictures; null empties the grid. */
    public void setData(ArrayList<String> photos) {
        // Copies the list, so later changes to the caller's list do not reach the grid.
        data = photos == null ? new ArrayList<String>() : new ArrayList<>(photos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends pictures that are not in the grid yet, so handing back a list that repeats the
     * current pictures (as the preview screen does) adds only the new ones.
     */
    public void addMoreData(ArrayList<String> photos) {
        // Skips nulls and paths already present: with [a, b] shown, handing back [a, b, c] leaves
        // [a, b, c]. A null list changes nothing and triggers no refresh.
        if (photos != null) {
            for (String photo : photos) {
                if (photo != null && !data.contains(photo)) {
                    data.add(photo);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public ArrayList<String> getData() {
        return data;
    }

    public void removeItem(int position) {
        // Out-of-range positions, including the -1 a stale holder can report, are ignored.
        if (position >= 0 && position < data.size()) {
            data.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isPlusShown() {
        // The "+" cell appears only when switched on, not read-only and below the limit: with the
        // limit of 9, 8 pictures give 9 cells (8 plus "+"), while 9 pictures give 9 cells and no
        // "+".
        return isPlusSwitchOpened && !isReadOnly && data.size() < maxItemCount;
    }

    private class PhotoAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return data.size() + (isPlusShown() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the pictures is the "+" cell; getItemCount allows at most one such
            // position.
            return position < data.size() ? TYPE_PHOTO : TYPE_PLUS;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            int margin = Global.dip2px(context, 4);
            FrameLayout cell = new FrameLayout(context) {
                // Passing the width spec as the height spec makes each cell as tall as its column
                // is wide.
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // 正方形格子
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            RecyclerView.LayoutParams cellParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The same margin on every side, so neighbouring cells sit twice that apart.
            cellParams.setMargins(margin, margin, margin, margin);
            cell.setLayoutParams(cellParams);

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.rgb(238, 238, 238));
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Only photo cells get the delete mark as child 1; onBindViewHolder reads child 1 only
            // for photo positions, and RecyclerView binds a holder only to positions of its own
            // view type, so a "+" cell is never asked for it.
            if (viewType == TYPE_PHOTO) {
                TextView delete = new TextView(context);
                delete.setText("\u00D7");
                delete.setTextColor(Color.WHITE);
                delete.setTextSize(14);
                delete.setGravity(Gravity.CENTER);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(Color.argb(200, 255, 59, 48));
                delete.setBackground(circle);
                int size = Global.dip2px(context, 20);
                cell.addView(delete, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
            }
            return new PhotoHolder(cell);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final FrameLayout cell = (FrameLayout) holder.itemView;
            final PhotoHolder photoHolder = (PhotoHolder) holder;
            ImageView image = (ImageView) cell.getChildAt(0);
            if (getItemViewType(position) == TYPE_PLUS) {
                // The "+" icon is fitted whole rather than cropped like the photos; with no icon
                // set the cell shows only its grey background.
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (plusDrawableResId != 0) {
                    image.setImageResource(plusDrawableResId);
                } else {
                    image.setImageDrawable(null);
                }
                // The add callback gets the click-time position, which for this cell is
                // data.size(), along with the live list.
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null) {
                            delegate.onClickAddNinePhotoItem(MySortableNinePhotoLayout.this, v,
                                    photoHolder.getAdapterPosition(), data);
                        }
                    }
                });
                return;
            }
            String path = data.get(position);
            // Glide is asked to load only for an activity that is neither finishing nor destroyed;
            // otherwise the image is cleared so a recycled cell does not keep another picture.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                Glide.with(activity).load(path).centerCrop().into(image);
            } else {
                image.setImageDrawable(null);
            }
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time instead of the bound position because a drag moves cells
                    // with notifyItemMoved without rebinding them; getAdapterPosition gives -1
                    // while updates are pending, which the range check drops.
                    int index = photoHolder.getAdapterPosition();
                    if (delegate != null && index >= 0 && index < data.size()) {
                        delegate.onClickNinePhotoItem(MySortableNinePhotoLayout.this, v, index, data.get(index), data);
                    }
                }
            });
            View delete = cell.getChildAt(1);
            // Read-only hides the delete mark; its click listener is set either way.
            delete.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = photoHolder.getAdapterPosition();
                    if (delegate != null && index >= 0 && index < data.size()) {
                        delegate.onClickDeleteNinePhotoItem(MySortableNinePhotoLayout.this, v, index, data.get(index), data);
                    }
                }
            });
        }
    }

    private static class PhotoHolder extends ViewHolder {
        PhotoHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Long-press dragging among the pictures; the "+" cell never moves and nothing moves past it.
     */
    private class SortCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            // Read on every long press, so changing either flag takes effect without replacing the
            // helper.
            return isSortable && !isReadOnly;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            // The "+" cell gets no drag or swipe directions, so it can't be picked up.
            if (viewHolder.getItemViewType() == TYPE_PLUS) {
                return makeMovementFlags(0, 0);
            }
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
            // Refusing the "+" cell as a target keeps pictures from landing after it, so it stays
            // last.
            if (target.getItemViewType() == TYPE_PLUS) {
                return false;
            }
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            // A holder with no adapter position (-1), as happens while an update is pending, can't
            // be moved.
            if (from < 0 || to < 0) {
                return false;
            }
            // Remove-then-insert moves one picture and shifts the ones between: [a, b, c] moved
            // from 0 to 2 gives [b, c, a]. notifyItemMoved lets the grid animate the move without
            // rebinding.
            data.add(to, data.remove(from));
            adapter.notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
        }
    }

    /**
     * The models argument in each callback is the grid's own list, so changes a delegate makes to
     * it show only after a call that notifies the adapter, such as removeItem.
     */
    public interface Delegate {
        void onClickAddNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int position,
                                     ArrayList<String> models);

        void onClickDeleteNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int position,
                                        String model, ArrayList<String> models);

        void onClickNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int position,
                                  String model, ArrayList<String> models);
    }
}
