// Stand-in for the host platform's NotificationAction: an action shown in a notification, performed with that notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import org.jetbrains.annotations.NotNull;

import java.util.function.BiConsumer;

public abstract class NotificationAction extends DumbAwareAction {
  public NotificationAction(@NotNull String text) {
    super(text);
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification);

  /** Performs the action with the shown notification that holds it (none found: nothing is done). */
  @Override
  public final void actionPerformed(@NotNull AnActionEvent e) {
    for (Notification notification : Notification.getShown()) {
      if (notification.getActions().contains(this)) {
        actionPerformed(e, notification);
        return;
      }
    }
  }

  public static @NotNull NotificationAction create(@NotNull String text, @NotNull BiConsumer<? super AnActionEvent, ? super Notification> performAction) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        performAction.accept(e, notification);
      }
    };
  }

  public static @NotNull NotificationAction createSimple(@NotNull String text, @NotNull Runnable performAction) {
    return create(text, (e, n) -> performAction.run());
  }

  /** As createSimple, and the notification expires after the action is performed. */
  public static @NotNull NotificationAction createSimpleExpiring(@NotNull String text, @NotNull Runnable performAction) {
    return createExpiring(text, (e, n) -> performAction.run());
  }

  /** As create, and the notification expires after the action is performed. */
  public static @NotNull NotificationAction createExpiring(@NotNull String text, @NotNull BiConsumer<? super AnActionEvent, ? super Notification> performAction) {
    return create(text, (e, n) -> {
      n.expire();
      performAction.accept(e, n);
    });
  }
}
