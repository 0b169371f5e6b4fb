/*
 * Draws a ring of equal colored segments that the user turns by dragging, with a fixed bracket at
 * the top marking the chosen slot. Segments, separators and the drag all share one angle,
 * rotationOffset, in canvas degrees; segment i sits at the top when that offset is -i times
 * angleStep. Each touch move adds the change in the finger's angle around the center to the offset
 * and redraws. On release the offset is rounded to the nearest segment, optionally snapped
 * exactly, stored as the selection and reported to the listener. setColors runs in init before any
 * drawing or touch, because both rely on the angleStep and colorCount it sets.
 */
package com.solvarel.android.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solvarel.android.app.R;

public class ColorWheelPicker extends View {
    /**
     * Added to every segment angle in onDraw; positive turns the ring clockwise. After a snap it
     * equals -selectedPosition * angleStep, e.g. -65.45 for position 2 of eleven colors.
     */
    private float rotationOffset;
    private Paint outlinePaint;
    private int radius;
    /**
     * Size from the wheel_radius attribute or dimension; onMeasure asks for twice this, while
     * radius is overwritten with half the measured diameter.
     */
    private int defaultRadius;
    /**
     * Ring width in pixels: the segment stroke width and the distance between the outer and inner
     * outline circles.
     */
    private int thickness;
    /**
     * Gap in pixels between the view edge and the outer edge of the ring.
     */
    private int padding;
    private boolean showIndicator;
    private int[] colors;
    private int colorCount;
    private Paint[] segmentPaints;
    private Paint highlightPaint;
    /**
     * Degrees per segment, 360 / colorCount; about 32.73 for the eleven default colors.
     */
    private float angleStep;
    /**
     * Segment index last derived from a release or set by setSelectedPosition.
     */
    private int snapIndex;
    /**
     * Last non-zero size from onSizeChanged; angleAt takes the center from these.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * When true, a release turns the ring so the chosen segment is exactly centered under the
     * indicator.
     */
    private boolean snapToCenter;
    private int selectedPosition;
    private WheelChangeListener wheelChangeListener;
    private Context context;

    /**
     * All three constructors set the same defaults and then call init, which loads the sizes and
     * installs the default colors and the touch handler.
     */
    public ColorWheelPicker(Context context) {
        super(context);
        this.snapToCenter = true;
        this.showIndicator = true;
        this.padding = 5;
        this.rotationOffset = 0.0f;
        this.init(context, null, 0);
    }

