// Stand-in for the host platform's NotificationGroupManager: the notification groups by id (a group is
// made on first request).
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
  private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

  public static @NotNull NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  public @NotNull NotificationGroup getNotificationGroup(@NotNull String groupId) {
    return groups.computeIfAbsent(groupId, NotificationGroup::new);
  }
}
