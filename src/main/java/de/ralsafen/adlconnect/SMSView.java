/*
 * A view that draws nothing: each onDraw reapplies the SMS action-menu text style through the
 * fragment in MainActivity.smsFragment, and the latest constructed instance is kept in the static
 * smsView.
 */
package de.ralsafen.adlconnect;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class SMSView extends View {
	public static SMSView smsView;
	public SMSView(Context context)
	{
		this(context, null);
	}

	public SMSView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SMSView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		smsView=this;
	}
	
	@Override public void onDraw(Canvas canvas)
	{
		if (MainActivity.smsFragment != null)
			MainActivity.smsFragment.updateActionMenu();
	}
}
