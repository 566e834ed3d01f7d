package com.tornero.idogpotty.widget;

import android.view.View;

/**
 * Keeps the one swiped-open item of a list so that another page can close it.
 */
public class SwipeLayoutManager {
    private static final SwipeLayoutManager INSTANCE = new SwipeLayoutManager();
    private View openInstance;

    private SwipeLayoutManager() {
    }

    public static SwipeLayoutManager getInstance() {
        return INSTANCE;
    }

    public void closeOpenInstance() {
        if (openInstance != null) {
            openInstance.scrollTo(0, 0);
            openInstance = null;
        }
    }
}
