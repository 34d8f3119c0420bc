package me.velronia.wavedrawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/**
 * Rings of the given colour that grow out from the centre and fade, one wave per duration.
 */
public class WaveDrawable extends Drawable {

    private static final int ONDAS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float avance;

    public WaveDrawable(int color, int duration) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        alpha = paint.getAlpha();
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                avance = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setWaveInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void startAnimation() {
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radioMaximo = Math.min(bounds.width(), bounds.height()) / 2f;
        for (int i = 0; i < ONDAS; i++) {
            float fraccion = (avance + (float) i / ONDAS) % 1f;
            paint.setAlpha((int) (alpha * (1f - fraccion)));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radioMaximo * fraccion, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
