// Stand-in for the host platform's XDebuggerBundle: the debugger's messages, read from messages/XDebuggerBundle.properties.
package com.intellij.xdebugger;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class XDebuggerBundle {
  private static final DynamicBundle BUNDLE = new DynamicBundle(XDebuggerBundle.class, "messages.XDebuggerBundle");

  private XDebuggerBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return BUNDLE.getMessage(key, params);
  }
}
