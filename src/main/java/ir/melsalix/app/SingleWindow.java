package ir.melsalix.app;

/** Generic owner of at most one window; ownership is released only after the port has removed it. */
public final class SingleWindow<V> {
  public interface Port<V> { void add(V window); void remove(V window); }
  private final Port<V> port; private V current; private boolean removing;
  public SingleWindow(Port<V> port){this.port=port;}
  public V current(){return current;}
  public boolean owns(V window){return window!=null&&current==window;}
  public boolean removing(){return removing;}
  /**
   * While a window is held, install returns false and the port is not called. If add throws, the
   * window is not owned and the exception is passed on.
   */
  public boolean install(V window){if(window==null)throw new IllegalArgumentException("Window required");if(current!=null)return false;current=window;try{port.add(window);}catch(RuntimeException e){current=null;throw e;}return true;}
  /**
   * The removing flag stops a re-entrant clear from inside port.remove. If remove throws, the
   * window stays owned and false is returned.
   */
  public boolean clear(){if(current==null)return true;if(removing)return false;V old=current;removing=true;try{port.remove(old);current=null;return true;}catch(RuntimeException e){return false;}finally{removing=false;}}
  public boolean clearIfOwned(V window){return owns(window)&&clear();}
}
