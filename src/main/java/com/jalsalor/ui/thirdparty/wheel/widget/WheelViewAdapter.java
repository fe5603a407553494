package com.jalsalor.ui.thirdparty.wheel.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * WheelView adapter interface.
 */
public interface WheelViewAdapter {
	
    /**
     * Returns view for wheel item.
     * This method is called on wheel scrolling and passes obsolete view object,
     * so it can be recycled.
     * @param index the item index
     * @param cachedView the obsolete view object
     * @param parent the parent group
     * @return the wheel item view
     */
    View getItem(int index, View cachedView, ViewGroup parent);
    
    /**
     * Returns the count of wheel items
     * @return the count of wheel items
     */
    int getItemsCount();
    
    /**
     * Returns the view for empty items outside of the wheel range
     * @param cachedView the obsolete view object
     * @param parent the parent objects
     * @return the empty view
     */
    View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Registers an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer object
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * Unregisters an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer object
     */
    void unregisterDataSetObserver(DataSetObserver observer);
    
}
