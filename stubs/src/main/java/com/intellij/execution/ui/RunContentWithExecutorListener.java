// Stand-in for the host platform's RunContentWithExecutorListener: told when run content is selected or removed.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunContentWithExecutorListener {
  Topic<RunContentWithExecutorListener> TOPIC = new Topic<>("Run Content", RunContentWithExecutorListener.class);

  void contentSelected(@Nullable RunContentDescriptor descriptor, @NotNull Executor executor);

  default void contentRemoved(@Nullable RunContentDescriptor descriptor, @NotNull Executor executor) {
  }
}
