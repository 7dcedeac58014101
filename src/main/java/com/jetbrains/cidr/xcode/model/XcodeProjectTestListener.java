/*
 * Message bus topic through which project reload and notification events are published, letting
 * subscribers observe when missing files or projects reload and notifications show or expire.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.notification.Notification;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface XcodeProjectTestListener {
  Topic<XcodeProjectTestListener> TOPIC = Topic.create("Xcode Project test modifications", XcodeProjectTestListener.class);

  void missingFilesWillReload();
  void projectWillReload(@NotNull Collection<VirtualFile> resources);

  void notificationShown(@NotNull Notification notification);
  void notificationExpired(@NotNull Notification notification);
}
