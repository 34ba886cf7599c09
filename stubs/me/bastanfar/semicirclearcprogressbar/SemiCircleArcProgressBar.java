// Stand-in for the semicircle progress bar library (not served by any registry here): a half arc
// whose coloured part covers the given percent.
package me.bastanfar.semicirclearcprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SemiCircleArcProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int percent;

    /**
     * Unlike the library, which takes its colours and widths from layout attributes, this stub
     * ignores them and uses fixed ones.
     */
    public SemiCircleArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(16f);
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF oval = new RectF(8f, 8f, getWidth() - 8f, getHeight() * 2f - 8f);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 180f, 180f, false, paint);
        paint.setColor(Color.rgb(46, 125, 50));
        canvas.drawArc(oval, 180f, 180f * percent / 100f, false, paint);
    }
}
