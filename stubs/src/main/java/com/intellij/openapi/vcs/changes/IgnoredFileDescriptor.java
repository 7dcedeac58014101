// Stand-in for the host platform's IgnoredFileDescriptor: one entry of the version control ignore list.
package com.intellij.openapi.vcs.changes;

import org.jetbrains.annotations.Nullable;

public interface IgnoredFileDescriptor {
  @Nullable String getPath();
}
