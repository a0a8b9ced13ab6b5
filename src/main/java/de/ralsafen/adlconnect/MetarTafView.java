package de.ralsafen.adlconnect;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MetarTafView extends View {

    public MetarTafView(Context context) {
        this(context, null);
    }

    public MetarTafView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetarTafView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Keeps the latest constructed view in the static field below, until it leaves its window.
        metarTafView = this;
    }

    public static MetarTafView metarTafView;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view taken out of its window lets go of the field, and with it of its activity.
        if (metarTafView == this) metarTafView = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Restyles the menu items on every draw; MainActivity.metarTafFragment must already be
        // set.
        MainActivity.metarTafFragment.updateActionMenu();
    }
}
