/*
 * Stand-in for the InteractivePlayerView of the co.mobiwise.library player view library, which no
 * package registry serves. It takes the constructors that layout inflation calls and setMax(int),
 * keeps the maximum, and draws one plain solid disc where the player would be.
 */
package co.mobiwise.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class InteractivePlayerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max;

    public InteractivePlayerView(Context context) {
        this(context, null);
    }

    public InteractivePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InteractivePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
