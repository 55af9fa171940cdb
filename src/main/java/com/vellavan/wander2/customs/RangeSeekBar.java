/*
 * Draws a two-thumb range picker and turns touches into whole values. On ACTION_DOWN the touch
 * handler picks a thumb and records it in pressed, which is the only state carried between touch
 * events; it is cleared on up or cancel. Each touch x is converted with xToValue and passed
 * through the clamping setters, which keep selectedMin no greater than selectedMax and ask for a
 * redraw. onDraw maps both values back to x with valueToX.
 */
package com.vellavan.wander2.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.vellavan.wander2.R;

/**
 * A bar with two thumbs that picks a whole-number range between ABSOLUTE_MIN and ABSOLUTE_MAX
 * (the people-search ages). Dragging a thumb moves the nearer end; the ends never cross.
 */
public class RangeSeekBar extends View {
    /**
     * The bar spans 99 - 18 = 81 steps; valueToX and xToValue divide by this difference, so the
     * two bounds must differ.
     */
    public static final int ABSOLUTE_MIN = 18;
    public static final int ABSOLUTE_MAX = 99;

    int selectedMin = ABSOLUTE_MIN;
    int selectedMax = ABSOLUTE_MAX;
    /** The thumb being dragged: 0 none, 1 min, 2 max. */
    int pressed;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float thumbRadius;
    float lineHeight;
    float textSize;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = dp(10);
        lineHeight = dp(3);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());
        setFocusable(true);
    }

    float dp(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    /** Clamped to the bar and to the current maximum. */
    public void setSelectedMinValue(int value) {
        // Clamps into ABSOLUTE_MIN..selectedMax: with selectedMax 40, setting 50 gives 40 and
        // setting 10 gives 18.
        selectedMin = Math.max(ABSOLUTE_MIN, Math.min(value, selectedMax));
        invalidate();
    }

    /** Clamped to the bar and to the current minimum. */
    public void setSelectedMaxValue(int value) {
        // Clamps into selectedMin..ABSOLUTE_MAX: with selectedMin 30, setting 20 gives 30 and
        // setting 120 gives 99.
        selectedMax = Math.min(ABSOLUTE_MAX, Math.max(value, selectedMin));
        invalidate();
    }

    float valueToX(int value) {
        // The track is inset by thumbRadius on each side so a thumb at either end stays inside the
        // view. Example: with left 10 and width 810, value 18 maps to 10, 99 maps to 820, and 58
        // maps to 10 + 810 * 40 / 81 = 410.
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        return left + width * (value - ABSOLUTE_MIN) / (ABSOLUTE_MAX - ABSOLUTE_MIN);
    }

    int xToValue(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // Before layout the width is zero or negative, so the minimum is returned instead of
        // dividing by it.
        if (width <= 0) return ABSOLUTE_MIN;
        // The fraction is clamped to 0..1, so dragging past either end gives that end's value;
        // Math.round then takes the nearest whole value, e.g. f = 0.5 gives round(58.5) = 59.
        float f = Math.max(0f, Math.min(1f, (x - left) / width));
        return Math.round(ABSOLUTE_MIN + f * (ABSOLUTE_MAX - ABSOLUTE_MIN));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height fits the label band, the thumb diameter and 8dp of room, plus vertical
        // padding; the width is whatever size the parent's spec carries.
        int height = (int) (textSize + thumbRadius * 2 + dp(8)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thumb centre sits below the labels: top padding, then the text height, a 4dp gap and
        // the radius.
        float cy = getPaddingTop() + textSize + dp(4) + thumbRadius;
        int normal = getResources().getColor(R.color.placeholder);
        int selected = getResources().getColor(R.color.single_action);

        // The full track is drawn first in the normal color and the span between the thumbs over
        // it in the selected color, so only that span shows as selected.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(normal);
        canvas.drawRect(valueToX(ABSOLUTE_MIN), cy - lineHeight / 2, valueToX(ABSOLUTE_MAX), cy + lineHeight / 2, paint);
        paint.setColor(selected);
        canvas.drawRect(valueToX(selectedMin), cy - lineHeight / 2, valueToX(selectedMax), cy + lineHeight / 2, paint);
        canvas.drawCircle(valueToX(selectedMin), cy, thumbRadius, paint);
        canvas.drawCircle(valueToX(selectedMax), cy, thumbRadius, paint);

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Each label is centred over its thumb, with its baseline at the bottom of the text band.
        canvas.drawText(String.valueOf(selectedMin), valueToX(selectedMin), getPaddingTop() + textSize, paint);
        canvas.drawText(String.valueOf(selectedMax), valueToX(selectedMax), getPaddingTop() + textSize, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches, so they go on to other views.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie, the one the finger is past.
                float dMin = Math.abs(event.getX() - valueToX(selectedMin));
                float dMax = Math.abs(event.getX() - valueToX(selectedMax));
                // When both thumbs sit on the same value, the finger's side decides: left of them
                // takes the min thumb, and anything else takes the max thumb, so the range can
                // still be widened either way.
                pressed = dMin < dMax || (dMin == dMax && event.getX() < valueToX(selectedMin)) ? 1 : 2;
                // Keeps scrolling parents from taking over the drag once a thumb is held.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                // Because ACTION_DOWN falls into this case, a tap moves the chosen thumb straight
                // to the finger; while pressed is 0, moves change nothing.
                if (pressed == 1) setSelectedMinValue(xToValue(event.getX()));
                else if (pressed == 2) setSelectedMaxValue(xToValue(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing pressed ends the drag, so later moves are ignored until the next down.
                pressed = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
