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

        // Keeps the latest constructed view in the static field below.
        metarTafView = this;
    }

    public static MetarTafView metarTafView;

    @Override
    public void onDraw(Canvas canvas) {
        // Restyles the menu items on every draw; MainActivity.metarTafFragment must already be
        // set.
        MainActivity.metarTafFragment.updateActionMenu();
    }
}
