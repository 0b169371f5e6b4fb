/*
 * Stand-in for the colour wheel view with a warm/cold white reading that the app's pickers call
 * under this name; no registry serves it in that form. Written from its callers: a ring of hues
 * where a touch picks the hue and the colour, and the colour's red against blue share gives the
 * warm white share.
 */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

    public interface OnColorSelectedListener {
        void onHueSelected(float hue);

        void onWhiteSelected(float warm, float cold);

        void onColorSelected(int color);
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.RED};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorSelectedListener selectedListener;
    private OnColorChangedListener changedListener;
    private int color = Color.RED;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.selectedListener = listener;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.changedListener = listener;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    /**
     * The warm share, 0..1: red against blue in the colour, a half when it has neither.
     */
    public float getWhiteValue() {
        int warm = Color.red(color);
        int cold = Color.blue(color);
        return warm + cold == 0 ? 0.5f : warm / (float) (warm + cold);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        ringPaint.setShader(new SweepGradient(width / 2f, height / 2f, HUES, null));
        ringPaint.setStrokeWidth(Math.min(width, height) / 6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - ringPaint.getStrokeWidth() / 2f, ringPaint);
        centerPaint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 3f, centerPaint);
    }

    /**
     * Every touch anywhere on the view is taken and returns true; only its angle from the centre
     * counts, and saturation and value are fixed at full. The library's picker reacts only to
     * touches on its ring, pointer or centre.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        float hue = (angle + 360f) % 360f;
        color = Color.HSVToColor(new float[]{hue, 1f, 1f});
        invalidate();
        if (changedListener != null) {
            changedListener.onColorChanged(color);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && selectedListener != null) {
            float warm = getWhiteValue();
            selectedListener.onHueSelected(hue);
            selectedListener.onWhiteSelected(warm, 1f - warm);
            selectedListener.onColorSelected(color);
        }
        return true;
    }
}
