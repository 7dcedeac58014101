// Stand-in for the host platform's RunManagerListener: told when run configurations are added, changed or removed.
package com.intellij.execution;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface RunManagerListener {
  Topic<RunManagerListener> TOPIC = new Topic<>("RunManager", RunManagerListener.class);

  default void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
  }

  default void runConfigurationRemoved(@NotNull RunnerAndConfigurationSettings settings) {
  }

  default void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
  }

  default void runConfigurationSelected(@org.jetbrains.annotations.Nullable RunnerAndConfigurationSettings settings) {
  }

  /** Told before a batch of changes. */
  default void beginUpdate() {
  }

  /** Told after a batch of changes. */
  default void endUpdate() {
  }

  /** Told when a configuration changed; {@code existingId} is its id before the change, when that changed too. */
  default void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings, @org.jetbrains.annotations.Nullable String existingId) {
    runConfigurationChanged(settings);
  }
}
