// Stand-in for the host platform's BuildProgress: the progress of one build as the build view shows it.
package com.intellij.build.progress;

import com.intellij.build.events.MessageEvent;
import com.intellij.build.issue.BuildIssue;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BuildProgress<T extends BuildProgressDescriptor> {
  @NotNull BuildProgress<T> start(@NotNull T descriptor);

  @NotNull BuildProgress<T> output(@NotNull String text, boolean stdOut);

  @NotNull BuildProgress<T> message(@NotNull String title, @NotNull String message, @NotNull MessageEvent.Kind kind,
                                    @Nullable Navigatable navigatable);

  @NotNull BuildProgress<T> buildIssue(@NotNull BuildIssue issue, @NotNull MessageEvent.Kind kind);

  @NotNull BuildProgress<T> finish();

  @NotNull BuildProgress<T> fail();

  @NotNull BuildProgress<T> cancel();
}
