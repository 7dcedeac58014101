// Stand-in for the host platform's AnActionListener: told before and after an action is performed.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface AnActionListener {
  Topic<AnActionListener> TOPIC = Topic.create("action changes", AnActionListener.class);

  default void beforeActionPerformed(@NotNull AnAction action, @NotNull AnActionEvent event) {
  }
}
