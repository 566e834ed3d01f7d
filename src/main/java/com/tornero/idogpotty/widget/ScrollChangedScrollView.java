/*
 * Forwards each scroll change to the listener and restarts a 100 ms delayed runnable, so the stop
 * callback fires once, 100 ms after the last change in a burst. Both callbacks happen only while a
 * listener is set.
 */
package com.tornero.idogpotty.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change and, 100 ms after the last one, that scrolling stopped.
 */
public class ScrollChangedScrollView extends ScrollView {
    private ScrollViewListener mScrollViewListener;
    private final Runnable mStopCheck = new Runnable() {
        @Override
        public void run() {
            // Checked again because the listener may be cleared during the delay.
            if (mScrollViewListener != null) {
                mScrollViewListener.onScrollStop(true);
            }
        }
    };

    public ScrollChangedScrollView(Context context) {
        super(context);
    }

    public ScrollChangedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
            // Removing before reposting is what delays the report. Changes at 0, 50 and 90 ms
            // leave a single stop report at 190 ms.
            removeCallbacks(mStopCheck);
            postDelayed(mStopCheck, 100);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);

        /**
         * The view always passes true.
         */
        void onScrollStop(boolean isScrollStop);
    }
}
