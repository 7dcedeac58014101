// Stand-in for the host platform's ProjectTaskContext: what a run of project tasks was started for.
package com.intellij.task;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectTaskContext extends UserDataHolderBase {
  private final @Nullable Object sessionId;
  private final @Nullable RunConfiguration runConfiguration;

  public ProjectTaskContext() {
    this(null, null);
  }

  public ProjectTaskContext(@Nullable Object sessionId, @Nullable RunConfiguration runConfiguration) {
    this.sessionId = sessionId;
    this.runConfiguration = runConfiguration;
  }

  public @Nullable Object getSessionId() {
    return sessionId;
  }

  public @Nullable RunConfiguration getRunConfiguration() {
    return runConfiguration;
  }

  /** The value kept under the key (context[key] in Kotlin). */
  public <T> @Nullable T get(@NotNull com.intellij.openapi.util.Key<T> key) {
    return getUserData(key);
  }

  /** Keeps the value under the key (context[key] = value in Kotlin). */
  public <T> void set(@NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    putUserData(key, value);
  }
}
