// Stand-in for the host platform's SdkModificator: collects changes to an SDK (its roots) until they are committed.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface SdkModificator {
  void addRoot(@NotNull VirtualFile root, @NotNull OrderRootType rootType);

  void commitChanges();
}
