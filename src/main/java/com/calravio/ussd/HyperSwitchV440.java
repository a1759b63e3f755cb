package com.calravio.ussd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** On/off switch drawn in code; a click toggles it and reports the new state. */
public final class HyperSwitchV440 extends View {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private boolean checked; private BooleanCallback callback;
    public HyperSwitchV440(Context c){super(c);setOnClickListener(new ActionClickListener(this,0));}
    /** Sets the state without calling the callback. */
    public void setChecked(boolean c){checked=c;invalidate();} public boolean isChecked(){return checked;} public void setOnChangeListener(BooleanCallback c){callback=c;}
    static void invokeClickHandler(HyperSwitchV440 s,View v){s.setChecked(!s.checked);if(s.callback!=null)s.callback.onChanged(s.checked);}
    @Override protected void onMeasure(int w,int h){float d=getResources().getDisplayMetrics().density;setMeasuredDimension((int)(52*d),(int)(32*d));}
    /** Track: teal when on, grey when off; the thumb sits at the matching end. */
    @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight(),r=h/2;paint.setColor(checked?0xFF80CBC4:0xFFBDBDBD);c.drawRoundRect(r/3,h/4,w-r/3,h*3/4,h/4,h/4,paint);paint.setColor(checked?0xFF00897B:0xFFF5F5F5);c.drawCircle(checked?w-r:r,r,r*0.8f,paint);paint.setColor(0x33000000);paint.setStyle(Paint.Style.STROKE);c.drawCircle(checked?w-r:r,r,r*0.8f,paint);paint.setStyle(Paint.Style.FILL);}
}
