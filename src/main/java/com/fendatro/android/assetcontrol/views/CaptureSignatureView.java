/*
 * Accumulates every touch gesture into one Path and draws it in onDraw over the white background.
 * getBytes renders the same path and paint into an off-screen bitmap. Touch input only appends to
 * the path, and nothing here clears it, so strokes stay for the life of the view.
 */
package com.fendatro.android.assetcontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad: records finger strokes and returns them, black on white, as PNG bytes.
 */
public class CaptureSignatureView extends View {

    /**
     * All strokes share one path, and each ACTION_DOWN starts a new subpath, so separate strokes
     * are not joined by a line.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public CaptureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp converted to pixels for the current screen, e.g. 6 px at a density of 2.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));

        // Inside a dialog the parent wraps its content, so the pad asks for a fixed height.
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Only the latest point of each event is used; the batched history points of a move are
        // not read.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo starts a new subpath without drawing, so the pen lift between strokes
                // leaves no line.
                path.moveTo(x, y);
                break;
            // Moves and the final lift both extend the current stroke to the touch point.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            // Other actions, such as cancel, skip the redraw and report the event as not consumed.
            default:
                return false;
        }

        // Requests onDraw so the new segment appears.
        invalidate();
        return true;
    }

    /**
     * The strokes drawn so far at the view's size, as a PNG.
     */
    public byte[] getBytes() {
        // Width and height are clamped to 1 because createBitmap rejects zero sizes, as it would
        // get before the view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
