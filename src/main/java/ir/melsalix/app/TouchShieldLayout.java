package ir.melsalix.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/** Root of the shield window; follows each touch so that a drag ending on a button never presses it. */
public class TouchShieldLayout extends LinearLayout {
  private final ShieldGesture gesture = new ShieldGesture();
  private final int slop;
  public TouchShieldLayout(Context context){super(context);slop=ViewConfiguration.get(context).getScaledTouchSlop();}
  /**
   * Watches every touch on its way to the children without taking it from them.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent e){
    int action=e.getActionMasked();
    if(action==MotionEvent.ACTION_DOWN)gesture.begin(e.getRawX(),e.getRawY());
    else if(action==MotionEvent.ACTION_CANCEL)gesture.cancel();
    else gesture.move(e.getRawX(),e.getRawY(),e.getPointerCount(),slop);
    return super.dispatchTouchEvent(e);
  }
  /** True only while the current touch has stayed a plain tap. */
  public boolean permitsClick(){return !gesture.dragging();}
}
