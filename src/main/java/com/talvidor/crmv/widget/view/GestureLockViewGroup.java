/*
 * Measures itself as a square, splits it into a 3x3 grid and derives each cell's centre and hit
 * circle from the current size rather than from child views. onTouchEvent feeds finger positions
 * to select, which appends hit cells to choosed. On lift, finishGesture compares choosed with
 * answer, sets result and updates the try counter. onDraw repaints from choosed, result, touching
 * and the last finger position, so every state change ends in invalidate().
 */
package com.talvidor.crmv.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.talvidor.crmv.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码盘。格子按行编号 1-9（第一行 1、2、3）。
 * A gesture starts when the finger goes down (the previous one is cleared), each cell the finger
 * passes over is added once and reported through onBlockSelected(id), and lifting the finger
 * reports onGestureEvent(matched): whether the cells, in order, equal the answer given by
 * setAnswer (false while there is none). After a wrong gesture the try counter drops; when it is
 * used up onUnmatchedExceedBoundary() follows. setTryTimes() refills the counter. The drawn path
 * stays on the pad, blue when it matched and red when not, until reset() or the next touch.
 */
public class GestureLockViewGroup extends RelativeLayout {
    private static final int COUNT = 3;
    private static final int MAX_TRY_TIMES = 5;
    private static final int COLOR_NORMAL = Color.rgb(204, 204, 204);
    private static final int COLOR_FINGER = Color.rgb(72, 177, 249);
    private static final int COLOR_WRONG = Color.rgb(255, 59, 48);

    private int[] answer;
    private List<Integer> choosed = new ArrayList<Integer>();
    private int tryTimes = MAX_TRY_TIMES;
    private OnGestureLockViewListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fingerX, fingerY;
    private boolean touching = false;
    /** 0 while drawing or idle, 1 after a match, -1 after a mismatch. */
    private int result = 0;

    public GestureLockViewGroup(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setAnswer(int[] answer) {
        this.answer = answer;
    }

    public int[] getAnswer() {
        return answer;
    }

    /** The cell ids of the last gesture, in the order they were drawn. */
    public List<Integer> getChoosed() {
        // Returns the live list; reset() replaces it with a new list, so a list taken earlier
        // keeps the old gesture.
        return choosed;
    }

    public void setTryTimes() {
        tryTimes = MAX_TRY_TIMES;
    }

    public void reset() {
        choosed = new ArrayList<Integer>();
        result = 0;
        touching = false;
        invalidate();
    }

    public void setOnGestureLockViewListener(OnGestureLockViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 盘面为正方形，边长取可用宽高中较小者
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED side counts as unlimited, so the other side decides; with a width of
        // exactly 1080 and a height of at most 1500, the pad is 1080 square.
        int size = Math.min(width, height);
        if (size == Integer.MAX_VALUE) {
            size = Global.dip2px(getContext(), 300);
        }
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        // One cell is a third of the shorter side: a 900-px pad gives 300-px cells.
        return Math.min(getWidth(), getHeight()) / (float) COUNT;
    }

    private float centerX(int id) {
        // Ids run row by row: id 6 gives column (5 % 3) = 2, a centre x of 2.5 cells, so 750 px in
        // a 900-px pad.
        return ((id - 1) % COUNT + 0.5f) * cellSize();
    }

    private float centerY(int id) {
        // The row is (id - 1) / 3: id 6 is in row 1, with a centre y of 1.5 cells, so 450 px in a
        // 900-px pad.
        return ((id - 1) / COUNT + 0.5f) * cellSize();
    }

    private float radius() {
        // The hit circle is 30% of a cell, 90 px for 300-px cells, so the gaps between circles
        // select nothing.
        return cellSize() * 0.3f;
    }

    /** The id of the cell whose circle contains the point, or 0. */
    private int cellAt(float x, float y) {
        for (int id = 1; id <= COUNT * COUNT; id++) {
            float dx = x - centerX(id);
            float dy = y - centerY(id);
            if (dx * dx + dy * dy <= radius() * radius()) {
                return id;
            }
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch wipes the previous gesture and its colour before the first cell is
                // tested.
                reset();
                touching = true;
                select(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                select(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                // A lift that touched no cell is ignored: no result, no listener call and no try
                // used.
                if (!choosed.isEmpty()) {
                    finishGesture();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
            default:
                break;
        }
        fingerX = x;
        fingerY = y;
        invalidate();
        // Returning true claims the touch, so MOVE and UP after DOWN keep arriving here.
        return true;
    }

    private void select(float x, float y) {
        int id = cellAt(x, y);
        // Each cell counts once; crossing an already chosen cell again adds nothing. Cells the
        // finger skips over between two samples are not added.
        if (id != 0 && !choosed.contains(id)) {
            choosed.add(id);
            if (listener != null) {
                listener.onBlockSelected(id);
            }
        }
    }

    private void finishGesture() {
        boolean matched = isMatched();
        result = matched ? 1 : -1;
        if (!matched) {
            tryTimes--;
        }
        if (listener != null) {
            listener.onGestureEvent(matched);
            // With five tries, the fifth wrong gesture brings the counter to 0 and fires this;
            // later wrong gestures keep firing it until setTryTimes() refills the counter.
            if (!matched && tryTimes <= 0) {
                listener.onUnmatchedExceedBoundary();
            }
        }
    }

    private boolean isMatched() {
        if (answer == null || answer.length != choosed.size()) {
            return false;
        }
        for (int i = 0; i < answer.length; i++) {
            // Unboxes each chosen Integer for an order-sensitive compare: 1-2-3 does not match
            // 3-2-1.
            if (answer[i] != choosed.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Selected cells and lines are red only after a mismatch; while drawing and after a match
        // they use the finger colour.
        int active = result < 0 ? COLOR_WRONG : COLOR_FINGER;
        float r = radius();
        paint.setStrokeWidth(Global.dip2px(getContext(), 2));
        for (int id = 1; id <= COUNT * COUNT; id++) {
            boolean selected = choosed.contains(id);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(selected ? active : COLOR_NORMAL);
            canvas.drawCircle(centerX(id), centerY(id), r, paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(id), centerY(id), r / 3f, paint);
            }
        }
        paint.setColor(active);
        for (int i = 1; i < choosed.size(); i++) {
            canvas.drawLine(centerX(choosed.get(i - 1)), centerY(choosed.get(i - 1)),
                    centerX(choosed.get(i)), centerY(choosed.get(i)), paint);
        }
        // While the finger is down, a trailing line runs from the last chosen cell to the finger.
        if (touching && !choosed.isEmpty()) {
            int last = choosed.get(choosed.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
        }
    }

    public interface OnGestureLockViewListener {
        void onBlockSelected(int cId);

        void onGestureEvent(boolean matched);

        void onUnmatchedExceedBoundary();
    }
}
