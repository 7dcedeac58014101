// Stand-in for the host platform's MessageEvent: an error, warning or info message of a build run.
package com.intellij.build.events;

import org.jetbrains.annotations.NotNull;

public interface MessageEvent extends BuildEvent {
  enum Kind {ERROR, WARNING, INFO, STATISTICS, SIMPLE}

  @NotNull Kind getKind();

  @NotNull String getGroup();
}
