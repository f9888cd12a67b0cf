/*
 * Sets the background for day or night mode on each draw, draws the children, and then paints a
 * 2-pixel strip along the right edge on top of them.
 */
package cz.dornetix.tvprogram.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The programme grid's bar of channel logos, with a thin shadow along its right edge. */
public class LinearShadow extends LinearLayout {
    /**
     * Read only while drawing, so after changing it the view must be redrawn before the new
     * colours appear.
     */
    public boolean nightMode;
    private final Paint paint = new Paint();

    public LinearShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the layout draw itself and not only its children.
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        setBackgroundColor(nightMode ? Color.DKGRAY : Color.WHITE);
        super.dispatchDraw(canvas);
        paint.setColor(nightMode ? Color.BLACK : Color.LTGRAY);
        // Drawn after super, so the strip covers child pixels in the last two columns; in a view
        // 320 wide, that is x from 318 to 320.
        canvas.drawRect(getWidth() - 2, 0, getWidth(), getHeight(), paint);
    }
}
