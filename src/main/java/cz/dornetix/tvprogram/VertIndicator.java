/*
 * Draws indicatorDrawable inside a tall column so that it stays within the part visible in the
 * enclosing VScrollView. The owner sets the drawable and keeps scrollY current. onDraw takes the
 * parent's top minus scrollY as offset and picks a placement from it. The scroll view's height is
 * found on the first draw that returns a nonzero value and then cached.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class VertIndicator extends View {
	Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scroll position of the enclosing scroll view; nothing in this class updates it.
	 */
	int scrollY;

	public VertIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VertIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VertIndicator(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		indicatorPaint.setColor(Color.WHITE);
		// Negative when the parent has scrolled partly above the viewport's top.
		int offset = (((View) getParent()).getTop()) - scrollY;
		int adjustedHeightHalf;
		// Cached once nonzero; until layout gives the scroll view a height, the lookup repeats on
		// every draw.
		if (scrollViewHeight == 0)scrollViewHeight = Tools.findParentOfClass((View) getParent(), VScrollView.class).getHeight();
		if (indicatorDrawable == null) return;
		int imageWidth = indicatorDrawable.getIntrinsicWidth();
		// Holds the drawable's full intrinsic height; the centring code below halves it.
		int imageHeightHalf = indicatorDrawable.getIntrinsicHeight();
		if (offset < 0) {
			// normally here, when not at top of view
			adjustedHeightHalf = -offset + (getHeight() + offset > scrollViewHeight ? scrollViewHeight : getHeight() + offset) / 2;
			// Keeps the image centre at least 0.6 view widths above the view's bottom.
			if (adjustedHeightHalf > getHeight() - getWidth()*0.6f) adjustedHeightHalf = (int)(getHeight() - getWidth()*0.6f);
			if (indicatorDrawable != null) {
				int iLeft = (getWidth()-imageWidth)/2;
				int iTop = adjustedHeightHalf - imageHeightHalf/2;
				indicatorDrawable.setBounds(iLeft, iTop, iLeft + imageWidth, iTop + imageHeightHalf);
				indicatorDrawable.draw(canvas);
			}
		} else if (offset > scrollViewHeight) {
			// nothing to draw
		} else if (getHeight() + offset < scrollViewHeight) {
			// view is shorter than scrolling area
			// draw in the middle
			if (indicatorDrawable != null) {
				int iLeft = (getWidth()-imageWidth)/2;
				int iTop = (getHeight()-imageHeightHalf)/2;
				indicatorDrawable.setBounds(iLeft, iTop, iLeft + imageWidth, iTop + imageHeightHalf);
				indicatorDrawable.draw(canvas);
			}
		} else {
			// show bottom
			adjustedHeightHalf = scrollViewHeight - offset;
			if (adjustedHeightHalf < getWidth()*1.2f) adjustedHeightHalf = (int)(getWidth()*1.2f);
			if (adjustedHeightHalf > scrollViewHeight) adjustedHeightHalf = scrollViewHeight;
			if (indicatorDrawable != null) {
				int iLeft = (getWidth()-imageWidth)/2;
				int iTop = (adjustedHeightHalf - imageHeightHalf)/2;
				indicatorDrawable.setBounds(iLeft, iTop, iLeft + imageWidth, iTop + imageHeightHalf);
				indicatorDrawable.draw(canvas);
			}
		}
	}

	/**
	 * When null, onDraw draws nothing.
	 */
	public Drawable indicatorDrawable;

	/**
	 * Zero until onDraw first measures the scroll view.
	 */
	int scrollViewHeight;
}
