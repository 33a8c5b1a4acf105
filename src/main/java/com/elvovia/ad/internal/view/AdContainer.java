package com.elvovia.ad.internal.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Holds a creative's content; every child added takes the shared layoutParams. */
public final class AdContainer extends FrameLayout {
    public FrameLayout.LayoutParams layoutParams;

    public AdContainer(Context context, FrameLayout.LayoutParams layoutParams) {
        super(context);
        this.layoutParams = layoutParams;
    }

    @Override
    public void addView(View child) {
        addView(child, layoutParams);
    }
}
