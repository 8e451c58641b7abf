/*
 * Draws a vertical index strip on the right edge: '*' at the top, 'A' to 'Z', then '#' at the
 * bottom, 28 labels in all. Text size and spacing are recomputed from the view height on every
 * draw. While setTouch(true) is in effect, a nine-patch background is painted behind the strip.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.garlero.vphone.R;

public class RapidView extends View {

    /**
     * 28 is one '*', 26 letters and one '#'; both the text size and the gaps are divided by it.
     */
    public static final int count = 28;
    private Context mContext = null;
    private NinePatchDrawable bgDrawable = null;
    /**
     * Gap in pixels between the strip and the view's right edge.
     */
    private static final int SPACE_RIGHT = 5;
    private Paint.Align align = Paint.Align.CENTER;
    private boolean isTouch = false;

    public RapidView(Context context) {
        super(context);
        mContext = context;
        // The cast requires bg_rapidview to be a nine-patch drawable; the same holds in each
        // constructor.
        bgDrawable = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.bg_rapidview);
    }

    public RapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        bgDrawable = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.bg_rapidview);
    }

    public RapidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        bgDrawable = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.bg_rapidview);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xf0d7ffff);
        paint.setStyle(Paint.Style.FILL);
        float h = getHeight()- 10;

        paint.setColor(mContext.getResources().getColor(R.color.rapid_view_color));
        // With getHeight() 570, h = 560, so text_height = 560 × 5/6 / 28 ≈ 16.67 and LineHeight =
        // (560 − 466.67) / 27 ≈ 3.46. Baselines therefore fall every ≈ 20.12 px, the last at 28 ×
        // 20.12 ≈ 563.5.
        float text_height = h * 5.0f/6.0f / count;
        paint.setTextSize(text_height);
        paint.setTextAlign(align);
        // 剩余高度平均分配到字母之间的间隔
        float LineHeight = (h - text_height * count) / (count - 1);
        if (isTouch == true) {
            // The background spans text_height + 6 px in width, ends SPACE_RIGHT px from the right
            // edge and runs the full view height.
            bgDrawable.setBounds(new Rect(getWidth() - (int) text_height - 6 - SPACE_RIGHT, 0, getWidth() - SPACE_RIGHT, getHeight()));
            bgDrawable.draw(canvas);
        }
        //字母坐标在右中央，若要在右下角修改为paint.setTextAlign(Paint.Align.RIGHT)
        String letter = "";
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                letter = "*";
            } else if (i == count - 1) {
                letter = "#";
            } else {
                // For i = 1 to 26, 65 + (i − 1) gives 'A' to 'Z'; for example, i = 3 gives 'C'.
                letter = String.valueOf((char) ((i - 1) + 65));
            }
            // With CENTER alignment, this x is the strip's midpoint, width − SPACE_RIGHT −
            // (text_height + 6) / 2, so the labels sit centred over the touch background. Label
            // i's baseline is i + 1 steps of text_height + LineHeight down from the top.
            canvas.drawText(letter, getWidth() - text_height / 2.0f - 3.0f - SPACE_RIGHT, (i + 1) * (text_height + LineHeight), paint);

        }
        if (isTouch == true) {
            // While touched, every draw requests another redraw of the strip, so it keeps
            // repainting until isTouch is cleared.
            invalidate(new Rect(getWidth() - (int) text_height - 6 - SPACE_RIGHT, 0, getWidth() - SPACE_RIGHT, getHeight()));
        }
    }

    /**
     * Only stores the flag. The caller has to trigger a redraw for the change to show, after which
     * onDraw keeps repainting while the flag stays true.
     */
    public void setTouch(boolean isTouch) {
        this.isTouch = isTouch;
    }
}
