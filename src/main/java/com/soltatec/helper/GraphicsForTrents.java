/*
 * Shows a test view that draws four 64-by-64 squares, each bent by a Matrix built with
 * setPolyToPoly from one, two, three or four point pairs. Each square has a grey border and
 * diagonals and is labelled with its pair count. onDraw places each square at its own offset and
 * hands the source and destination points to doDraw. doDraw brackets its work with save and
 * restore, so one square's matrix does not carry over to the next.
 */
package com.soltatec.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

public class GraphicsForTrents extends GraphicsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen is this single custom view; nothing is loaded from a layout.
        setContentView(new SampleView(this));
    }

    private static class SampleView extends View {
        private Paint   mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Matrix  mMatrix = new Matrix();
        private Paint.FontMetrics mFontMetrics;
        
        public SampleView(Context context) {
            super(context);
            
            mPaint.setStrokeWidth(4);
            mPaint.setTextSize(40);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Read after setTextSize because the metrics depend on the text size; doDraw reuses
            // them every frame, so a later size change would need them read again.
            mFontMetrics = mPaint.getFontMetrics();
        }
        
        private void doDraw(Canvas canvas, float[] src, float[] dst) {
            canvas.save();
            
            // src.length >> 1 turns a float count into a point count: two floats per point, so
            // four floats make two pairs. One pair gives a translation, two a rotation and scale,
            // three an affine map, and four a perspective map. dst must hold at least as many
            // points.
            mMatrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
            canvas.concat(mMatrix);

            // draw a border around the original
            mPaint.setColor(0xFF888888);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, 64, 64, mPaint);
            canvas.drawLine(0, 0, 64, 64, mPaint);
            canvas.drawLine(0, 64, 64, 0, mPaint);

            // draw the label in the center
            mPaint.setColor(0xFFFF0000);
            mPaint.setStyle(Paint.Style.FILL);
            float x = 64 / 2;
            // ascent is negative and descent positive, so subtracting half their sum centres the
            // glyphs on 32. For example, ascent -37 and descent 10 give y = 32 + 13.5 = 45.5.
            float y = 64 / 2 - (mFontMetrics.ascent + mFontMetrics.descent) / 2;
            // draw the name of the matrix (i.e. number of pairs)
            canvas.drawText("" + (src.length >> 1), x, y, mPaint);
            
            canvas.restore();
        }

        /**
         * Clears to white, then draws the four cases on a grid with columns at x 10 and 160 and
         * rows at y 10 and 110.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFFFFFFF);
            
            canvas.save();
            canvas.translate(10, 10);
            // A single pair moves (0,0) to (5,5), a plain shift of 5 in each direction.
            doDraw(canvas, new float[] {
                    // top-left
                    0, 0,
                }, new float[] {
                    // top-left
                    5, 5,
                });
            canvas.restore();
           
            canvas.save();
            canvas.translate(160, 10);
            // Keeps (32,32) fixed and moves (64,32) to (64,48), so the square turns and grows
            // about that point.
            doDraw(canvas, new float[] {
                    // right-mid
                    32, 32,
                    64, 32,
                }, new float[] {
                    // right-mid
                    32, 32,
                    64, 48
                });
            canvas.restore();
           
            canvas.save();
            canvas.translate(10, 110);
            // Stretches the top edge to 96 and slides the bottom-left corner to x 24, which gives
            // a sheared parallelogram.
            doDraw(canvas, new float[] {
                    // top-left
                    0, 0,
                    // top-right
                    64, 0,
                    // bot-left
                    0, 64,
                }, new float[] {
                    // top-left
                    0, 0,
                    // top-right
                    96, 0,
                    // bot-left
                    24, 64,
                });
            canvas.restore();

            canvas.save();
            canvas.translate(160, 110);
            // Only the bottom-right corner moves, from (64,64) to (64,96), so the fourth point
            // makes the map a perspective one.
            doDraw(canvas, new float[] {
                    // top-left
                    0, 0,
                    // top-right
                    64, 0,
                    // bot-right
                    64, 64,
                    // bot-left
                    0, 64,
                }, new float[] {
                    // top-left
                    0, 0,
                    // top-right
                    96, 0,
                    // bot-right
                    64, 96,
                    // bot-left
                    0, 64,
                });
            canvas.restore();
        }       
    }
}
