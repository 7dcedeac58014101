// Stand-in for the host platform's IProjectStore: where a project keeps its settings files.
package com.intellij.openapi.components.impl.stores;

import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public interface IProjectStore {
  /** The .idea directory of a directory-based project; null for a file-based one. */
  @Nullable Path getDirectoryStorePath();

  /** The project's base directory: the one that holds the .idea directory. */
  default @org.jetbrains.annotations.NotNull Path getProjectBasePath() {
    Path store = getDirectoryStorePath();
    if (store == null) throw new IllegalStateException("the store knows no base directory");
    return store.getParent();
  }
}
