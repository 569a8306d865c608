/*
 * Lets the user draw a pattern over a 3x3 grid and reports it when the finger lifts. Touch events
 * feed addCellAt, which maps a point to a cell and appends that cell's digit to the shared pattern
 * builder. onDraw reads the same builder to join consecutive cells with lines and colour the
 * chosen circles. Each new stroke starts with clearPattern, which also drops the red state set by
 * setError. The view measures itself square.
 */
package com.dalviza.smartcloudlock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3x3 grid for drawing an unlock pattern. Cells are numbered 0-8 row by row; the cells touched
 * in one stroke, each once, make the pattern, handed on as a string of their numbers ("0125").
 */
public class PatternLockView extends View {

    /**
     * The pattern passed in always holds at least one cell.
     */
    public interface OnPatternListener {
        void onPatternDetected(String pattern);
    }

    /**
     * Holds at most nine distinct digits, from '0' to '8', in the order they were touched.
     */
    private final StringBuilder pattern = new StringBuilder();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When set, onDraw paints the chosen cells and lines red instead of blue.
     */
    private boolean error;
    private OnPatternListener onPatternListener;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The line width is in pixels.
        linePaint.setStrokeWidth(8);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /** Shows the drawn cells in red until the next stroke starts. */
    public void setError() {
        error = true;
        invalidate();
    }

    public void clearPattern() {
        pattern.setLength(0);
        error = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With an unspecified height, such as inside a scroll view, the width alone sets the size;
        // otherwise the smaller side is used, keeping the grid square.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing on touch-down also removes the red state from the previous attempt.
                clearPattern();
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                // The lift point is added before the report, so a cell reached on the last event
                // still counts.
                addCellAt(event.getX(), event.getY());
                if (pattern.length() > 0 && onPatternListener != null) {
                    onPatternListener.onPatternDetected(pattern.toString());
                }
                return true;
            default:
                // Other actions, such as cancel, go to the superclass; the pattern stays but is
                // not reported.
                return super.onTouchEvent(event);
        }
    }

    /** A cell counts only when the finger is near its centre, so a diagonal stroke skips its neighbours. */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // Before layout the size is 0, so touches cannot be mapped yet.
        if (cellWidth <= 0 || cellHeight <= 0) {
            return;
        }
        // The cast truncates toward zero, so x = -0.5 still gives column 0, and x equal to the
        // width gives column 3, which is rejected below.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        // A hit needs the finger within 35% of the smaller cell side. In a 300 px view, cells are
        // 100 px and the radius is 35 px, so a point 40 px from the centre is skipped.
        float radius = Math.min(cellWidth, cellHeight) * 0.35f;
        // Numbered row by row: row 1, column 2 gives '5'.
        char cell = (char) ('0' + row * 3 + column);
        // indexOf stops a cell from being added twice when the stroke passes over it again.
        if (dx * dx + dy * dy <= radius * radius && pattern.indexOf(String.valueOf(cell)) < 0) {
            pattern.append(cell);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // Circles are drawn at 20% of the cell side, smaller than the 35% hit radius.
        float radius = Math.min(cellWidth, cellHeight) * 0.2f;
        int selectedColor = error ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x1E, 0x88, 0xE5);

        linePaint.setColor(selectedColor);
        // Starting at 1 draws one segment per consecutive pair, so a single cell draws no line.
        for (int i = 1; i < pattern.length(); i++) {
            int from = pattern.charAt(i - 1) - '0';
            int to = pattern.charAt(i) - '0';
            // The cell centre comes from the digit: cell 5 is column 5 % 3 = 2 and row 5 / 3 = 1.
            canvas.drawLine((from % 3 + 0.5f) * cellWidth, (from / 3 + 0.5f) * cellHeight,
                    (to % 3 + 0.5f) * cellWidth, (to / 3 + 0.5f) * cellHeight, linePaint);
        }
        for (int cell = 0; cell < 9; cell++) {
            // A cell counts as chosen if its digit appears anywhere in the pattern.
            boolean selected = pattern.indexOf(String.valueOf((char) ('0' + cell))) >= 0;
            circlePaint.setColor(selected ? selectedColor : Color.GRAY);
            canvas.drawCircle((cell % 3 + 0.5f) * cellWidth, (cell / 3 + 0.5f) * cellHeight, radius, circlePaint);
        }
    }
}
