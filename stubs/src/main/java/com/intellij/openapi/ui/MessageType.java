// Stand-in for the host platform's MessageType: the kind of a balloon message.
package com.intellij.openapi.ui;

/**
 * Each kind here holds only its name, while the platform's message kinds also carry an icon and
 * colours.
 */
public final class MessageType {
  public static final MessageType ERROR = new MessageType("ERROR");
  public static final MessageType INFO = new MessageType("INFO");
  public static final MessageType WARNING = new MessageType("WARNING");

  private final String name;

  private MessageType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  public com.intellij.notification.NotificationType toNotificationType() {
    if (this == ERROR) return com.intellij.notification.NotificationType.ERROR;
    if (this == WARNING) return com.intellij.notification.NotificationType.WARNING;
    return com.intellij.notification.NotificationType.INFORMATION;
  }
}
