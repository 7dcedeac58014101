// Stand-in for the host platform's AppLifecycleListener: the application's start and end.
package com.intellij.ide;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface AppLifecycleListener {
  @Topic.AppLevel
  Topic<AppLifecycleListener> TOPIC = new Topic<>(AppLifecycleListener.class, Topic.BroadcastDirection.TO_DIRECT_CHILDREN);

  default void appFrameCreated(@NotNull List<String> commandLineArgs) {
  }

  default void appStarted() {
  }

  default void appClosing() {
  }

  default void appWillBeClosed(boolean isRestart) {
  }
}
