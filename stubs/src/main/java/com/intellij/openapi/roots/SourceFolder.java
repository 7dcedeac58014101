// Stand-in for the host platform's SourceFolder: a source root of a module content entry.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.module.JpsModuleSourceRoot;

public interface SourceFolder {
  @NotNull JpsModuleSourceRoot getJpsElement();
}
