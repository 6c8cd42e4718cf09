package ir.melsalix.app;

import android.app.Application;
import android.content.Context;

public class MelsalixApp extends Application {
    public Repository repository;
    @Override public void onCreate() { super.onCreate(); repository = new Repository(this); }
    /**
     * Assumes the application context is a MelsalixApp; otherwise the cast throws.
     */
    public static Repository repo(Context context) { return ((MelsalixApp) context.getApplicationContext()).repository; }
}
