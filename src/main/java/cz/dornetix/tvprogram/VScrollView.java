/*
 * Vertical scroll view that keeps its latest scroll position in public fields and passes every
 * scroll change to an optional listener, which uses HScrollView's listener interface. The fields
 * are set before the listener is called. Exceptions thrown by the listener are swallowed, so
 * scrolling goes on.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class VScrollView extends ScrollView implements IDebugSwitch {
	public int scrollX;
	public int scrollY;

	public VScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public VScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VScrollView(Context context) {
		super(context);
	}

	/**
	 * Null means scroll changes are not passed on.
	 */
	public HScrollView.IScrollListener scrollListener;

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		scrollX = x;
		scrollY = y;
		if (scrollListener != null) {
			try {
				scrollListener.onScrolled(x, y, oldx, oldy);
			} catch (Exception ex) {
			}
		}
	}

}
