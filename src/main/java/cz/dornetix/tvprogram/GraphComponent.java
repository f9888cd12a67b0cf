/*
 * Draws a TV schedule grid: one horizontal row per channel and one rectangle per show, placed on a
 * time axis at pixelsPerHour, with a translucent vertical bar at the current time. updateTimeRange
 * reads startDate and sets rangeStart, rangeEnd and calendar. onDraw copies that range into
 * visibleStart and visibleEnd, lays out the shows and stores each drawn rectangle in the Emise
 * cell fields. onTouchEvent then matches a short tap against those stored rectangles and opens
 * ActivityDetail for the show that was hit. Layout sizes are static, scaled to density once per
 * process and shared by every instance.
 */
package cz.dornetix.tvprogram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Komponenta vykreslujici tabulku televiznich programu.
 */
public class GraphComponent extends View implements IDebugSwitch, Constants {

    /**
     * True when the nightTest color resource resolves to 1. Set in init and also read by
     * GraphComponentRuler to pick its band color.
     */
    public boolean nightMode;
    
    /**
     * Owning fragment. It supplies the activity for detail intents and receives lastRedrawTime and
     * shadowFollowsScroll.
     */
    FragGraph fragment;

    /**
     * Private copy made by setChannels. When it is null or empty, onDraw paints only the
     * background.
     */
    List channels;

    /**
     * Text size in dp. It is multiplied by densityScale whenever it is applied to textPaint.
     */
    float textSize = 14;
    public HScrollView horizontalScroll;
    public ScrollView verticalScroll;
    /**
     * One-shot request: the next onDraw that has channels clears it and posts a scroll to the
     * current time.
     */
    boolean scrollToCurrentPending;

    // Barvy pro svetly rezim aplikace. V metode init se prepisuji pro tmavy
    // rezim.
    /** Barva pozadi mrizky */
    int backgroundColor = 0xFFDFDFDF;
    /** Barva bunky programu */
    int fillColor = 0xFFFFFFFF;
    /** Barva okraju bunky programu */
    int borderColor = 0xFFB0B0B0;
    /** Barva bunky programu, ktery prave bezi */
    int currentFillColor = 0xFFF5F5F5;
    /** Barva tmaveho textu */
    int darkTextColor = Color.BLACK;
    
    // Vnejsi odrazky uvnitr posuvne plochy
    static int baseMargin = 5;
    /**
     * Like baseMargin, rowSpacing and rowHeight, this starts in dp and is turned into pixels once
     * by init.
     */
    static int verticalPadding = 10;
    /** Vnitrni mezera mezi radky */
    public static int rowSpacing = 8;
    public static int rowHeight = 76;
    /**
     * Horizontal scale of 250 dp per hour, stored in pixels by init. A millisecond offset converts
     * as ms / 3.6e6 * pixelsPerHour.
     */
    static float pixelsPerHour;
    static float densityScale = 1.0f;
    /**
     * Guards the one-time scaling in init. Because it is static, a second view reuses the already
     * scaled values instead of multiplying them again.
     */
    static boolean dimensionsScaled;

    // Casovy rozsah
    long rangeStart;
    /**
     * Set by updateTimeRange together with rangeStart. Both are also read by GraphComponentRuler
     * to place its hour labels.
     */
    long rangeEnd;

    /** Rozmerova skala obrazovky, vhodna pro prevod DP <--> pixely */
    DisplayMetrics metrics;

    Paint paint;

    TextPaint textPaint;

    Calendar calendar;

    /**
     * Instant drawn at x = 0. updateVisibleRange copies it from rangeStart.
     */
    private long visibleStart;

    private long visibleEnd;

    /**
     * Per-ShowType flags indexed by ordinal, reread from App.dataMan at the start of every onDraw.
     */
    private boolean[] typeVisibility;

    /**
     * Day whose schedule is drawn. It must be set before updateTimeRange runs.
     */
    Date startDate;

    /**
     * Touch-down position, kept so that ACTION_UP can tell a tap from a drag.
     */
    private int touchDownX;

    private int touchDownY;

    /**
     * Canvas of the onDraw call in progress. drawEmise draws into it, so drawEmise only works
     * during onDraw.
     */
    private Canvas canvas;

