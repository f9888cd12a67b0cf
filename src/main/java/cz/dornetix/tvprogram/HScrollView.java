/*
 * A HorizontalScrollView that records its latest scroll position in public fields and forwards
 * each scroll change to an optional listener. Any exception the listener throws is swallowed.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontalni scrollview, ktery hlasi zmeny posunu posluchaci.
 */
public class HScrollView extends HorizontalScrollView implements IDebugSwitch {

    public interface IScrollListener {
        void onScrolled(int scrollX, int scrollY, int oldX, int oldY);
    }
    
    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    /**
     * Set by the owner to follow scrolling; when null, no one is notified.
     */
    public IScrollListener scrollListener;
    public int scrollX;
    public int scrollY;

    @Override
    protected void onScrollChanged(int currentX, int currentY, int oldX, int oldY) {
        super.onScrollChanged(currentX, currentY, oldX, oldY);
        // Stored after the superclass handles the change, so the fields match what the listener
        // receives.
        scrollX = currentX;
        scrollY = currentY;
        if (scrollListener != null) {
            try {
                scrollListener.onScrolled(currentX, currentY, oldX, oldY);
            } catch (Exception e) {
            }
        }
    }

}
