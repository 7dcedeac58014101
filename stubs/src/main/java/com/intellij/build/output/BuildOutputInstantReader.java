// Stand-in for the host platform's BuildOutputInstantReader: reads further lines of a build's output.
package com.intellij.build.output;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BuildOutputInstantReader {
  @NotNull Object getParentEventId();

  @Nullable String readLine();

  void pushBack();
}
