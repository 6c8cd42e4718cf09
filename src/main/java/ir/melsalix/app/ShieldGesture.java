package ir.melsalix.app;

/** Pure shield touch classifier; more than one pointer always counts as a drag. */
public final class ShieldGesture {
  private boolean dragging;
  private float x,y;
  public void begin(float rawX,float rawY){x=rawX;y=rawY;dragging=false;}
  /**
   * Dragging latches and stays true until the next begin. margin is in the same units as the raw
   * coordinates.
   */
  public boolean move(float rawX,float rawY,int pointers,float margin){if(pointers>1||Math.hypot(rawX-x,rawY-y)>margin)dragging=true;return dragging;}
  public boolean dragging(){return dragging;}
  public void cancel(){dragging=true;}
}
