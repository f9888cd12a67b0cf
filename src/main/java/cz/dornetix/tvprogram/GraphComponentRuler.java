/*
 * Draws the time axis above the grid: a red band (a different red in night mode) with a bold white
 * label for each full hour and a short white tick every quarter hour. The time range comes from
 * the attached GraphComponent's rangeStart and rangeEnd. Its own pixelsPerHour of 250 dp per hour
 * matches the grid's, so labels line up with the show cells. graph must be set before the first
 * draw.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import cz.dornetix.tvprogram.model.Channel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Komponenta vykreslujici pravitko s casovou osou. Casovy rozsah prebira
 * z pripojene komponenty GraphComponent.
 */
public class GraphComponentRuler extends View implements IDebugSwitch, Constants {

    List channels;

    /**
     * Label size in dp, scaled by density in drawRuler.
     */
    float textSize = 15;

    /**
     * Source of the time range and the night mode flag; it must be set before the first draw.
     */
    public GraphComponent graph;

    // Vnejsi odrazky uvnitr posuvne plochy
    static int baseMargin = 5;
    static int verticalPadding = 10;
    /**
     * Vnitrni mezera mezi radky
     */
    static int rowSpacing = 8;
    static int rowHeight = 76;
    /**
     * Scaling guard separate from GraphComponent's, so these static sizes are also multiplied by
     * density only once per process.
     */
    private static boolean dimensionsScaled;
    static float pixelsPerHour;
    static float density = 1.0f;
    /**
     * Height of the band in dp.
     */
    static int rulerHeight = 18;

    /**
     * Rozmerova skala obrazovky, vhodna pro prevod DP <--> pixely
     */
    DisplayMetrics metrics;

    Paint paint;

    TextPaint textPaint;

    public GraphComponentRuler(Context context) {
        super(context);
        init(context);
    }

    public GraphComponentRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraphComponentRuler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * @param context
     */
    private void init(Context context) {
        // Metrics come from resources, so unlike GraphComponent this works with any Context.
        metrics = context.getResources().getDisplayMetrics();

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        paint = new Paint();

        density = metrics.density;

        if (!dimensionsScaled) {
            dimensionsScaled = true;
            baseMargin *= density;
            verticalPadding *= density;
            rowSpacing *= density;
            rowHeight *= density;
            pixelsPerHour = 250 * density;
        }
    }

    private void drawRuler(Canvas canvas) {
        long rulerStart = graph.rangeStart;
        long rulerEnd = graph.rangeEnd;

        // Band bottom in pixels: 18 dp is 54 px at density 3.
        int rulerBottom = Math.round(rulerHeight * density);
        int rowColor = 0xFFFF1111;
        if (graph != null && graph.nightMode) {
            rowColor = 0xFFE14248;
        }
        paint.setColor(rowColor);
        paint.setStyle(Paint.Style.FILL);
        // The band is drawn 8000 dp wide, whatever the view's width.
        canvas.drawRect(0, 0, 8000 * density, rulerBottom, paint);

        // Any exception while drawing labels or ticks is swallowed, leaving only the band.
        try {
            // popisky hodin kazdou hodinu:
            long spacing = Tools.hoursToMillis(1);
            // carky kazdou ctvrthodinu:
            long lineSpacing = spacing / 4;

            Calendar calendar_cline = Calendar.getInstance();
            calendar_cline.setTimeInMillis(rulerStart);
            // Truncated to the full hour at or before rulerStart, so labels and ticks fall on
            // whole hours and quarters. The first one may land left of x = 0.
            calendar_cline.set(Calendar.MINUTE, 0);
            calendar_cline.set(Calendar.SECOND, 0);
            calendar_cline.set(Calendar.MILLISECOND, 0);
            long time_cline = calendar_cline.getTimeInMillis();

            // label
            textPaint.setFakeBoldText(true);

            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize * density);
            textPaint.setTextAlign(Paint.Align.CENTER);

            for (long i = calendar_cline.getTimeInMillis(); i < rulerEnd; i += spacing) {
                // With rangeStart 1.1 h before the day start, the day-start label lands at 1.1 *
                // pixelsPerHour, which is 275 px at density 1.
                float x = (i - rulerStart) / 3.6E06F * pixelsPerHour;
                calendar_cline.setTimeInMillis(i);
                int hours = calendar_cline.get( Calendar.HOUR_OF_DAY );
                // Single-digit hours get a leading space so the centered label is as wide as
                // two-digit ones.
                if (hours < 10) {
                    // &nbsp = &#160 = non-breaking space
                    canvas.drawText("\u00A0" + hours + ":00", x, 14 * density, textPaint);
                } else {
                    canvas.drawText(hours + ":00", x, 14 * density, textPaint);
                }
            }

            // Male carky na casove ose (kazdou ctvrt hodinu)
            calendar_cline.setTimeInMillis(time_cline);
            paint.setColor(Color.WHITE);
            // Ticks are 2 dp tall at the bottom of the band and about 1 dp wide.
            int carkasTop = (int) (rulerBottom - 2 * density);
            int carkaWidth = Math.round(density);
            for (long i = calendar_cline.getTimeInMillis(); i < rulerEnd; i += lineSpacing) {
                float x = (i - rulerStart) / 3.6E06F * pixelsPerHour;

                canvas.drawRect(x, carkasTop, x + carkaWidth, rulerBottom, paint);
            }
        } catch (Exception exception) {
        }
    }
    
    public int getRulerHeight() {
        // Band height in pixels, truncated.
        return (int) (rulerHeight * density);
    }

    @Override
    public int getMinimumHeight() {
        return getRulerHeight();
    }
    
    @Override
    public int getMinimumWidth() {
        return metrics.widthPixels;
    }
    
    @Override
    protected int getSuggestedMinimumHeight() {
        // The ruler height exceeds 200 px only at very high densities, so usually the shorter
        // screen side is suggested.
        if (getMinimumHeight() > 200) {
            return getMinimumHeight();
        } else {
            return Math.min(metrics.widthPixels, metrics.heightPixels);
        }
    }
    
    @Override
    protected int getSuggestedMinimumWidth() {
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Vykresli casovou osu.
     * 
     * @param canvas kreslitko
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawRuler( canvas );
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
    
    /**
     * Desired height and width of this view.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Try for a width based on our minimum
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));

        int minh = getSuggestedMinimumHeight();
        // Unlike the grid, the height is the smaller of the offered size and the suggested
        // minimum, so it never exceeds the offered size.
        int h = Math.min(MeasureSpec.getSize(heightMeasureSpec), minh);

        setMeasuredDimension(w, h);
    }

    /**
     * @param channels2
     *            the channels to set
     */
    public void setChannels(List<Channel> channels2) {
        channels = new ArrayList(channels2);
    }

}
