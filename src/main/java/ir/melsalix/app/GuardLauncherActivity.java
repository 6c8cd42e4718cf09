/*
 * A separate MainActivity subclass that adds no behavior of its own.
 */
package ir.melsalix.app;

public class GuardLauncherActivity extends MainActivity {}
