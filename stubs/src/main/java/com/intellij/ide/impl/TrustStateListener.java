// Stand-in for the host platform's TrustStateListener: told when a project becomes trusted.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface TrustStateListener {
  Topic<TrustStateListener> TOPIC = new Topic<>("Trusted project state", TrustStateListener.class);

  default void onProjectTrusted(@NotNull Project project) {
  }

  default void onProjectTrustedFromNotification(@NotNull Project project) {
  }
}
