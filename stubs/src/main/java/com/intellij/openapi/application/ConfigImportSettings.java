// Stand-in for the host platform's ConfigImportSettings: a hook called after settings of an older version were imported.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public interface ConfigImportSettings {
  default void importFinished(@NotNull Path newConfigPath) {
  }
}
