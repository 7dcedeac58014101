// Stand-in for the host platform's NotificationType: how serious a notification is.
package com.intellij.notification;

public enum NotificationType { IDEA_DEFAULT, INFORMATION, WARNING, ERROR }
