// Stand-in for the snowfall view library (not served by any registry here): white flakes fall
// down the view until stopFalling() is called.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {
    private final float[] flakes = new float[60];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean falling = true;

    /**
     * Unlike the library, which reads settings such as the flake count from layout attributes,
     * this stub ignores them and always draws 30 white dots.
     */
    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        Random random = new Random();
        for (int i = 0; i < flakes.length; i++) flakes[i] = random.nextFloat();
    }

    public boolean isFalling() {
        return falling;
    }

    public void stopFalling() {
        falling = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!falling) return;
        for (int i = 0; i < flakes.length; i += 2) {
            canvas.drawCircle(flakes[i] * getWidth(), flakes[i + 1] * getHeight(), 4f, paint);
            flakes[i + 1] = (flakes[i + 1] + 0.01f) % 1f;
        }
        postInvalidateOnAnimation();
    }
}
