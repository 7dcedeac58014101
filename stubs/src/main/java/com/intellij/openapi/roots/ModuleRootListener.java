// Stand-in for the host platform's ModuleRootListener: hears of changes of the project's module roots.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface ModuleRootListener extends EventListener {
  default void beforeRootsChange(@NotNull ModuleRootEvent event) {
  }

  default void rootsChanged(@NotNull ModuleRootEvent event) {
  }
}
