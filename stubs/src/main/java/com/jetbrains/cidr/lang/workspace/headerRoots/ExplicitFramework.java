// Stand-in for the C/C++ language engine's ExplicitFramework: a framework given explicitly to the compiler, known by an id.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class ExplicitFramework extends HeadersSearchRoot {
  protected ExplicitFramework(@NotNull Project project) {
    super(project);
  }

  public abstract @NotNull String getId();
}
