// Stand-in for the host platform's Notifications topic; Bus.notify shows (records) the notification.
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Notifications {
  void notify(@NotNull Notification notification);

  final class Bus {
    private Bus() {
    }

    public static void notify(@NotNull Notification notification) {
      notify(notification, null);
    }

    public static void notify(@NotNull Notification notification, @Nullable Project project) {
      notification.notify(project);
    }
  }
}
