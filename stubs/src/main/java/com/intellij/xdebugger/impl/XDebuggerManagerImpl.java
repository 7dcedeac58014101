// Stand-in for the host platform's XDebuggerManagerImpl: here only the notification group of the debugger.
package com.intellij.xdebugger.impl;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import org.jetbrains.annotations.NotNull;

public final class XDebuggerManagerImpl {
  private XDebuggerManagerImpl() {
  }

  public static @NotNull NotificationGroup getNotificationGroup() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Debugger messages");
  }
}
