package com.jetbrains.cidr;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

/**
 * The notification groups of the product: plain messages shown as balloons, and important ones that stay until
 * the user closes them.
 */
public final class CidrNotifications {
  public static final NotificationGroup MESSAGES =
    new NotificationGroup("CIDR Messages", NotificationDisplayType.BALLOON, true, null, null, null);
  public static final NotificationGroup IMPORTANT_MESSAGES =
    new NotificationGroup("CIDR Important Messages", NotificationDisplayType.STICKY_BALLOON, true, null, null, null);

  private CidrNotifications() {
  }
}
