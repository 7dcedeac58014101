// Stand-in for the host platform's ClasspathStorageProvider: a way of storing a module's class path.
package com.intellij.openapi.roots.impl.storage;

import org.jetbrains.annotations.NotNull;

public interface ClasspathStorageProvider {
  @NotNull String getID();
}
