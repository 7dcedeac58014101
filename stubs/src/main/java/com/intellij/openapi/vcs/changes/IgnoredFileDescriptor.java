// Stand-in for the host platform's IgnoredFileDescriptor: one ignored file or directory.
package com.intellij.openapi.vcs.changes;

import org.jetbrains.annotations.Nullable;

public interface IgnoredFileDescriptor {
  @Nullable String getPath();

  boolean matchesFile(@Nullable String path);
}
