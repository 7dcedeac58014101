// Stand-in for the host profiler's NativeCallStackElementRenderer: how native calls are shown in a call tree.
package com.intellij.profiler.ui;

public class NativeCallStackElementRenderer {
  public static final NativeCallStackElementRenderer INSTANCE = new NativeCallStackElementRenderer();
}
