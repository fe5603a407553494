/*
 * Adds nothing to View; with only the Context constructor it cannot be inflated from layout XML.
 */
package com.jalsalor.ui.thirdparty.wheel.widget;

import android.content.Context;
import android.view.View;

/**
 * The wheel view that the wheel listeners name; it draws nothing.
 */
public class WheelView extends View {

    public WheelView(Context context) {
        super(context);
    }
}
