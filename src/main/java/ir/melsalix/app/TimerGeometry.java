package ir.melsalix.app;

/** Keeps countdown glyph/label geometry tied to measured container bounds. */
public final class TimerGeometry {
  /**
   * Not instantiable. In contentBox, 1080×1920 with inset 80 leaves 1000, giving 740 and 600. An
   * inset at least as large as the smaller side gives 0 and 0.
   */
  private TimerGeometry(){}
  /** @return two sizes in pixels: 74% and 60% of the smaller side minus the inset. */
  public static int[] contentBox(int width,int height,int inset){int available=Math.max(0,Math.min(width,height)-inset);return new int[]{(int)(available*.74),(int)(available*.60)};}
}
