// Stand-in for the host platform's NotificationGroup: makes the notifications of one group.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public class NotificationGroup {
  private final String displayId;

  public NotificationGroup(@NotNull String displayId) {
    this.displayId = displayId;
  }

  public @NotNull String getDisplayId() {
    return displayId;
  }

  public @NotNull Notification createNotification(@NotNull String content, @NotNull NotificationType type) {
    return new Notification(displayId, content, type);
  }

  public @NotNull Notification createNotification(@NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    return new Notification(displayId, content, type).setTitle(title);
  }

  /** A group whose notifications are shown at the tool window of that id. */
  public static @NotNull NotificationGroup toolWindowGroup(@NotNull String displayId, @NotNull String toolWindowId) {
    // The tool window id is dropped here, so notifications of this group carry no tool window,
    // unlike the platform, which keeps it.
    return new NotificationGroup(displayId);
  }

  public @NotNull Notification createNotification(@org.jetbrains.annotations.Nullable String title, @org.jetbrains.annotations.Nullable String subtitle,
                                                  @NotNull String content, @NotNull NotificationType type) {
    Notification notification = createNotification(content, type).setSubtitle(subtitle);
    return title == null ? notification : notification.setTitle(title);
  }

  public static @NotNull NotificationGroup balloonGroup(@NotNull String displayId, @NotNull String displayName) {
    // The display name is ignored here; only the id is kept.
    return new NotificationGroup(displayId);
  }

  public NotificationGroup(@NotNull String displayId, @NotNull NotificationDisplayType defaultDisplayType, boolean logByDefault,
                           @org.jetbrains.annotations.Nullable String toolWindowId, @org.jetbrains.annotations.Nullable javax.swing.Icon icon,
                           @org.jetbrains.annotations.Nullable String title) {
    // The display type, logging flag, tool window, icon and title are all dropped here, unlike the
    // platform, which keeps each one on the group.
    this(displayId);
  }

  /** The id of the notification group with that id; the title is what it is shown under. */
  public static @NotNull String createIdWithTitle(@NotNull String displayId, @NotNull String title) {
    return displayId;
  }

  public @NotNull Notification createNotification(@NotNull String title, @NotNull String content, @NotNull NotificationType type,
                                                  @org.jetbrains.annotations.Nullable NotificationListener listener) {
    Notification notification = createNotification(title, content, type);
    return listener == null ? notification : notification.setListener(listener);
  }

  public static @NotNull NotificationGroup balloonGroup(@NotNull String displayId) {
    return new NotificationGroup(displayId);
  }

  public NotificationGroup(@org.jetbrains.annotations.NotNull String displayId, @org.jetbrains.annotations.NotNull NotificationDisplayType defaultDisplayType, boolean logByDefault) {
    this(displayId);
  }

  /** The group the descriptor registers under the id; none are registered here. */
  public static @org.jetbrains.annotations.Nullable NotificationGroup findRegisteredGroup(@NotNull String displayId) {
    return null;
  }

  public static @NotNull NotificationGroup toolWindowGroup(@NotNull String displayId, @NotNull String toolWindowId, boolean logByDefault) {
    return toolWindowGroup(displayId, toolWindowId);
  }
}
