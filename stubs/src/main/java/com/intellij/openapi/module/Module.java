// Stand-in for the host platform's Module: a unit of a project.
package com.intellij.openapi.module;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface Module {
  @NotNull String getName();

  @NotNull Project getProject();

  /** The module's type id; the stand-in knows no module types. */
  default @Nullable String getModuleTypeName() {
    return null;
  }

  default boolean isDisposed() {
    return false;
  }

  /** Whether the module is loaded; the stand-in loads every module. */
  default boolean isLoaded() {
    return true;
  }
}