    public ColorWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.snapToCenter = true;
        this.showIndicator = true;
        this.padding = 5;
        this.rotationOffset = 0.0f;
        this.init(context, attrs, 0);
    }

    public ColorWheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.snapToCenter = true;
        this.showIndicator = true;
        this.padding = 5;
        this.rotationOffset = 0.0f;
        this.init(context, attrs, defStyleAttr);
    }

    /**
     * Returns the point's angle around the view center in degrees, 0 to 360, counterclockwise from
     * the right. asin alone gives only -90 to 90, so the quadrant picks the fold: a point up and
     * left at (-1, 1) from the center has asin 45, and quadrant 2 turns it into 135. This angle
     * grows counterclockwise while canvas angles grow clockwise, which the move handler accounts
     * for.
     */
    private double angleAt(double x, double y) {
        double center_x = x - this.viewWidth / 2.0;
        // Equals viewHeight/2 - y, so points above the center are positive.
        double center_y = this.viewHeight - y - this.viewHeight / 2.0;
        double angle = 0.0;
        switch (this.quadrant(center_x, center_y)) {
            case 1:
                angle = Math.asin(center_y / Math.hypot(center_x, center_y)) * 180 / Math.PI;
                break;
            case 2:
                angle = 180.0 - Math.asin(center_y / Math.hypot(center_x, center_y)) * 180 / Math.PI;
                break;
            case 3:
                angle = Math.asin(center_y / Math.hypot(center_x, center_y)) * -1 * 180 / Math.PI + 180.0;
                break;
            case 4:
                angle = Math.asin(center_y / Math.hypot(center_x, center_y)) * 180 / Math.PI + 360.0;
                break;
        }
        return angle;
    }

    /**
     * Accumulates without wrapping; the release handler brings the offset back into 0 to 360.
     */
    private void rotateBy(float angle) {
        this.rotationOffset += angle;
        this.invalidate();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        this.selectedPosition = 0;

        // defStyle is passed as the default style attribute; the dimen resources serve when the
        // attributes are absent.
        final TypedArray a = this.getContext().obtainStyledAttributes(
                attrs, R.styleable.ColorWheelPicker, defStyle, 0);

        Resources res = this.getContext().getResources();
        this.radius = a.getDimensionPixelSize(
                R.styleable.ColorWheelPicker_wheel_radius,
                res.getDimensionPixelSize(R.dimen.wheel_radius));

        this.defaultRadius = this.radius;

        this.thickness = a.getDimensionPixelSize(
                R.styleable.ColorWheelPicker_wheel_thickness,
                res.getDimensionPixelSize(R.dimen.wheel_thickness));
        // The TypedArray is recycled only after both dimensions have been copied into fields.
        a.recycle();

        // Thin translucent black stroke for the outline circles and the separators.
        this.outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.outlinePaint.setStrokeWidth(2.0f);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setAlpha(180);

        this.highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.highlightPaint.setStrokeWidth(10.0f);
        this.highlightPaint.setStyle(Paint.Style.STROKE);
        this.highlightPaint.setColor(Color.BLUE);

        // Sets colorCount and angleStep; selectedPosition is still 0 here, so the selection starts
        // on the first color.
        this.setColors(new int[]{
                Color.rgb(140, 255, 0),
                Color.rgb(0, 255, 0),
                Color.rgb(0, 255, 100),
                Color.rgb(0, 200, 255),
                Color.rgb(0, 0, 255),
                Color.rgb(120, 0, 255),
                Color.rgb(255, 0, 255),
                Color.rgb(255, 0, 0),
                Color.rgb(255, 138, 19),
                Color.rgb(255, 200, 25),
                Color.rgb(255, 255, 0)
        });
        // The view is its own touch target; TouchHandler reads and writes this view's fields
        // directly.
        this.setOnTouchListener(new TouchHandler());
    }

    /**
     * Points on an axis count toward the non-negative side: straight up, (0, 5), is quadrant 1,
     * where asin(1) gives 90 degrees.
     */
    private static int quadrant(double x, double y) {
        return x >= 0 ? (y >= 0 ? 1 : 4) : (y >= 0 ? 2 : 3);
    }

    /**
     * Reads colors[selectedPosition]; the array must be non-empty, as selectedPosition stays 0
     * when it is empty.
     */
    public int getSelectedColor() {
        return this.colors[this.selectedPosition];
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onMeasure reports a square, so size/2 serves as the center on both axes and size as the
        // outer diameter.
        float size = Math.min(this.getWidth(), this.getHeight());

        RectF canvasRect = new RectF(this.padding, this.padding, this.getWidth() - this.padding, this.getHeight() - this.padding);
        // A stroke is centered on its path, so pulling the oval in by half the thickness puts the
        // ring exactly between padding and padding + thickness.
        canvasRect.inset(this.thickness / 2, this.thickness / 2);

        /* draw hues */
        for (int i = 0; i < this.colors.length; i++) {
            Paint p = this.segmentPaints[i];
            p.setStrokeWidth(this.thickness);
            // Each channel is scaled to 80 percent; the radial gradient runs from this shade at
            // the center to the full color at radius size/2, so the ring looks darker toward its
            // inner edge.
            int shadeColor = Color.rgb((int) (Color.red(this.colors[i]) * .8), (int) (Color.green(this.colors[i]) * .8), (int) (Color.blue(this.colors[i]) * .8));
            Shader sweep = new RadialGradient(size / 2.0f, size / 2.0f, size / 2.0f, shadeColor, this.colors[i],
                    Shader.TileMode.MIRROR);
            p.setShader(sweep);

            Path path = new Path();
            // Segment i spans half a step either side of -90 + i*angleStep + rotationOffset; -90
            // is the top, so with offset 0 and eleven colors segment 0 covers -106.36 to -73.64.
            // forceMoveTo true starts each arc as its own contour.
            path.arcTo(canvasRect, -90 + (i - 0.5f) * this.angleStep + this.rotationOffset, this.angleStep, true);
            canvas.drawPath(path, p);
        }
        /* draw hues (ends) end */

        /* move to 0 angle */
        canvas.save();
        // Starts half a step before segment 0's center; the first turn in the loop lands on the
        // boundary between segments 0 and 1, and each further turn on the next boundary, giving
        // one separator per color.
        canvas.rotate(-90 - this.angleStep / 2.0f + this.rotationOffset, size / 2.0f, size / 2.0f);

        /* draw separators */
        for (int i = 0; i < this.colors.length; i++) {
            canvas.rotate(this.angleStep, size / 2.0f, size / 2.0f);
            // Drawn along the positive x axis from the ring's inner to its outer edge, then
            // carried to the boundary by the canvas rotation.
            canvas.drawLine(size - this.thickness - this.padding, size / 2.0f, size - this.padding, size / 2.0f, this.outlinePaint);
        }
        /* draw separators end */

        /* back to canvas angle */
        canvas.restore();

        RectF canvasOutlineRect = new RectF(this.padding, this.padding, this.getWidth() - this.padding, this.getHeight() - this.padding);
        // Inset by half of the 2-pixel outline stroke so the circle lies just inside the ring's
        // outer edge.
        canvasOutlineRect.inset(1.0f, 1.0f);
        /* outer circle */
        canvas.drawOval(canvasOutlineRect, this.outlinePaint);

        // Built from size rather than getWidth and getHeight, which matches because the view is
        // square; it traces the ring's inner edge.
        RectF canvasOutlineRectInner = new RectF(this.thickness + this.padding, this.thickness + this.padding, size - this.thickness - this.padding, size - this.thickness - this.padding);
        /* inner circle */
        canvas.drawOval(canvasOutlineRectInner, this.outlinePaint);

        // The indicator is drawn twice: every part first in the 12-pixel gray paint, then every
        // part again in the 6-pixel white paint on top, so the white bracket keeps a gray border.
        // Interleaving the two passes would cover white with gray.
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6);
        linePaint.setColor(Color.WHITE);

        Paint lineOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineOutlinePaint.setStyle(Paint.Style.STROKE);
        lineOutlinePaint.setStrokeWidth(12);
        lineOutlinePaint.setColor(Color.rgb(100, 100, 100));

        Path circle1 = new Path();
        if (this.showIndicator) {
            // The indicator ignores rotationOffset; it marks the slot centered at -90 degrees, the
            // top, which is where a snapped segment lands.
            circle1.arcTo(canvasOutlineRect, -90 - this.angleStep / 2.0f, this.angleStep, true);
            canvas.drawPath(circle1, lineOutlinePaint);

            Path circle2 = new Path();
            circle2.arcTo(canvasOutlineRectInner, -90 - this.angleStep / 2.0f, this.angleStep, true);
            canvas.drawPath(circle2, lineOutlinePaint);


             /* move to 0 angle */
            canvas.save();
            // Rotating from the top by half a step reaches the slot's right edge, where the
            // vertical line below becomes a radial one.
            canvas.rotate(this.angleStep / 2.0f, size / 2.0f, size / 2.0f);

            // Gray edge lines reach 5 pixels past the outer edge and 7 past the inner one, beyond
            // the white lines' 2 and 3, leaving gray ends.
            canvas.drawLine(size / 2.0f, this.padding - 5, size / 2.0f, this.padding + this.thickness + 5 + 2, lineOutlinePaint);

            // Turning back a full step moves from the right edge to the left edge of the slot.
            canvas.rotate(-this.angleStep, size / 2.0f, size / 2.0f);
            canvas.drawLine(size / 2.0f, this.padding - 5, size / 2.0f, this.padding + this.thickness + 5 + 2, lineOutlinePaint);

            canvas.rotate(this.angleStep, size / 2.0f, size / 2.0f);
            canvas.drawLine(size / 2.0f, this.padding - 2, size / 2.0f, this.padding + this.thickness + 2 + 1, linePaint);

            canvas.rotate(-this.angleStep, size / 2.0f, size / 2.0f);
            canvas.drawLine(size / 2.0f, this.padding - 2, size / 2.0f, this.padding + this.thickness + 2 + 1, linePaint);

            // Returns to the saved angle, though restore would undo the rotation anyway.
            canvas.rotate(this.angleStep / 2.0f, size / 2.0f, size / 2.0f);
            canvas.restore();

            Path circle3 = new Path();
            circle3.arcTo(canvasOutlineRect, -90 - this.angleStep / 2.0f, this.angleStep, true);
            canvas.drawPath(circle3, linePaint);

            Path circle4 = new Path();
            circle4.arcTo(canvasOutlineRectInner, -90 - this.angleStep / 2.0f, this.angleStep, true);
            canvas.drawPath(circle4, linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a circle of the configured radius; a parent's EXACTLY size wins, and an AT_MOST
        // limit caps it.
        int desiredDimension = this.defaultRadius * 2;

        // Measure Width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredDimension, widthSize);
        } else {
            width = desiredDimension;  //UNSPECIFIED
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredDimension, heightSize);
        } else {
            height = desiredDimension;  //UNSPECIFIED
        }

        // The smaller side is used for both, so the view is measured square, which onDraw depends
        // on.
        int diameter = Math.min(width, height);
        //Must call this
        this.setMeasuredDimension(diameter, diameter);

        // Follows the measured size; defaultRadius keeps the configured value so later measure
        // passes ask for the same size.
        this.radius = diameter / 2;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Every non-zero size is kept, so the center angleAt uses follows the view.
        if (height != 0 && width != 0) {
            this.viewHeight = height;
            this.viewWidth = width;
        }
    }

    /**
     * Out-of-range indices, and any index while there are no colors, leave the selection
     * unchanged. The listener is not called from here; it only hears about releases.
     */
    public void setSelectedPosition(int index) {
        if (index >= 0 && index < this.colorCount) {
            this.snapIndex = index;
            this.selectedPosition = this.snapIndex;
            // Puts that segment at the top: index 2 of eleven colors gives -65.45 degrees.
            this.rotationOffset = -selectedPosition * this.angleStep;
        }
    }

    /**
     * Rebuilds one paint per color. An empty array makes colorCount 0 and angleStep infinite. A
     * selection past the new end goes back to the first segment.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        // The paints get only color and style here; onDraw sets their stroke width and shader on
        // every frame.
        this.segmentPaints = new Paint[this.colors.length];
        for (int i = 0; i < this.colors.length; i++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(this.colors[i]);
            paint.setStyle(Paint.Style.STROKE);
            this.segmentPaints[i] = paint;
        }

        this.colorCount = this.colors.length;
        this.angleStep = 360.0f / this.colorCount;
        // Only a shrinking array can trigger this; an array that still holds the index keeps the
        // selection.
        if (this.selectedPosition >= this.colorCount) {
            this.setSelectedPosition(0);
        }

        this.invalidate();
    }

    public void setSnapToCenterFlag(boolean flag) {
        this.snapToCenter = flag;
    }

    public void setWheelChangeListener(WheelChangeListener wheelChangeListener) {
        this.wheelChangeListener = wheelChangeListener;
    }

    /**
     * Turns the ring with the finger's angular movement and picks a segment when the gesture ends.
     * lastAngle holds the finger's previous angle so each move applies only the change since the
     * last event.
     */
    private class TouchHandler implements View.OnTouchListener {
        private double lastAngle;
        private double startRotation;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {


            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    this.lastAngle = angleAt(motionEvent.getX(), motionEvent.getY());
                    this.startRotation = rotationOffset;
                    break;

                // A gesture that a parent takes over ends as a release would, snapped.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:


                    // Java's % keeps the dividend's sign, so -65.45 stays -65.45 and is lifted to
                    // 294.55 below.
                    rotationOffset %= 360;
                    if (rotationOffset < 0)
                        rotationOffset += 360;
                    // Adding half a step before truncating rounds to the nearest segment, and the
                    // count is reversed because a clockwise turn brings higher indices to the top.
                    // With eleven colors, 294.55 gives (294.55 + 16.36) / 32.73 = 9.5, truncated
                    // to 9, so 11 - 9 = 2; an offset of 20 gives 1 and index 10.
                    snapIndex = colorCount - (int) ((rotationOffset + 0.5 * angleStep) / angleStep);
                    // An offset under half a step gives 11 - 0 = 11, which this wraps to 0.
                    snapIndex = snapIndex % colorCount;
                    // Without the snap the ring stays where it was released, yet the selection
                    // below is still the nearest segment.
                    if (snapToCenter) {
                        // Same form setSelectedPosition uses; rotateBy(0) only triggers the redraw.
                        rotationOffset = -snapIndex * angleStep;
                        rotateBy(0.0f);
                    }

                    selectedPosition = snapIndex;
                    // Reported on every release, also when the index did not change.
                    if (wheelChangeListener != null)
                        wheelChangeListener.onPositionSelected(selectedPosition);
                    Log.d("ColorWheelPicker", "selected item: " + selectedPosition);
                    break;

                case MotionEvent.ACTION_MOVE:

                    double current = angleAt(motionEvent.getX(), motionEvent.getY());
                    // A counterclockwise finger move raises the angle, so this difference is
                    // negative and turns the ring counterclockwise too, since positive canvas
                    // rotation is clockwise.
                    rotateBy((float) (this.lastAngle - current));
                    this.lastAngle = current;
                    break;

                default:
                    break;
            }
            // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
            // coming to this listener.
            return true;
        }
    }

    /**
     * Receives the segment index after each completed drag.
     */
    public interface WheelChangeListener {
        void onPositionSelected(int selectedIndex);
    }
}
