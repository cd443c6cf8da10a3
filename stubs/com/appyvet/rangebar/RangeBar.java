// Stands in for the range bar widget library (com.appyvet materialrangebar), which no registry
// here serves: only what this app calls.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex;
    private boolean draggingLeft;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * attrs goes only to View: this stub reads none of the bar's own XML attributes, whereas the
     * library's constructor reads tick and style settings from them, so here the ticks come only
     * from the setters.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        resetPins();
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private void resetPins() {
        leftIndex = 0;
        rightIndex = lastIndex();
        invalidate();
    }

    private float xOf(int index) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (lastIndex() == 0 ? 0 : width * index / lastIndex());
    }

    private int lastIndex() {
        return Math.max(0, (int) ((tickEnd - tickStart) / tickInterval));
    }

    private String valueOf(int index) {
        return Long.toString((long) (tickStart + index * tickInterval));
    }

    private String labelOf(int index) {
        return formatter == null ? valueOf(index) : formatter.format(valueOf(index));
    }

    /**
     * The stub draws only a track, two dots and the two formatted values as plain text, the left
     * one above the bar and the right one below; the library draws pins with the values shown in
     * them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float radius = getHeight() / 8f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 2);
        canvas.drawLine(xOf(0), y, xOf(lastIndex()), y, paint);
        paint.setColor(Color.rgb(0x00, 0x79, 0x6B));
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        canvas.drawCircle(xOf(leftIndex), y, radius, paint);
        canvas.drawCircle(xOf(rightIndex), y, radius, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(labelOf(leftIndex), xOf(leftIndex), y - 2 * radius, paint);
        canvas.drawText(labelOf(rightIndex), xOf(rightIndex), y + radius + paint.getTextSize(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggingLeft = x < (xOf(leftIndex) + xOf(rightIndex)) / 2;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        int index = Math.max(0, Math.min(lastIndex(), Math.round((x - getPaddingLeft()) * lastIndex() / width)));
        int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
        int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left;
            rightIndex = right;
            invalidate();
            if (listener != null) {
                listener.onRangeChangeListener(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
            }
        }
        return true;
    }
}
