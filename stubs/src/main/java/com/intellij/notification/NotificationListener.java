// Stand-in for the host platform's NotificationListener: told when a link in a notification is clicked.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

import javax.swing.event.HyperlinkEvent;

public interface NotificationListener {
  void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event);

  /** A listener that handles only link activations. */
  abstract class Adapter implements NotificationListener {
    @Override
    public final void hyperlinkUpdate(@org.jetbrains.annotations.NotNull Notification notification, @org.jetbrains.annotations.NotNull HyperlinkEvent event) {
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(notification, event);
    }

    protected abstract void hyperlinkActivated(@org.jetbrains.annotations.NotNull Notification notification, @org.jetbrains.annotations.NotNull HyperlinkEvent e);
  }
}
