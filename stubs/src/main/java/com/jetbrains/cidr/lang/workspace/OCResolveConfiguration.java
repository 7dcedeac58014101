// Stand-in for the C/C++ language engine's OCResolveConfiguration: one set of compiler settings files are resolved with.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface OCResolveConfiguration {
  @NotNull Project getProject();

  @NotNull String getDisplayName();
}
