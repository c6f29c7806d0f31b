package org.belrivo.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one rendered page fit to the width and scaled by the zoom (1 to 5). Pinch zooms, a
 * horizontal swipe at zoom 1 turns the page, a double tap enlarges twice or resets, and a drag pans
 * while zoomed.
 */
final class PdfGestureView extends View {
    interface Listener { void page(int delta); void zoomFinished(float zoom); }
    final Listener listener; private final Matrix matrix = new Matrix(); private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector pinch; private final GestureDetector gestures;
    private Bitmap bitmap; private int page = -1; private float zoom = 1f, panX, panY;

    PdfGestureView(Context context, Listener listener) {
        super(context); this.listener = listener;
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) { zoom = clamp(zoom * d.getScaleFactor()); invalidate(); return true; }
            @Override public void onScaleEnd(ScaleGestureDetector d) { listener.zoomFinished(zoom); }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { if (zoom > 1f) resetZoom(); else zoomBy(2f); return true; }
            @Override public boolean onScroll(MotionEvent start, MotionEvent e, float dx, float dy) { if (zoom <= 1f || pinch.isInProgress()) return false; panX -= dx; panY -= dy; invalidate(); return true; }
            @Override public boolean onFling(MotionEvent start, MotionEvent e, float vx, float vy) {
                if (zoom > 1f || pinch.isInProgress() || Math.abs(vx) < Math.abs(vy)) return false;
                listener.page(vx < 0 ? 1 : -1); return true;
            }
        });
    }

    private static float clamp(float z) { return Math.max(1f, Math.min(5f, z)); }

    /** Replaces the shown page, recycling the bitmap it replaces; a new page starts at its top left. */
    void setPage(Bitmap b, int page, float zoom) {
        if (bitmap != null && bitmap != b) bitmap.recycle();
        if (page != this.page) { panX = 0; panY = 0; }
        bitmap = b; this.page = page; this.zoom = clamp(zoom); invalidate();
    }
    void zoomBy(float factor) { zoom = clamp(zoom * factor); invalidate(); listener.zoomFinished(zoom); }
    void resetZoom() { zoom = 1f; panX = 0; panY = 0; invalidate(); listener.zoomFinished(zoom); }

    @Override public boolean onTouchEvent(MotionEvent e) { pinch.onTouchEvent(e); gestures.onTouchEvent(e); return true; }

    @Override protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0) return;
        float scale = getWidth() * zoom / bitmap.getWidth(), w = getWidth() * zoom, h = bitmap.getHeight() * scale;
        // The page never leaves a gap at an edge; a page shorter than the view is centred.
        panX = Math.min(0, Math.max(getWidth() - w, panX));
        panY = h <= getHeight() ? (getHeight() - h) / 2 : Math.min(0, Math.max(getHeight() - h, panY));
        matrix.setScale(scale, scale); matrix.postTranslate(panX, panY); canvas.drawBitmap(bitmap, matrix, paint);
    }
}
