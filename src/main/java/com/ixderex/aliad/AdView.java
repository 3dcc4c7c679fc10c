/*
 * Custom view that decodes one picture file and draws it stretched into a width-by-height
 * rectangle at its top-left corner. Both setters do the same thing: they replace the bitmap and
 * size and ask for a redraw. A file that BitmapFactory can't decode leaves the bitmap null, so
 * onDraw draws nothing.
 */
package com.ixderex.aliad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws one cached ad picture scaled to the given size. A missing or unreadable file draws
 * nothing.
 */
public class AdView extends View {

    private Bitmap mBitmap;
    private final Rect mRect = new Rect();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AdView(Context context) {
        super(context);
    }

    public void setBigPicPath(String path, int width, int height) {
        setPicPath(path, width, height);
    }

    public void setSmallPicPath(String path, int width, int height) {
        setPicPath(path, width, height);
    }

    private void setPicPath(String path, int width, int height) {
        // Decodes on the calling thread at the file's full size and replaces any earlier bitmap.
        mBitmap = BitmapFactory.decodeFile(path);
        mRect.set(0, 0, width, height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != mBitmap) {
            // A null source rect draws the whole bitmap, scaled into mRect; the filter flag
            // smooths the scaling.
            canvas.drawBitmap(mBitmap, null, mRect, mPaint);
        }
    }
}
