package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import org.jetbrains.annotations.NotNull;

/**
 * A warning about the clangd daemon shown to the user.
 */
public class ClangDaemonNotification extends Notification {
  public static final String GROUP_ID = "Clangd";

  public ClangDaemonNotification(@NotNull String content) {
    super(GROUP_ID, "Clangd", content, NotificationType.WARNING);
  }
}