    public GraphComponent(Context context) {
        super(context);
        init();
    }

    public GraphComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Paints one show cell at a pixel rectangle: a fill (highlighted while airing, or the show
     * type's color), a border, the start time and the wrapped title. It then records the final
     * rectangle on the Emise for hit testing.
     */
    private void drawEmise(Emise emise, int startX, int startY, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        
        // Aktualni program je odlisen barvou
        if (emise.isAiring(System.currentTimeMillis())) {
            // Program ktery prave bezi
            paint.setColor(currentFillColor);
            // The show that is airing also gets bold text.
            textPaint.setFakeBoldText(true);
        } else {
            paint.setColor(fillColor);
            textPaint.setFakeBoldText(false);
        }
        // Minimalni sirka zobrazeneho programu
        int minWidth = (int) (densityScale * 60.0F);
        // Cells narrower than 60 dp are widened, and both the drawn cell and the recorded hit
        // rectangle use the widened width.
        if (width < minWidth) {
            width = minWidth;
        }
        
        ShowType type = App.getShowType(emise.type);
        int flag = 0;
        // A type color replaces the fill only when the type is known, its visibility flag is on
        // and the color is non-zero. In that case flag switches the text to white.
        if (type != null && typeVisibility[type.ordinal()]) {
            int col = App.getShowTypeColor(type);
            if (col != 0) {
                flag = 1;
                paint.setColor(col);
            }
        }
        canvas.drawRect(startX, startY, startX + width, startY + height, paint);
        
        // These four fields hold the drawn cell rectangle. onTouchEvent hit-tests against them, so
        // their meaning must stay in step with the checks there.
        emise.cellTop = startY;
        emise.cellLeft = startX;
        emise.cellRight = startX + width;
        emise.cellBottom = startY + height;

        // Ramecek
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(1);
        canvas.drawRect(startX, startY, startX + width, startY + height, paint);

        // Titulek programu + cas
        int textOffset = (int) (startX + 7.0F * densityScale);
        // Text starts 7 dp inside the cell but never left of x = 72 dp. At density 2, a cell
        // starting at x = 0 gets its text at 144 px.
        if (textOffset < densityScale * 72.0F) {
            textOffset = (int) (densityScale * 72.0F);
        }
        if (flag != 0) {
            textPaint.setColor(Color.WHITE);
        } else {
            textPaint.setColor(0xFFA0A0A0);
        }
        canvas.drawText(emise.getStartText(), textOffset, startY + densityScale * 24.0F, textPaint);
        if (flag != 0) {
            textPaint.setColor(Color.WHITE);
        } else {
            textPaint.setColor(darkTextColor);
        }
        // The title box runs from 29 dp to 75 dp below the cell top and ends 8 dp before the right
        // edge. drawWrappedText drops lines that do not fit those 46 dp.
        drawWrappedText(canvas, textPaint, textOffset, startY + 29.0F * densityScale, startX + width
                - 8.0F * densityScale, startY + densityScale * 75.0F, emise.title);
    }

    /**
     * Lays the text out at the box width and draws only the whole lines whose bottom fits the box
     * height, anchored at (startX, startY). Nothing is drawn when even the first line is too tall,
     * or when the kept text is shorter than three characters. A negative width is used as its
     * absolute value.
     */
    public static void drawWrappedText(Canvas canvas, TextPaint textPaint, float startX, float startY, float endX,
            float endY, String text) {
        final float height = endY - startY;
        final float width = endX - startX;
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) (width > 0 ? width : -width),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int lastCharPos = -1;
        int lines = staticLayout.getLineCount();
        // Najdu prvni radek, ktery uz se do vysky nevejde
        for (lastCharPos = 0; lastCharPos < lines; ++lastCharPos) {
            if ((float) staticLayout.getLineBottom(lastCharPos) > height) {
                break;
            }
        }
        // Steps back to the last line that fits. A value of -1 means no line fits, and nothing is
        // drawn.
        if (--lastCharPos >= 0) {
            int lineEnd;
            lines = text.length();
            try {
                lineEnd = staticLayout.getLineEnd(lastCharPos);
            } catch (Throwable localException) {
                // If the line end cannot be read, the whole text is kept.
                lineEnd = lines;
            }
            String textToDraw = text.substring(0, Math.max(0, lineEnd));
            if (textToDraw.length() >= 3) {
                if (textToDraw.length() < lines) {
                    textToDraw = textToDraw.substring( 0, Math.max(0, textToDraw.length() ) );
                }

                // The truncated text is laid out again, so the drawn layout holds only the lines
                // that fit.
                staticLayout = new StaticLayout(textToDraw, textPaint, (int) (width > 0.0F ? width : -width),
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                // Translates so that the layout, which draws from its own origin, lands at
                // (startX, startY). save and restore undo the shift for later drawing.
                canvas.save();
                canvas.translate(startX, startY);
                staticLayout.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Reads display metrics from the window of the hosting Activity, so the context must be an
     * Activity or the cast fails.
     */
    private void init() {
        metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize * densityScale);

        paint = new Paint();

        densityScale = metrics.density;
        
        // The dark palette below replaces the light defaults of the color fields.
        nightMode = getResources().getColor(R.color.nightTest) == 1;
        if (nightMode) {
            // Barvy tmaveho nocniho rezimu:
            backgroundColor = 0xFF252525;
            fillColor = 0xFF151515;
            borderColor = 0xFF555555;
            currentFillColor = 0xFF333333;
            // Tmavy text
            darkTextColor = getResources().getColor(R.color.darktextcolor);
        }

        // pixelsPerHour is set only inside this guard, so a view created later keeps the first
        // view's scale.
        if (!dimensionsScaled) {
            dimensionsScaled = true;
            baseMargin *= metrics.density;
            verticalPadding *= metrics.density;
            rowSpacing *= metrics.density;
            rowHeight *= metrics.density;
            pixelsPerHour = 250  * densityScale;
        }
    }

    private void scrollToCurrentTime() {
        // Also tells the fragment that its shadow should follow the scroll.
        horizontalScroll.scrollTo( getScrollToCurrent(), 0 );
        fragment.shadowFollowsScroll = true;
    }

    private void drawNowLine(Canvas canvas) {
        // The bar starts below the header and reaches the bottom of the view. It is 2.6 dp wide
        // and about 20 % opaque black.
        int startY = Math.round( headerHeight * densityScale );
        paint.setColor( 0x33000000 );
        paint.setStyle(Paint.Style.FILL);
        // Same mapping as the cells: 90 minutes after visibleStart at 250 px per hour gives x =
        // 375.
        float nowX = (System.currentTimeMillis() - visibleStart) / 3.6E06F * pixelsPerHour;
        canvas.drawRect( nowX, startY, nowX + 2.6f * densityScale, getHeight(), paint );
    }
    
    /**
     * Equals channels * (rowHeight + rowSpacing) + 2 * verticalPadding, because the subtracted and
     * added rowSpacing cancel. At density 1, three channels give 3 * 84 + 20 = 272 px.
     */
    public int computeContentHeight(List channels) {
        return channels.size() * (rowHeight + rowSpacing) 
                - rowSpacing + verticalPadding * 2 + rowSpacing;
    }

    /**
     * @return sirka celeho casoveho rozsahu v pixelech
     */
    public int updateTimeRange(List channels) {
        // The range is anchored on the day calendar of startDate and kept in calendar, which
        // onDraw uses as the day start.
        calendar = Tools.getDayCalendar(startDate.getTime());
        long startTime = calendar.getTimeInMillis();
        float beforeStart = 1.1f;
        rangeStart = startTime - Tools.hoursToMillis( beforeStart );
        float afterEnd = 28.1f;
        rangeEnd = startTime + Tools.hoursToMillis( afterEnd );
        float maxHours = beforeStart + afterEnd;
        
        // Covers 1.1 h before the day start to 28.1 h after it, 29.2 h in all. At density 2 (500
        // px per hour) that is 14600 px.
        return (int) (pixelsPerHour * maxHours);
    }

    /**
     * Nastavi vykreslovany casovy rozsah.
     */
    void updateVisibleRange(List channels) {
        // The whole range is visible, so x = 0 in onDraw is rangeStart, which is also the ruler's
        // origin.
        visibleStart = rangeStart;
        visibleEnd = rangeEnd;
    }

    @Override
    public int getMinimumHeight() {
        // Without channels the view asks for 200 dp. Otherwise it needs the rows, the spacing
        // between them, and top and bottom padding.
        if (channels == null || channels.isEmpty()) {
            return (int) (200 * densityScale);
        } else {
            return channels.size() * rowHeight + (channels.size() - 1) * rowSpacing + verticalPadding * 2;
        }
    }

    @Override
    public int getMinimumWidth() {
        return metrics.widthPixels;
    }

    public int getScrollToCurrent() {
        float hours = (System.currentTimeMillis() - visibleStart) / 3.6E06F;
        float scroll = hours * pixelsPerHour;
        // Puts the current time one hour's width from the left edge, clamped to 0. For example, 3
        // h after visibleStart at 250 px per hour scrolls to 750 - 250 = 500.
        return scroll - pixelsPerHour > 0 ? (int) (scroll - pixelsPerHour) : 0;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Uses the content height only when it exceeds 200 px; otherwise it falls back to the
        // shorter screen side.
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

    /** Vyska hlavicky nad radky kanalu */
    static int headerHeight = 22;
    
    /**
     * Vykresli tabulku programu vsech kanalu.
     * 
     * @param canvas kreslitko
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Stored for drawEmise, which has no canvas parameter.
        this.canvas = canvas;
        
        // Cteni zaskrtnuti zobrazeni jednotlivych typu poradu
        typeVisibility = App.dataMan.getShowTypeVisibility();

        // vykreslim pozadi mrizky
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // With no channels, only the background is painted; the pending scroll and lastRedrawTime
        // are left unchanged.
        if (channels == null || channels.isEmpty() ) {
            return;
        }
        textPaint.setTextSize(textSize * densityScale);
        textPaint.setFakeBoldText(false);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // updateTimeRange must already have run, because this copies rangeStart and rangeEnd, and
        // the loop uses calendar as the day start.
        updateVisibleRange(channels);

        // Hlavni smycka vykreslovani vsech kanalu:
        int rowY = (int) ( ( headerHeight + 4 ) * densityScale );
        for (Channel channel : (List<Channel>) channels) {
            if (channel.emises != null) {
                // Emise, ktera zacala uz pred zacatkem dne; vykresli se,
                // jakmile narazim na prvni dalsi emisi
                Emise emisePredchozi = null;
                // Each cell reaches to the start of the next show. The latest show whose
                // minutesUntilStart of the day start is negative is held in emisePredchozi. It is
                // drawn when the first later show appears, and the index steps back so that show
                // is handled on the next pass.
                for (int emiseIndex = 0; emiseIndex < channel.emises.size(); emiseIndex++) {
                    Emise emise = (Emise) channel.emises.get(emiseIndex);
                    if (emise != null) {
                        // drawEmise overwrites cellLeft only for cells drawn in this pass.
                        emise.cellLeft = -1;    // reset
                        // Shows that ended before the visible range are skipped. The first show
                        // starting after the range ends the channel, so emises must be in
                        // start-time order.
                        if (emise.endTime >= visibleStart) {
                            
                            if( emise.startTime > visibleEnd ) {
                                break;
                            }

                            if (emise.minutesUntilStart( calendar.getTimeInMillis() ) < 0.0f) {
                                emisePredchozi = emise;
                            } else {
                                Emise nextPredchozi;
                                if (emisePredchozi != null) {
                                    // Nejdriv vykreslim odlozenou emisi,
                                    // aktualni se zpracuje v dalsim kroku
                                    emiseIndex--;
                                    nextPredchozi = null;
                                } else {
                                    // No show is held, so the current one is drawn through
                                    // emisePredchozi, and nextPredchozi (null here) empties the
                                    // hold afterwards.
                                    nextPredchozi = emisePredchozi;
                                    emisePredchozi = emise;
                                }

                                // Default width comes from the duration in minutes: 45 minutes at
                                // 250 px per hour is 187.5 px.
                                float emiseWidth = emisePredchozi.duration / 60.0F * pixelsPerHour;
                                // Prilis kratke emise nevykresluji
                                if (!(emiseWidth <= densityScale * 10.0F)) {

                                    // Pokud existuje dalsi emise v danem kanalu
                                    Emise dalsiBunka;
                                    if (emiseIndex < channel.emises.size() - 1) {
                                        dalsiBunka = (Emise) channel.emises.get(emiseIndex + 1);
                                    } else {
                                        dalsiBunka = null;
                                    }

                                    float cellLeftOffset = (emisePredchozi.startTime - visibleStart) / 3.6E06F
                                            * pixelsPerHour;

                                    // Bunka sahá az k zacatku dalsi emise
                                    if (dalsiBunka != null) {
                                    	// A following show of 5 minutes or less is passed over,
                                    	// and the cell stretches to the show after it. If there is
                                    	// none, the exception is swallowed and the duration width
                                    	// stays.
                                    	if(dalsiBunka.duration <= 5) {
                                    		// Velmi kratkou emisi preskocim
                                    		dalsiBunka = null;
                                    		try {
												dalsiBunka = (Emise) channel.emises.get(emiseIndex + 2);
											} catch (Exception e) {
											}
                                    	}
                                    	if(dalsiBunka != null){
	                                        // The width becomes the gap to the next show's start.
	                                        // A show at 20:00 followed by one at 20:45, at 250 px
	                                        // per hour, gets 187.5 px, rounded to 188.
	                                        emiseWidth = (dalsiBunka.startTime - visibleStart) / 3.6E06F
	                                            * pixelsPerHour
	                                            - cellLeftOffset;
                                    	}
                                    }
                                    
                                    drawEmise(emisePredchozi, Math.round(cellLeftOffset), rowY, 
                                    		Math.round(emiseWidth),
                                    		rowHeight);
                                }
                                emisePredchozi = nextPredchozi;
                            }
                        }
                    }
                }
            }
            // Every channel advances the row, even one with no shows, so rows stay aligned with
            // the channel list.
            rowY += (rowHeight + rowSpacing);
        }

        drawNowLine(canvas);
        // Posun na aktualni cas
        if (scrollToCurrentPending) {
            scrollToCurrentPending = false;
            horizontalScroll.post(() -> scrollToCurrentTime());
        }
        // Records for the fragment when the grid was last repainted.
        fragment.lastRedrawTime = System.currentTimeMillis();
    }

    /**
     * There are no children to place.
     */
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

        // Height is at least getSuggestedMinimumHeight, which is the content height when that
        // exceeds 200 px.
        int minh = getSuggestedMinimumHeight();
        // Like the width: the offered size, at least the suggested minimum.
        int h = Math.max(minh, MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = (int) event.getX();
            touchDownY = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            try {
                // v pixelech
                int touchUpX = (int) event.getX();
                int touchUpY = (int) event.getY();
                // absolute distance in display pixels:
                int distance = (int) (Math.abs(touchUpX - touchDownX) + Math.abs(touchUpY - touchDownY));
                int errorDP = 50;
                // At density 2, a move of 30 px across and 40 px down gives 70 px, which is 35 dp,
                // so it counts as a tap.
                if ((int) (distance / densityScale) < errorDP) {
                    for (Channel ch : (List<Channel>) channels) {
                        ArrayList emises = ch.emises;
                        if (emises != null) {
                            for (Object item : emises) {
                                Emise emise = (Emise) item;
                                // The comparisons are strict, so a touch exactly on a cell edge
                                // does not hit.
                                if (touchUpX > emise.cellLeft && touchUpY > emise.cellTop
                                        && touchUpX < emise.cellRight && touchUpY < emise.cellBottom) {
                                    Intent intent = new Intent(fragment.getActivity(), ActivityDetail.class);
                                    intent.putExtra("channelID", ch.channelId);
                                    intent.putExtra("showID", emise.emiseId);
                                    intent.putExtra("title", emise.title);
                                    fragment.startActivity(intent);
                                    // This leaves only the loop over this channel's shows; the
                                    // remaining channels are still tested.
                                    break;
                                }
                            }   // for
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in hit testing or in starting the activity is logged, and the event
                // still goes to the superclass.
                DebugLog.logError(e);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * @param channels2
     *            the channels to set
     */
    public void setChannels(List<Channel> channels2) {
        // Copies the list, so later changes to the caller's list do not reach the drawing until
        // setChannels is called again.
        channels = new ArrayList(channels2);
    }

}
