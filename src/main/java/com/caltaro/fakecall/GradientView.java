/*
 * Fills the whole view with a radial gradient from startColor to endColor, read from
 * RadialGradientView attributes. The defaults are red to black, a radius of 1.0 times the width
 * and a center at (0.5, 0.5) of the size. The shader is built in onMeasure only when the measured
 * size changes, and onDraw just paints a rectangle with that paint. The setters only store colors,
 * so they show once a later size change rebuilds the shader.
 */
package com.caltaro.fakecall;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {
    /**
     * MIN_VALUE never matches a real size, so the first positive measurement always builds the
     * shader.
     */
    int lastWidth = Integer.MIN_VALUE;
    int lastHeight = Integer.MIN_VALUE;
    private Paint paint;
    private int startColor;
    private int endColor;
    private final float radius;
    private final float centerX;
    private final float centerY;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RadialGradientView, 0, 0);
        startColor = array.getColor(R.styleable.RadialGradientView_startColor, 0xFFFF0000);
        endColor = array.getColor(R.styleable.RadialGradientView_endColor, 0xFF000000);
        radius = array.getFloat(R.styleable.RadialGradientView_radius, 1.0f);
        centerX = array.getFloat(R.styleable.RadialGradientView_centerX, 0.5f);
        centerY = array.getFloat(R.styleable.RadialGradientView_centerY, 0.5f);
        array.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // update gradient when size changes
        if (width > 0 && height > 0 && (lastWidth != width || lastHeight != height)) {
            lastWidth = width;
            lastHeight = height;

            try {
                // Radius scales with width only. For width 400 and height 800 with the defaults,
                // cx=200, cy=400 and radius=400.
                float targetRadius = lastWidth * radius;
                float cx = lastWidth * centerX;
                float cy = lastHeight * centerY;
                RadialGradient gradient = new RadialGradient(cx, cy, targetRadius, new int[]{startColor, endColor},
                        null, Shader.TileMode.CLAMP);

                paint.setShader(gradient);
            } catch (IllegalArgumentException ex) {
                paint.setColor(startColor);
            }
        } else {
            // Reached for unchanged or zero sizes. Any shader set earlier stays on the paint.
            paint.setColor(startColor);
        }
    }
}
