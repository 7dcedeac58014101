// Stand-in for the host platform's NotificationGroup: a named group of notifications.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public final class NotificationGroup {
  private final String myId;
  private final String myDisplayName;

  private NotificationGroup(@NotNull String id, @NotNull String displayName) {
    myId = id;
    myDisplayName = displayName;
  }

  public static @NotNull NotificationGroup balloonGroup(@NotNull String id, @NotNull String displayName) {
    return new NotificationGroup(id, displayName);
  }

  public @NotNull String getDisplayId() {
    return myId;
  }

  public @NotNull String getDisplayName() {
    return myDisplayName;
  }
}
