// Stand-in for the host platform's NotificationGroupEP: the bean of a <notificationGroup> registration (its attributes).
package com.intellij.notification.impl;

public final class NotificationGroupEP {
  public String id;
  public String displayType;
  public boolean isLogByDefault = true;
  public String toolWindowId;
  public String bundle;
  public String key;
}
